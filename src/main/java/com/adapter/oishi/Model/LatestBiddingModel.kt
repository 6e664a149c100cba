/*
 * Holds a tel and its point, a string that defaults to "0".
 */
package com.adapter.oishi.Model

data class LatestBiddingModel(
    var tel: String,
    var point: String = "0"
) {
    override fun toString(): String {
        return "tel :" + tel + "\n" +
                "point:" + point + "\n"
    }
}
