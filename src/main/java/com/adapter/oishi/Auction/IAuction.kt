package com.adapter.oishi.Auction

import android.app.Activity

import com.adapter.oishi.Model.AuctionModel
import com.adapter.oishi.Model.AuctionSummary
import com.adapter.oishi.Model.LatestBiddingModel
import com.adapter.oishi.Model.RequestApi.MyBiddingAuction
import com.adapter.oishi.Model.RequestApi.RequestBiddingAuctionModel

/**
 * Contract of one auction screen (the auction activity and the retry dialog): the view shows what
 * AuctionPresenterImplement works out from the item, the latest bid, the user's own bid and points,
 * the server time and the auction calls.
 */
interface IAuction {

    interface AuctionView {
        fun bindItemAuction(auctionModel: AuctionModel?)
        fun bindLatestBidding(latestBiddingModel: LatestBiddingModel)
        fun closeAuction()
        fun showRuleAuction(auctionModel: AuctionModel?)
        /** Server time and the countdown worked out from it, for logging. */
        fun now(now: String)
        fun bindMyBidding(myBiddingAuction: MyBiddingAuction)
        /** The points to add to the user's own bid (one or more steps above the latest bid). */
        fun bindMinimumBidding(minBidding: Int)
        fun canClickJoinAuction(isCanClick: Boolean)
        fun canClickMinus(isCanClick: Boolean)
        fun canClickPlus(isCanClick: Boolean)
        fun showWaiting()
        fun hideWaiting()
        fun remainPoint(remainPoint: Int)
        fun bindAuctionSummary(auctionSummary: AuctionSummary.AuctionSummaryModel)
        fun bindNotHaveAuctionSummary(auctionSummary: AuctionSummary.AuctionSummaryModel)
        fun responseApiCheckAuctionFinish(jResult: AuctionModel?)
        fun setRequestBiddingAuctionModel(requestBiddingAuctionModel: RequestBiddingAuctionModel)
        fun countDown(countdownTimer: String)
        fun showDialogConfirmAuction(requestBiddingAuctionModel: RequestBiddingAuctionModel)
        fun timeoutAuction(auctionModel: AuctionModel?)
        fun errorInvalidItemId()
        fun errorInsufficientPoints()
        fun errorValidStart()
        fun errorActivateStart()
        fun errorCustomText(msg: String)
    }

    interface AuctionPresenter {
        fun onGetAuction(auctionModel: AuctionModel?)
        fun onCountdownTimer(auctionModel: AuctionModel)
        fun onClickAddBidding(countPrivileged: Int)
        fun onClickMinusBidding(countPrivileged: Int)
        fun onClickJoinAuction()
        fun onClickRuleAuction()
        fun onGetLatestBidding(latestBiddingModel: LatestBiddingModel)
        fun onClickCloseAuction()
        fun onSetMyBidding(myBiddingAuction: MyBiddingAuction)
        fun onCalMinimumPointAuction(itemPoint: Int)
        fun onSetMyPoint(point: Int)
        fun onGetRequestBiddingAuction(requestBiddingAuctionModel: RequestBiddingAuctionModel)
        fun onCallApiAuctionJoin(activity: Activity, model: AuctionModel?)
        fun onCallApiAuctionSummary(activity: Activity, auctionModel: AuctionModel?)
        fun onCallApiCheckAuctionFinish(activity: Activity, model: AuctionModel?)
        fun onCallApiAuctionWinnerSave(activity: Activity, auctionModel: AuctionModel?, auctionSummaryModel: AuctionSummary.AuctionSummaryModel)
        fun onCallApiGetServerTime(activity: Activity)
        fun onResetMinimumAuction()
        fun destroyTimer()
    }
}
