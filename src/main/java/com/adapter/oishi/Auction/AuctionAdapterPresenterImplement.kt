/*
 * Turns an auction's status into exactly one view callback: waiting, in progress or ended. A null
 * status, an unrecognised status, or an in-progress auction with no latest bidding yet all fall
 * back to the waiting view, so the view always receives some callback.
 */
package com.adapter.oishi.Auction

import android.content.Context

import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.AuctionModel

class AuctionAdapterPresenterImplement(val context: Context, val auctionAdapterView: IAuctionAdapter.AuctionAdapterView?) : IAuctionAdapter.AuctionAdapterPresenter {
    override fun checkStatus(auctionModel: AuctionModel) {
        if (auctionModel.status==null) {
            auctionAdapterView!!.waiting(auctionModel)
        } else {
            when (auctionModel.status) {
                AuctionModel.StatusAuction.STATUS_WAITING -> {
                    auctionAdapterView!!.waiting(auctionModel)
                }
                AuctionModel.StatusAuction.STATUS_ON_PROGRESS -> {
                    // An in-progress auction with no latest bidding has no bid data to show, so it
                    // is shown as waiting.
                    if (auctionModel.auctionLatesBidding==null) {
                        auctionAdapterView!!.waiting(auctionModel)
                    } else {
                        auctionAdapterView!!.onProgress(auctionModel)
                    }
                }
                AuctionModel.StatusAuction.STATUS_AUCTION_END -> {
                    auctionAdapterView!!.auctionEnd(auctionModel)
                }
                else -> {
                    // Logs the unexpected status before falling back to the waiting view.
                    BaseOnActivity.getInstance().Log("auctionModel.status = ${auctionModel.status}")
                    auctionAdapterView!!.waiting(auctionModel)
                }
            }
        }
    }
}
