/*
 * Holds one friend's name, mobile number and date, each kept as a plain string.
 */
package com.adapter.oishi.Model

data class FriendInfoModel(
    var name: String,
    var mobile: String,
    var date: String
) {
    override fun toString(): String {
        return "name:" + name + "\n" +
                "mobile:" + mobile + "\n" +
                "date:" + date
    }
}
