/*
 * Drives one auction screen through three panels (waiting, in progress and summary), which
 * startAuction picks from the model's status. The model comes as JSON in the intent and gets
 * defaults for missing fields. It is then handed to AuctionPresenterImplement, which calls back
 * through the AuctionView overrides to bind the item, the latest bid, the user's own bid, the
 * minimum bid and the countdown. Live database changes arrive as UpdateAuctionEvent on the main
 * thread. They rewrite the model's latest bidding and status, which can switch panels, recalculate
 * the bid or restart the countdown. Bids go through the confirm and retry dialogs, whose shared
 * handlers update the points and the user's own bid. Once showSummary has run, the isShowSummary
 * flag blocks any later live events, rejoins and recalculations.
 */
package com.adapter.oishi.Activity

import adapter.com.extention.SinglerClick
import adapter.com.extention.loadImage
import adapter.com.extention.setColorDisable
import adapter.com.extention.setColorEnable
import adapter.com.extention.setTextDateTimeActivateAuction
import adapter.com.extention.setTextDateTimeFinishAuction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.adapter.oishi.Auction.AuctionLiveStatus
import com.adapter.oishi.Auction.AuctionPresenterImplement
import com.adapter.oishi.Auction.IAuction
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.UpdateAuctionEvent
import com.adapter.oishi.Extension.formatDateTimeHistoryAuction
import com.adapter.oishi.Extension.numberFormat
import com.adapter.oishi.Fragment.dlgAddressFragment
import com.adapter.oishi.Fragment.dlgConfirmAuctionFragment
import com.adapter.oishi.Fragment.dlgRetryAuctionFragment
import com.adapter.oishi.Fragment.dlgRuleAuctionFragment
import com.adapter.oishi.Model.AuctionLatesBidding
import com.adapter.oishi.Model.AuctionModel
import com.adapter.oishi.Model.AuctionSummary
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.LatestBiddingModel
import com.adapter.oishi.Model.RequestApi.MyBiddingAuction
import com.adapter.oishi.Model.RequestApi.RequestBiddingAuctionModel
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

import digital.adapter.oishi.Activity.R

import kotlinx.android.synthetic.main.activity_auction.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One auction: the item, the countdown to its finish (from the server time), the latest bid live
 * from the realtime database, the bid controls (plus / minus / bid, then the confirm dialog, or
 * the retry dialog when someone bid higher), and after the end the summary with the winner, the
 * join list and, for the winner, the delivery address to confirm.
 *
 * Started with the AuctionModel (as JSON in EXTRA_AUCTION_MODEL) after its consent was accepted.
 */
class AuctionActivity : BaseOnActivity(), IAuction.AuctionView {

    companion object {
        const val EXTRA_AUCTION_MODEL = "auctionModel"

        /**
         * Serialises the model with Gson under EXTRA_AUCTION_MODEL, and onCreate parses that same
         * extra back, so both sides depend on the one key and on AuctionModel being
         * Gson-compatible.
         */
        fun newIntent(context: Context, auctionModel: AuctionModel): Intent {
            val intent = Intent(context, AuctionActivity::class.java)
            intent.putExtra(EXTRA_AUCTION_MODEL, Gson().toJson(auctionModel))
            return intent
        }
    }

