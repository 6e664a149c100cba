/*
 * Holds the fields of a join-auction response, all of them text.
 */
package com.adapter.oishi.Model

data class AuctionJoinModel(
    var result: String = "",
    var detail: String = "",
    var auctionid: String = "",
    var point: String = "",
    var now: String = ""
)
