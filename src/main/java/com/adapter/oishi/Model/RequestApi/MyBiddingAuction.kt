/*
 * Pairs an auction id with a point amount, and toString prints both on labelled lines.
 */
package com.adapter.oishi.Model.RequestApi

data class  MyBiddingAuction(
    var idAuction: String,
    var pointAuction: Int) {

    override fun toString(): String {
        return "idAuction :"+idAuction+"\npointAuction:"+pointAuction
    }
}
