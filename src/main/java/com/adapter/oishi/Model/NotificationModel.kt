/*
 * Holds the text and link fields of a notification, every one defaulting to an empty string so any
 * subset can be given.
 */
package com.adapter.oishi.Model

data class NotificationModel(
    var txt: String = "",
    var box: String = "",
    var target: String = "",
    var url: String = "",
    var urlLink: String = "",
    var pagename: String = "",
    var reward_id: String = ""
) {
    /**
     * Prints urlLink first, not in declaration order.
     */
    override fun toString(): String {
        return "urlLink:" + urlLink + "\n" +
                "target:" + target + "\n" +
                "pagename:" + pagename + "\n" +
                "reward_id:" + reward_id + "\n" +
                "txt:" + txt + "\n" +
                "box:" + box + "\n" +
                "url:" + url
    }
}
