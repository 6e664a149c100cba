package com.adapter.oishi.Auction

import com.adapter.oishi.Helper.AuctionRealTimeHelper

/**
 * Keeps one listener on LoyaltyAuction/AuctionItems for the prizes tab and the auction screen,
 * which both read its changes as UpdateAuctionEvent. AuctionRealTimeHelper.initial() (a one-time
 * read) drops the helper's listener and its instance, so track() is called again after each such
 * read and adds a listener only when the helper instance is a new one.
 */
object AuctionLiveStatus {
    private var trackedHelper: AuctionRealTimeHelper? = null

    fun track() {
        val helper = AuctionRealTimeHelper.getInstance()
        if (helper !== trackedHelper) {
            helper.trackAuctionItemsList()
            trackedHelper = helper
        }
    }

    /** Drops the listener this object added (if it is still the helper's) and adds a new one. */
    fun restart() {
        stop()
        track()
    }

    fun stop() {
        val helper = AuctionRealTimeHelper.getInstance()
        if (helper === trackedHelper) {
            helper.destroy()
        }
        trackedHelper = null
    }
}
