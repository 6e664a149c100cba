/*
 * Carries an auction id, an item id and two point amounts, the current one and the latest one.
 */
package com.adapter.oishi.Model.RequestApi

data class RequestBiddingAuctionModel (
    var idAuction: String,
    var pointAuction: Int,
    var latestPointAuction: Int,
    var idItem: String){

    /**
     * Replaces the generated toString with one labelled line per field.
     */
    override fun toString(): String {
        return "idAuction :"+idAuction+"\npointAuction:"+pointAuction+"\nlatestPointAuction:"+latestPointAuction+"\nidItem:"+idItem

    }

}
