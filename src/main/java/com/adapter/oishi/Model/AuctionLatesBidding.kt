/*
 * Holds the latest bid state of an auction, with status starting as WAITING until it is set.
 */
package com.adapter.oishi.Model

data class AuctionLatesBidding(
    var auctionid: String = "",
    var auctionfinish: String = "",
    var lastupdate: String = "",
    var mobile: String = "",
    var point: Int = 0,
    var profileid: String = "",
    var isExtraTime: Boolean = false,
    var status: String = "WAITING"
) {

    /**
     * Builds a newline-separated key:value dump of the fields. The mobile field appears twice and
     * isExtraTime is left out.
     */
    override fun toString(): String {
        return "auctionId:$auctionid" +
                "\nauctionfinish:${auctionfinish}" +
                "\nlastupdate:$lastupdate" +
                "\nmobile:$mobile" +
                "\npoint:${point}" +
                "\nmobile:${mobile}" +
                "\nprofileid:${profileid}" +
                "\nstatus:${status}"
    }
}
