/*
 * Pairs an item id with a redeem flag and a countdown time.
 */
package com.adapter.oishi.Model

data class CountDownModel(
        var itemId: String,
        var disableRedeem: Boolean,
        var countDownTime: Long
) {
    /**
     * Output leaves out disableRedeem.
     */
    override fun toString(): String {
        return "itemId :" + itemId + "\n" +
                "countDownTime:" + countDownTime
    }
}
