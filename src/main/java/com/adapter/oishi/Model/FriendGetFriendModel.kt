/*
 * Bundles a list of FriendInfoModel entries with a single url string.
 */
package com.adapter.oishi.Model

data class FriendGetFriendModel(
    var friendList: ArrayList<FriendInfoModel>,
    var url: String
)