    /**
     * Set once in onCreate after its null check; the other methods still guard with ?: return and
     * mutate this same instance's status and latest bidding.
     */
    private var auctionModel: AuctionModel? = null
    private var auctionPresenter: AuctionPresenterImplement? = null
    /**
     * Set by the presenter through setRequestBiddingAuctionModel; until it is set, the join button
     * does nothing.
     */
    private var requestBiddingAuctionModel: RequestBiddingAuctionModel? = null
    /**
     * Set by bindMyBidding; while it is null the user has no entry, so plus, minus and join taps
     * are ignored, and onRestart, recalculateBidding and the retry dialog all skip their work.
     */
    private var myBiddingAuction: MyBiddingAuction? = null
    /**
     * Kept from the last bindLatestBidding so that onBidPlaced can compare the user's new total
     * against the latest bid's point.
     */
    private var latestBiddingModel: LatestBiddingModel? = null
    /**
     * The summary last bound by either summary callback; both address taps need it and do nothing
     * while it is null.
     */
    private var auctionSummary: AuctionSummary.AuctionSummaryModel? = null
    /** The user's points as last handed to the presenter (the cached profile's). */
    private var myPoint = 0
    /** Steps taken with plus / minus since the minimum was last worked out. */
    private var countPrivileged = 1
    /**
     * Set only by showSummary and never cleared, so the summary is requested at most once, and
     * live events, rejoins and recalculations stop after it.
     */
    private var isShowSummary = false
    /**
     * True from the moment the winner's address save is sent; the next bindAuctionSummary treats
     * itself as that save's answer and turns this into isAddressSaved.
     */
    private var isSavingAddress = false
    /**
     * Once true, every later summary bind hides the winner's address buttons and shows the saved
     * label.
     */
    private var isAddressSaved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auction)

        val json = intent.getStringExtra(EXTRA_AUCTION_MODEL)
        // A missing or empty extra ends the activity here, before any listener, presenter or panel
        // is set up.
        val model: AuctionModel? = if (TextUtils.isEmpty(json)) null else Gson().fromJson(json, AuctionModel::class.java)
        if (model == null) {
            Log("AuctionActivity: no auction model")
            finish()
            return
        }
        // Gson leaves fields that the JSON lacks as null.
        @Suppress("SENSELESS_COMPARISON")
        if (model.auctionLatesBidding == null) model.auctionLatesBidding = AuctionLatesBidding()
        @Suppress("SENSELESS_COMPARISON")
        if (model.status == null) model.status = AuctionModel.StatusAuction.STATUS_WAITING
        auctionModel = model

        // Listeners are attached first; the join, plus and minus buttons then start in their
        // disabled colour until the presenter enables them.
        bindEvent()
        canClickJoinAuction(false)
        canClickPlus(false)
        canClickMinus(false)

        // The presenter gets the model and the cached points before startAuction, because the
        // in-progress branch calls the presenter's latest-bid, minimum and join methods straight
        // away.
        auctionPresenter = AuctionPresenterImplement(this, this)
        auctionPresenter!!.onGetAuction(model)
        myPoint = readMyPoint()
        auctionPresenter!!.onSetMyPoint(myPoint)
        bindMyPoint()
        startAuction()
    }

    override fun onStart() {
        super.onStart()
        // EventBus registration follows onStart and onStop, so live events are not delivered while
        // the screen is stopped; onRestart asks the server about the finish instead.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        AuctionLiveStatus.restart()
    }

    /** Back in front: ask the server whether the auction is still running (and until when). */
    override fun onRestart() {
        super.onRestart()
        val model = auctionModel ?: return
        // The finish check runs only for a joined, in-progress auction without a summary; whatever
        // the server answers, responseApiCheckAuctionFinish goes to the summary.
        if (!isShowSummary && myBiddingAuction != null && model.status == AuctionModel.StatusAuction.STATUS_ON_PROGRESS) {
            auctionPresenter?.onCallApiCheckAuctionFinish(this, model)
        }
    }

    override fun onResume() {
        super.onResume()
        // Records this screen in Hawk under currentDisplay, and onDestroy resets it to an empty
        // string; both writes are skipped while Hawk is not built.
        if (Hawk.isBuilt()) Hawk.put("currentDisplay", "auctionActivity")
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // The presenter's timer is stopped before the activity is torn down, as showSummary also
        // does.
        auctionPresenter?.destroyTimer()
        if (Hawk.isBuilt()) Hawk.put("currentDisplay", "")
        super.onDestroy()
    }

    private fun readMyPoint(): Int {
        val info: GetInfoModel? = Hawk.get("GetInfoModel")
        // Reads the points from the cached GetInfoModel. No profile, a null point or a non-numeric
        // one all give 0; for example "1,200" gives 0, because toIntOrNull rejects the comma.
        return info?.point?.toIntOrNull() ?: 0
    }

    private fun bindMyPoint() {
        // The string resource holds an xxx placeholder that is replaced with the formatted points;
        // the same pattern is used for every label below.
        tvMyPoint.text = getString(R.string.auction_my_point_text).replace("xxx", myPoint.toString().numberFormat())
    }

    private fun bindEvent() {
        ivBackAuction.setOnClickListener { auctionPresenter?.onClickCloseAuction() }
        ivRuleAuction.SinglerClick { auctionPresenter?.onClickRuleAuction() }

        btnPlusAuction.setOnClickListener {
            // Taps count only while the button is enabled and the user has an entry; each counted
            // tap raises the step count and passes it to the presenter.
            if (btnPlusAuction.isEnabled && myBiddingAuction != null) {
                hideMessages()
                countPrivileged += 1
                auctionPresenter?.onClickAddBidding(countPrivileged)
            }
        }
        btnMinusAuction.setOnClickListener {
            if (btnMinusAuction.isEnabled && myBiddingAuction != null) {
                hideMessages()
                // The step count never drops below 1; a tap at 1 still passes 1 to the presenter.
                if (countPrivileged > 1) countPrivileged -= 1
                auctionPresenter?.onClickMinusBidding(countPrivileged)
            }
        }
        btnJoin.SinglerClick {
            // Needs both the user's entry and the presenter's request model before the presenter's
            // join handler runs.
            if (btnJoin.isEnabled && myBiddingAuction != null && requestBiddingAuctionModel != null) {
                hideMessages()
                auctionPresenter?.onClickJoinAuction()
            }
        }

        tvConfirmAddress.SinglerClick {
            val summary = auctionSummary ?: return@SinglerClick
            saveWinnerAddress(summary)
        }
        tvEditAddress.SinglerClick {
            val summary = auctionSummary ?: return@SinglerClick
            showDialogAddress(summary)
        }
    }

    /** Shows the part of the screen that the auction's status calls for. */
    private fun startAuction() {
        val model = auctionModel ?: return
        // Any status other than on-progress or waiting, such as an ended auction, goes straight to
        // the summary.
        when (model.status) {
            AuctionModel.StatusAuction.STATUS_ON_PROGRESS -> {
                llAuctionWaiting.visibility = View.GONE
                llAuctionSummary.visibility = View.GONE
                llAuctionProgress.visibility = View.VISIBLE
                val latest = model.auctionLatesBidding
                // The model's latest bid goes to the presenter, with an empty mobile when there is
                // none; the minimum is then reset and the step count restarts at 1 before the join
                // call.
                auctionPresenter!!.onGetLatestBidding(LatestBiddingModel(latest.mobile ?: "", latest.point.toString()))
                auctionPresenter!!.onResetMinimumAuction()
                countPrivileged = 1
                // join: gives this user's entry (auction id), own bid so far and the server time
                auctionPresenter!!.onCallApiAuctionJoin(this, model)
            }
            AuctionModel.StatusAuction.STATUS_WAITING -> {
                llAuctionProgress.visibility = View.GONE
                llAuctionSummary.visibility = View.GONE
                llAuctionWaiting.visibility = View.VISIBLE
                // The activation time is shown only when the model carries one.
                if (!TextUtils.isEmpty(model.validactivate)) {
                    tvWaitingDateTime.setTextDateTimeActivateAuction(model.validactivate)
                }
            }
            else -> showSummary()
        }
    }

    /** Works out the bid again from one step above the latest bid. */
    private fun recalculateBidding() {
        val model = auctionModel ?: return
        // Works only for a joined, in-progress auction without a summary. The step count goes back
        // to 1 and itemPoint is parsed for the presenter, so "100" passes 100 and a non-numeric
        // value passes 0.
        if (myBiddingAuction == null || isShowSummary) return
        if (model.status != AuctionModel.StatusAuction.STATUS_ON_PROGRESS) return
        countPrivileged = 1
        auctionPresenter?.onResetMinimumAuction()
        auctionPresenter?.onCalMinimumPointAuction(model.itemPoint.toIntOrNull() ?: 0)
    }

    private fun showSummary() {
        // Runs at most once. It stops the timer, shows the summary panel with its winner, address
        // and no-winner parts hidden, and leaves those parts for the presenter's summary callback
        // to reveal.
        if (isShowSummary) return
        isShowSummary = true
        auctionPresenter?.destroyTimer()
        llAuctionProgress.visibility = View.GONE
        llAuctionWaiting.visibility = View.GONE
        llAuctionSummary.visibility = View.VISIBLE
        llSummaryWinner.visibility = View.GONE
        llWinnerAddress.visibility = View.GONE
        tvSummaryNoWinner.visibility = View.GONE
        auctionPresenter?.onCallApiAuctionSummary(this, auctionModel)
    }

    private fun hideMessages() {
        tvErrorAuction.visibility = View.GONE
        tvMessageAuction.visibility = View.GONE
    }

    /**
     * The error and the message share one spot on screen: showing either one hides the other, and
     * hideMessages clears both.
     */
    private fun showError(message: String) {
        tvMessageAuction.visibility = View.GONE
        tvErrorAuction.text = message
        tvErrorAuction.visibility = View.VISIBLE
    }

    private fun showMessage(message: String) {
        tvErrorAuction.visibility = View.GONE
        tvMessageAuction.text = message
        tvMessageAuction.visibility = View.VISIBLE
    }

    //------------------------------------------- live status ------------------------------------//

    /** A change of an item under LoyaltyAuction/AuctionItems: the latest bid, finish or status. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateAuctionEvent) {
        val snapshot = event.dataSnapshot ?: return
        val model = auctionModel ?: return
        // Events for other items, and every event once the summary is shown, are dropped.
        if (snapshot.key != model.itemId || isShowSummary) return
        try {
            // value.toString() on a missing child gives the text "null", so a missing status falls
            // into the ending branch below, and a missing finish is stored as "null".
            val status = snapshot.child("status").value.toString()
            val finish = snapshot.child("auctionfinish").value.toString()
            // A missing or non-numeric point counts as 0, and a missing mobile or profile id
            // becomes empty.
            val point = snapshot.child("point").value.toString().toIntOrNull() ?: 0
            val mobile = snapshot.child("mobile").value?.toString() ?: ""
            val bidding = model.auctionLatesBidding
            // Compared before the model is overwritten; a changed finish marks extra time and
            // replaces the stored finish.
            val isFinishChanged = finish != bidding.auctionfinish
            bidding.auctionid = snapshot.key.toString()
            bidding.status = status
            bidding.lastupdate = snapshot.child("lastupdate").value.toString()
            bidding.point = point
            bidding.mobile = mobile
            bidding.profileid = snapshot.child("profileid").value?.toString() ?: ""
            if (isFinishChanged) {
                bidding.isExtraTime = true
                bidding.auctionfinish = finish
            }
            when (status) {
                "ONPROGRESS" -> {
                    // The first ONPROGRESS while waiting switches panels through startAuction,
                    // which also joins; later ones only refresh the latest bid and the minimum.
                    if (model.status != AuctionModel.StatusAuction.STATUS_ON_PROGRESS) {
                        model.status = AuctionModel.StatusAuction.STATUS_ON_PROGRESS
                        startAuction()
                    } else {
                        auctionPresenter?.onGetLatestBidding(LatestBiddingModel(mobile, point.toString()))
                        recalculateBidding()
                        // a bid in the last moments moves the finish: restart the countdown
                        if (isFinishChanged && myBiddingAuction != null) {
                            bindFinishTime()
                            auctionPresenter?.onCallApiGetServerTime(this)
                        }
                    }
                }
                "WAITING" -> {
                    // The model goes back to waiting and the waiting panel is redrawn.
                    model.status = AuctionModel.StatusAuction.STATUS_WAITING
                    startAuction()
                }
                else -> {
                    // Any other status, including a missing one, ends the auction and shows the
                    // summary.
                    model.status = AuctionModel.StatusAuction.STATUS_AUCTION_END
                    timeoutAuction(model)
                }
            }
        } catch (e: Exception) {
            // A failure part-way is only logged, and any fields already copied into the model stay
            // changed.
            Log("AuctionActivity onEvent ex = $e")
        }
    }

    private fun bindFinishTime() {
        val model = auctionModel ?: return
        val finish = model.auctionLatesBidding.auctionfinish
        // The text "null" is treated as empty because onEvent stores value.toString() of a missing
        // child.
        if (TextUtils.isEmpty(finish) || finish == "null") {
            llAuctionFinishTime.visibility = View.GONE
        } else {
            llAuctionFinishTime.visibility = View.VISIBLE
            tvAuctionFinishTime.setTextDateTimeFinishAuction(finish, true)
        }
    }

    //------------------------------------------- dialogs ----------------------------------------//

    private val confirmListener = object : dlgConfirmAuctionFragment.ConfirmActionListener {
        // The confirm and retry dialogs share the same handlers: a success goes to onBidPlaced, a
        // refused entry id to rejoin, and a timeout to the summary.
        override fun onAuctionSuccess() {
            onBidPlaced()
        }

        // Someone bid higher first, so the retry dialog opens with that bid.
        override fun onShowDialogRetryAuction(requestBiddingAuctionModel: RequestBiddingAuctionModel, biddingModel: LatestBiddingModel) {
            showDialogRetry(requestBiddingAuctionModel, biddingModel)
        }

        override fun onErrorCustomText(errorText: String) {
            errorCustomText(errorText)
        }

        override fun onErrorInsufficientPoint() {
            errorInsufficientPoints()
        }

        override fun onClose() {}

        override fun onTimeout() {
            timeoutAuction(auctionModel)
        }

        override fun onErrorAuctionId() {
            rejoin()
        }

        override fun onErrorInvalidItemId() {
            errorInvalidItemId()
        }
    }

    /**
     * Same routing as confirmListener; onClose and onShowComplete do nothing.
     */
    private val retryListener = object : dlgRetryAuctionFragment.RetryAuctionListener {
        override fun onClose() {}

        override fun onErrorAuctionId() {
            rejoin()
        }

        override fun onErrorInvalidItemId() {
            errorInvalidItemId()
        }

        override fun onAuctionSuccess() {
            onBidPlaced()
        }

        override fun onErrorCustomText(errorText: String) {
            errorCustomText(errorText)
        }

        override fun onErrorInsufficientPoint() {
            errorInsufficientPoints()
        }

        override fun onTimeout() {
            timeoutAuction(auctionModel)
        }

        override fun onShowComplete() {}
    }

    /** A new entry id from the server (the one sent with the bid was refused). */
    private fun rejoin() {
        val model = auctionModel ?: return
        // Does nothing once the summary is shown; the minimum is reset before the join call, as in
        // startAuction.
        if (isShowSummary) return
        auctionPresenter?.onResetMinimumAuction()
        auctionPresenter?.onCallApiAuctionJoin(this, model)
    }

    /**
     * The confirm or retry dialog placed the bid and took the added points off the cached
     * profile: the user's bid grows by what was taken, and that bid is now the latest one.
     */
    private fun onBidPlaced() {
        val pointAfter = readMyPoint()
        // Example: 1000 points before the bid and 700 after means 300 were added, so an own bid of
        // 200 becomes 500. If the points grew or did not change, nothing is added.
        val added = myPoint - pointAfter
        val total = (myBiddingAuction?.pointAuction ?: 0) + (if (added > 0) added else 0)
        myPoint = pointAfter
        auctionPresenter?.onSetMyPoint(myPoint)
        bindMyPoint()
        auctionPresenter?.onSetMyBidding(MyBiddingAuction(myBiddingAuction?.idAuction ?: "", total))
        // The latest bid takes the cached profile's mobile, or an empty one, and is replaced only
        // when the new total beats the latest bid's point, for example 500 against 400.
        val info: GetInfoModel? = Hawk.get("GetInfoModel")
        val latestPoint = latestBiddingModel?.point?.toIntOrNull() ?: 0
        if (total > latestPoint) {
            auctionPresenter?.onGetLatestBidding(LatestBiddingModel(info?.mobile ?: "", total.toString()))
        }
        // The minimum is worked out again from the new latest bid before the success message
        // shows.
        recalculateBidding()
        showMessage(getString(R.string.auction_bid_success_text))
    }

    private fun showDialogRetry(request: RequestBiddingAuctionModel, biddingModel: LatestBiddingModel) {
        val model = auctionModel ?: return
        // Without an entry no retry dialog opens, and the latest bid is not updated either.
        val myBidding = myBiddingAuction ?: return
        // the higher bid is the latest one here too
        auctionPresenter?.onGetLatestBidding(biddingModel)
        recalculateBidding()
        val dialog = dlgRetryAuctionFragment()
        dialog.setAuctionModel(model)
        dialog.setLatestBiddingModel(biddingModel)
        dialog.setRequestAuction(request)
        dialog.setMyBidding(myBidding)
        dialog.setConfirmListener(retryListener)
        dialog.show(supportFragmentManager, "retryAuction")
    }

    private fun showDialogAddress(summary: AuctionSummary.AuctionSummaryModel) {
        buildAddressLists()
        val dialog = dlgAddressFragment()
        dialog.setAuctionSummaryModel(summary)
        dialog.setListener(object : dlgAddressFragment.ListenerAddress {
            override fun onClickConfirmAddress(auctionSummary: AuctionSummary.AuctionSummaryModel) {
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state; the save follows on the same path as the confirm tap.
                dialog.dismissAllowingStateLoss()
                saveWinnerAddress(auctionSummary)
            }

            override fun onCloseAddress() {}

            override fun onBindAddressComplete() {}

            override fun onUpdateAddress() {}
        })
        dialog.show(supportFragmentManager, "addressAuction")
    }

    private fun saveWinnerAddress(summary: AuctionSummary.AuctionSummaryModel) {
        // Nothing is saved without a first-place entry, and isSavingAddress stays false.
        if (summary.firstplace.isNullOrEmpty()) return
        isSavingAddress = true
        auctionPresenter?.onCallApiAuctionWinnerSave(this, auctionModel, summary)
    }

    //------------------------------------------- AuctionView ------------------------------------//

    override fun bindItemAuction(auctionModel: AuctionModel?) {
        val model = auctionModel ?: return
        // English texts are used only when the language is en and the English field is not empty;
        // otherwise the default field is shown.
        val isEnglish = getLanguage() == "en"
        try {
            // The small image is used first and the full one when the small is empty; a loading
            // failure is logged and the rest of the item still binds.
            ivAuctionItem.loadImage(if (TextUtils.isEmpty(model.itemUrlSmall)) model.itemUrl else model.itemUrlSmall)
        } catch (e: Exception) {
            Log("AuctionActivity loadImage ex = $e")
        }
        tvAuctionItemId.text = model.itemId
        tvAuctionName.text = if (isEnglish && !TextUtils.isEmpty(model.itemNameEng)) model.itemNameEng else model.itemName
        tvAuctionDesc.text = if (isEnglish && !TextUtils.isEmpty(model.itemDescEng)) model.itemDescEng else model.itemDesc
        tvAuctionStep.text = getString(R.string.auction_step_point_text).replace("xxx", model.itemPoint.numberFormat())
        bindFinishTime()
    }

    override fun bindLatestBidding(latestBiddingModel: LatestBiddingModel) {
        this.latestBiddingModel = latestBiddingModel
        // A zero or non-numeric point, or an empty phone, shows the no-bid text; for example point
        // "0" with a phone set still reads as no bid.
        val point = latestBiddingModel.point.toIntOrNull() ?: 0
        tvLatestBid.text = "${latestBiddingModel.point.numberFormat()} ${getString(R.string.text_oishi_point)}"
        tvLatestBidder.text = if (point <= 0 || TextUtils.isEmpty(latestBiddingModel.tel)) {
            getString(R.string.auction_no_bid_text)
        } else {
            getString(R.string.auction_latest_bidder_text).replace("xxx", latestBiddingModel.tel)
        }
    }

    override fun closeAuction() {
        finish()
    }

    override fun showRuleAuction(auctionModel: AuctionModel?) {
        if (auctionModel == null) return
        val dialog = dlgRuleAuctionFragment()
        dialog.setAuctionModel(auctionModel)
        dialog.show(supportFragmentManager, "ruleAuction")
    }

    override fun now(now: String) {
        Log(now)
        // a one-time read of the database (after the countdown) drops the live listener
        AuctionLiveStatus.track()
    }

    override fun bindMyBidding(myBiddingAuction: MyBiddingAuction) {
        this.myBiddingAuction = myBiddingAuction
        // Showing the own bid is what makes the plus, minus and join taps count, since they check
        // this field.
        tvMyBidding.text = getString(R.string.auction_my_bidding_text).replace("xxx", myBiddingAuction.pointAuction.toString().numberFormat())
    }

    override fun bindMinimumBidding(minBidding: Int) {
        // A new minimum also clears a shown error and makes the bid controls visible.
        tvErrorAuction.visibility = View.GONE
        tvBidPoint.text = minBidding.toString().numberFormat()
        llBidControl.visibility = View.VISIBLE
    }

    override fun canClickJoinAuction(isCanClick: Boolean) {
        if (isCanClick) btnJoin.setColorEnable() else btnJoin.setColorDisable()
    }

    override fun canClickMinus(isCanClick: Boolean) {
        if (isCanClick) btnMinusAuction.setColorEnable() else btnMinusAuction.setColorDisable()
    }

    override fun canClickPlus(isCanClick: Boolean) {
        if (isCanClick) btnPlusAuction.setColorEnable() else btnPlusAuction.setColorDisable()
    }

    override fun showWaiting() {
        pWaitingAuction.visibility = View.VISIBLE
    }

    override fun hideWaiting() {
        pWaitingAuction.visibility = View.GONE
    }

    override fun remainPoint(remainPoint: Int) {
        tvRemainPointAuction.visibility = View.VISIBLE
        tvRemainPointAuction.text = getString(R.string.auction_bidding_remain_point).replace("xxx", remainPoint.toString().numberFormat())
    }

    override fun bindAuctionSummary(auctionSummary: AuctionSummary.AuctionSummaryModel) {
        this.auctionSummary = auctionSummary
        // A summary arriving while a save is pending is taken as the save's answer, so the address
        // buttons hide from now on.
        if (isSavingAddress) {
            // the winner's address was saved
            isSavingAddress = false
            isAddressSaved = true
        }
        hideWaiting()
        llAuctionSummary.visibility = View.VISIBLE
        // Expects firstplace to hold at least one entry; its first entry is shown as the winner.
        val first = auctionSummary.firstplace[0]
        llSummaryWinner.visibility = View.VISIBLE
        tvSummaryNoWinner.visibility = View.GONE
        tvSummaryWinnerTitle.text = getString(if (first.isMe) R.string.auction_summary_you_win else R.string.auction_summary_winner_text)
        tvSummaryWinnerMobile.text = first.mobile
        tvSummaryWinnerPoint.text = getString(R.string.auction_summary_point_text).replace("xxx", first.point.numberFormat())
        tvSummaryWinnerDate.text = first.placedate.formatDateTimeHistoryAuction()
        tvSummaryEndScreen.text = first.endscreen
        // the end screen text speaks to the winner
        tvSummaryEndScreen.visibility = if (!first.isMe || TextUtils.isEmpty(first.endscreen)) View.GONE else View.VISIBLE
        if (first.isMe) {
            llWinnerAddress.visibility = View.VISIBLE
            @Suppress("SENSELESS_COMPARISON")
            tvWinnerAddress.text = if (first.useraddress == null) "" else first.useraddress.toString().trim()
            llWinnerAddressButtons.visibility = if (isAddressSaved) View.GONE else View.VISIBLE
            tvAddressSaved.visibility = if (isAddressSaved) View.VISIBLE else View.GONE
        } else {
            llWinnerAddress.visibility = View.GONE
        }
        bindJoinList(auctionSummary.joinlist)
    }

    override fun bindNotHaveAuctionSummary(auctionSummary: AuctionSummary.AuctionSummaryModel) {
        this.auctionSummary = auctionSummary
        hideWaiting()
        llAuctionSummary.visibility = View.VISIBLE
        llSummaryWinner.visibility = View.GONE
        llWinnerAddress.visibility = View.GONE
        tvSummaryNoWinner.visibility = View.VISIBLE
        bindJoinList(auctionSummary.joinlist)
    }

    private fun bindJoinList(joinList: ArrayList<AuctionSummary.AuctionJoinListModel>?) {
        // Old rows are removed first, so a repeat bind, such as the one after the address save,
        // does not duplicate the list.
        llJoinList.removeAllViews()
        if (joinList.isNullOrEmpty()) {
            tvNoJoinList.visibility = View.VISIBLE
            return
        }
        tvNoJoinList.visibility = View.GONE
        val inflater = LayoutInflater.from(this)
        for (join in joinList) {
            val row = inflater.inflate(R.layout.item_auction_join, llJoinList, false)
            row.findViewById<TextView>(R.id.tvJoinMobile).text = join.mobile
            row.findViewById<TextView>(R.id.tvJoinPoint).text = getString(R.string.auction_summary_point_text).replace("xxx", join.point.numberFormat())
            row.findViewById<TextView>(R.id.tvJoinDate).text = join.placedate.formatDateTimeHistoryAuction()
            llJoinList.addView(row)
        }
    }

    override fun responseApiCheckAuctionFinish(jResult: AuctionModel?) {
        // The server's answer is not read: any answer leads to the summary.
        showSummary()
    }

    override fun setRequestBiddingAuctionModel(requestBiddingAuctionModel: RequestBiddingAuctionModel) {
        this.requestBiddingAuctionModel = requestBiddingAuctionModel
    }

    override fun countDown(countdownTimer: String) {
        tvCountdown.text = countdownTimer
    }

    override fun showDialogConfirmAuction(requestBiddingAuctionModel: RequestBiddingAuctionModel) {
        val dialog = dlgConfirmAuctionFragment()
        dialog.setRequestAuction(requestBiddingAuctionModel)
        dialog.setConfirmListener(confirmListener)
        dialog.show(supportFragmentManager, "confirmAuction")
    }

    override fun timeoutAuction(auctionModel: AuctionModel?) {
        // The model is marked as ended when one is given; because showSummary runs once, repeated
        // timeouts change nothing more.
        if (auctionModel != null) auctionModel.status = AuctionModel.StatusAuction.STATUS_AUCTION_END
        showSummary()
    }

    override fun errorInvalidItemId() {
        // The error is shown and all three bid buttons go back to their disabled colour.
        hideWaiting()
        showError(getString(R.string.auction_invalid_item_text))
        canClickJoinAuction(false)
        canClickPlus(false)
        canClickMinus(false)
    }

    override fun errorInsufficientPoints() {
        showError(getString(R.string.auction_response_error_item_insufficient_point_auction))
    }

    override fun errorValidStart() {
        // The status goes back to waiting and startAuction redraws the waiting panel;
        // errorActivateStart does the same without the toast.
        hideWaiting()
        Toast.makeText(this, getString(R.string.auction_valid_start_text), Toast.LENGTH_SHORT).show()
        auctionModel?.status = AuctionModel.StatusAuction.STATUS_WAITING
        startAuction()
    }

    override fun errorActivateStart() {
        hideWaiting()
        auctionModel?.status = AuctionModel.StatusAuction.STATUS_WAITING
        startAuction()
    }

    override fun errorCustomText(msg: String) {
        hideWaiting()
        // After the summary the error spot is hidden with the progress panel, so a toast is used
        // instead.
        if (isShowSummary) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        } else {
            showError(msg)
        }
    }
}
