/*
 * Holds nested data classes for an auction summary: a result with detail text, the first-place
 * entries that each carry a user address, and the list of joined entries.
 */
package com.adapter.oishi.Model

import java.util.ArrayList

class AuctionSummary {

    /**
     * Neither list has a default, so every construction must pass both.
     */
    data class AuctionSummaryModel(
        var result : String = "",
        var detail : String = "",
        var firstplace : ArrayList<AuctionFirstPlaceModel>,
        var joinlist: ArrayList<AuctionJoinListModel>
    )

    data class AuctionFirstPlaceModel(
        var mobile : String = "",
        var point : String = "",
        var placedate : String = "",
        var isMe: Boolean = false,
        var useraddress : UserAddressModel,
        var endscreen : String = ""
    )

    data class UserAddressModel(
        var address : String = "",
        var street: String = "",
        var tumbon: String = "",
        var district: String = "",
        var province: String = "",
        var country: String = "",
        var postal: String = ""
    ) {
        override fun toString(): String {
            // Country is left out, and empty fields still leave their separating spaces, so a
            // blank street gives a double space.
            return "${address} ${street} ${tumbon} ${district} ${province} ${postal}"
        }
    }

data class AuctionJoinListModel(
    var mobile: String = "",
    var point: String = "",
    var placedate: String = ""
    )
}
