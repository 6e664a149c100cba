/*
 * Runs a dialog that places a fresh bid on an auction after an earlier attempt. The host passes in
 * the auction, the latest bid, the user's own bid and the request model through setters before
 * showing it. When the view is created, bindView builds an AuctionPresenterImplement and gives it
 * those models plus the stored profile balance. The presenter then calls back into the AuctionView
 * methods here to fill the point texts and to enable or dim the buttons. Plus and minus change
 * countPrivileged and report each new value to the presenter, and the join button posts the bid.
 * The server's answer either closes the dialog through RetryAuctionListener or redraws it with the
 * competing point.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.SinglerClick
import adapter.com.extention.setColorDisable
import adapter.com.extention.setColorEnable

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Auction.AuctionPresenterImplement
import com.adapter.oishi.Auction.IAuction
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.bindAllProfileEvent
import com.adapter.oishi.Extension.numberFormat
import com.adapter.oishi.Model.AuctionModel
import com.adapter.oishi.Model.AuctionSummary
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.LatestBiddingModel
import com.adapter.oishi.Model.RequestApi.MyBiddingAuction
import com.adapter.oishi.Model.RequestApi.RequestBiddingAuctionModel
import com.orhanobut.hawk.Hawk

import digital.adapter.oishi.Activity.R

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Empty overrides are presenter callbacks this dialog does not use. setRequestAuction,
 * setLatestBiddingModel, setMyBidding and setAuctionModel must all run before the view is created,
 * because bindView and callApiConfirm dereference those models with !!.
 */
class dlgRetryAuctionFragment : BaseDialogFragment(), IAuction.AuctionView{
    /**
     * Public and also set by setConfirmListener; while it is null, onStart never attaches the
     * button, close and back handlers.
     */
    var listener:RetryAuctionListener?=null
    private var auctionModel: AuctionModel?=null
    private var latestBiddingModel:LatestBiddingModel?=null
    /**
     * Written only by bindMinimumBidding with the presenter's minimum, then shown in
     * edtInputPoint; the request in callApiConfirm does not read it.
     */
    private var pointBidding:Int=0
    /**
     * Set after each touch event that either step button handles, to that button's pressed flag;
     * the minus button skips this while countPrivileged is not above 0.
     */
    private var isTouchDown = false
    private var myBiddingAuction:MyBiddingAuction?=null
    private var requestBiddingAuctionModel:RequestBiddingAuctionModel?=null
    /**
     * Assigned in onViewCreated and read for colors and for the presenter; callApiConfirm uses its
     * own local cast of activity instead.
     */
    var parentActivity:BaseOnActivity?=null
    /**
     * Tap threshold in milliseconds; a press released sooner than 150 ms counts as a single step,
     * and the hold-to-repeat makes its first step only then.
     */
    val DURATION_CLICK = 150

    /**
     * Replaced by a new presenter on every bindView call, so a redraw after a lost bid starts from
     * a fresh presenter.
     */
    var auctionPresenter:IAuction.AuctionPresenter?=null
    /**
     * Step count sent to the presenter on each plus or minus; it starts at 1, minus never takes it
     * below 1, and bindView does not reset it.
     */
    var countPrivileged = 1

    /**
     * Every outcome of the dialog reaches the host through this interface; onShowComplete comes
     * from the delayed block in onStart.
     */
    interface RetryAuctionListener{
        fun onClose()
        fun onErrorAuctionId()
        fun onErrorInvalidItemId()
        fun onAuctionSuccess()
        fun onErrorCustomText(errorText:String)
        fun onErrorInsufficientPoint()
        fun onTimeout()
        fun onShowComplete()
    }

    fun setConfirmListener(retryAuctionListener:RetryAuctionListener){
        this.listener = retryAuctionListener
    }

    fun setAuctionModel(model:AuctionModel){
        this.auctionModel = model
    }

    fun setLatestBiddingModel(model:LatestBiddingModel){
        this.latestBiddingModel = model
    }

    /**
     * The auction and item ids are copied here and only here, so a later
     * setRequestBiddingAuctionModel swaps the model but keeps these ids.
     */
    fun setRequestAuction(requestBiddingAuctionModel: RequestBiddingAuctionModel){
        this.requestBiddingAuctionModel = requestBiddingAuctionModel
        this.auctionId = requestBiddingAuctionModel.idAuction
        this.itemId = requestBiddingAuctionModel.idItem
    }

    fun setMyBidding(myBiddingAuction: MyBiddingAuction){
        this.myBiddingAuction = myBiddingAuction
    }

    /**
     * Sends the bid amount as pointAuction plus latestPointAuction, but on "complete" only
     * pointAuction is taken off the stored balance. For example, with pointAuction 50 and
     * latestPointAuction 200 the request carries 250, and a stored balance of "1000" becomes
     * "950".
     */
    private fun callApiConfirm(){

        // This local shadows the parentActivity field; the cast throws if the host activity is not
        // a BaseOnActivity.
        var parentActivity = activity as BaseOnActivity
        // The activity supplies the base request object, and the three bid fields are added on top
        // of it.
        val jRequest : JSONObject = parentActivity.getRequestJson()
        var sumPointCallApi = this.requestBiddingAuctionModel!!.pointAuction + this.requestBiddingAuctionModel!!.latestPointAuction

        jRequest.put("auctionid",auctionId)
        jRequest.put("itemid",itemId)
        jRequest.put("point",sumPointCallApi)

        ApiManager.ApiMangerParams().apply {
            url = ApiHelper.URL_AUCTION_PLACE
            this.jRequest = jRequest

            ApiManager(parentActivity, object : ApiManager.ApiManagerListener{
                // Left empty; all result handling is in the String overload below.
                override fun onSuccess(jResponse: JSONObject) {}

                override fun onSuccess(response: String) {
                    // The progress bar is hidden before the result is parsed, so it stops for
                    // every result string, including the ones that are only logged. A dialog
                    // closed before the answer has no view: the placed bid is still handed on.
                    view?.findViewById<ProgressBar>(R.id.pWaiting)?.visibility = View.GONE
                    // Parsing throws on a body that is not JSON, and getString throws when
                    // "result" is missing.
                    val jResult = JSONObject(response)
                    if (jResult.getString("result") == "complete") {
                        // The profile stores point as a string, so it must parse as an Int; Hawk
                        // returning no stored GetInfoModel would throw at .point.
                        val getInfoModel = Hawk.get<GetInfoModel>("GetInfoModel")
                        getInfoModel.point = (getInfoModel.point.toInt() - requestBiddingAuctionModel!!.pointAuction).toString()
                        Hawk.put("GetInfoModel",getInfoModel)
                        // Posted so other screens can rebind profile views with the lowered
                        // balance.
                        EventBus.getDefault().post(bindAllProfileEvent())
                        listener!!.onAuctionSuccess()
                        // The listener hears of success before the dialog is dismissed.
                        dismissAllowingStateLoss()

                    } else if (jResult.getString("result") == "error") {
                        // VALIDSTART and ACTIVATESTART are only logged, and the dialog stays open
                        // with the spinner hidden; errorValidStart and errorActivateStart are not
                        // called from here. A detail that matches none of the branches does
                        // nothing beyond hiding the spinner.
                        if (jResult.getString("detail") == "VALIDSTART"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                        }else if (jResult.getString("detail") == "ACTIVATESTART"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                        }else if (jResult.getString("detail") == "AUCTIONFINISH"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                            // The host is told the auction ended, but the dialog is not dismissed
                            // here, unlike in timeoutAuction.
                            listener!!.onTimeout()
                        }else if (jResult.getString("detail") == "LOST_CHALLENGE"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))

                            // add instance LatestBidding
                            var currentPoint = "0"
                            // Defaults of "0" and "xxx" are used when the answer lacks
                            // currentpoint or mobile.
                            var mobileBuyer = "xxx"
                            if (jResult.has("currentpoint")){
                                currentPoint = jResult.getString("currentpoint")
                            }
                            if (jResult.has("mobile")){
                                mobileBuyer = jResult.getString("mobile")
                            }

                            var latestBiddingModel = LatestBiddingModel(mobileBuyer,currentPoint)

                            // Storing the competing bid and then running bindView rebuilds the
                            // presenter with it, so the minimum bid is recalculated; the redraw is
                            // skipped if the view is already gone.
                            setLatestBiddingModel(latestBiddingModel)
                            if (view != null) bindView();

                        }else if (jResult.getString("detail") == "INSUFFICIENT_POINTS"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                            // Hides the bid controls and shows the insufficient-points text, but
                            // only while the view exists.
                            if (view != null) errorInsufficientPoints()

                        }else if (jResult.getString("detail") == "BID_POINT_FAILED"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                            var currentPoint = "0"
                            var mobileBuyer = "xxx"
                            if (jResult.has("currentpoint")){
                                currentPoint = jResult.getString("currentpoint")
                            }
                            if (jResult.has("mobile")){
                                mobileBuyer = jResult.getString("mobile")
                            }

                            var latestBiddingModel = LatestBiddingModel(mobileBuyer,currentPoint)

                            setLatestBiddingModel(latestBiddingModel)
                            if (view != null) bindView();

                        }else if (jResult.getString("detail") == "BID_POINT_ERROR"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                            // The message comes from the local parentActivity, not from the
                            // server's detail text.
                            listener!!.onErrorCustomText(parentActivity.getString(com.adapter.oishi.R.string.auction_error_text_))

                        }else if (jResult.getString("detail") == "invlid_auctionid"){
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                            listener!!.onErrorInvalidItemId()

                        }

                    } else {
                        // A result that is neither "complete" nor "error" is only logged;
                        // getString throws here if "detail" is absent.
                        BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jResult.getString("detail"))
                    }
                }

                // Failure and disconnect only hide the spinner, leaving the dialog open so the
                // join button can be tapped again.
                override fun onFail(jResponse: JSONObject) {
                    view?.findViewById<ProgressBar>(R.id.pWaiting)?.visibility = View.GONE
                }

                override fun onDisconnect() {
                    view?.findViewById<ProgressBar>(R.id.pWaiting)?.visibility = View.GONE
                }

                override fun onUpdateView(jResponse: JSONObject) {}

                override fun onInvalidToken() {}
            }).doPostDataRaw(this)
        }
    }

    /**
     * Runs from onStart's delayed block, so it runs again after every start. setOnTouchListener,
     * setOnClickListener and setOnKeyListener replace their earlier handlers instead of adding to
     * them.
     */
    private fun bindEvent(){
        // Shows the spinner first; callApiConfirm and its callbacks hide it again.
        requireView().findViewById<ImageView>(R.id.btnJoinAuction).SinglerClick {
            if (requireView().findViewById<ProgressBar>(R.id.pWaiting) != null) {
                requireView().findViewById<ProgressBar>(R.id.pWaiting).visibility = View.VISIBLE
            }

            callApiConfirm()
        }

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            listener?.let {
                it.onClose()
            }
            dismissAllowingStateLoss()
        }

        var llContainerBack = requireView().findViewById<LinearLayout>(R.id.llContainerBack)
        llContainerBack.SinglerClick {
            listener?.let {
                it.onClose()
            }
            dismissAllowingStateLoss()
        }

        var btnMinus = requireView().findViewById<ImageView>(R.id.btnMinus)

        // Returns true for every event, so the touch listener consumes the whole gesture on this
        // view.
        btnMinus.setOnTouchListener(object : View.OnTouchListener {
            var mBooleanIsPressed = false
            // The no-argument Handler binds to the looper of the thread running bindEvent, which
            // is the main thread reached through onStart's posted block.
            var handler = Handler()

            // repeats the minus step on the UI thread while the button is held
            private val runnable = object : Runnable {
                override fun run() {
                    // With parentActivity null nothing runs, so no step and no repeat happen. Each
                    // repeat is posted as this inner Runnable (this refers to it), so
                    // removeCallbacks(runnable) on release does not cancel a pending repeat. That
                    // repeat ends itself when it sees mBooleanIsPressed false.
                    parentActivity?.runOnUiThread(object:Runnable{
                        override fun run() {
                            if (mBooleanIsPressed){
                                // Hold-to-repeat: the first step runs DURATION_CLICK after the
                                // press, then one step every 100 ms while held. It stops on
                                // release or once the count reaches 1.
                                if (countPrivileged > 1){
                                    // When btnMinus is not enabled or the count is already 1,
                                    // nothing is reposted, so the repeat ends.
                                    var btnMinus = requireView().findViewById<ImageView>(R.id.btnMinus)

                                    if (btnMinus.isEnabled){
                                        countPrivileged = countPrivileged - 1
                                        auctionPresenter!!.onClickMinusBidding(countPrivileged)

                                        if (countPrivileged == 1) {
                                            handler.removeCallbacks(this)
                                        } else {
                                            handler.postDelayed(this, 100)
                                        }
                                    }

                                }

                            }else{
                                handler.removeCallbacks(this)
                            }
                        }

                    })
                }
            }

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // While the count is not above 0, events are consumed without any effect.
                if (countPrivileged > 0){
                    // On ACTION_UP this is the length of the press. Released after 90 ms, 90 < 150
                    // gives one tap step. Held for 400 ms with the button enabled, the repeat
                    // steps at 150, 250 and 350 ms and the release adds nothing.
                    var duration = event!!.eventTime - event.downTime
                    // Compares event.action directly, so pointer-down and pointer-up events of a
                    // second finger match no branch.
                    when(event.action){
                        MotionEvent.ACTION_DOWN -> {
                            handler.postDelayed(runnable, DURATION_CLICK.toLong())
                            mBooleanIsPressed = true
                        }
                        MotionEvent.ACTION_UP -> {
                            if (mBooleanIsPressed){
                                mBooleanIsPressed = false
                                handler.removeCallbacks(runnable)
                                // The tap step checks only that the count is above 1; it does not
                                // look at isEnabled.
                                if (duration < DURATION_CLICK){
                                    if (countPrivileged > 1){
                                        countPrivileged = countPrivileged - 1
                                        auctionPresenter!!.onClickMinusBidding(countPrivileged)
                                    }
                                }
                            }
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            if (mBooleanIsPressed){
                                mBooleanIsPressed = false
                                handler.removeCallbacks(runnable)
                            }
                        }
                    }

                    // Done once per handled event, after the when block has updated the flag.
                    isTouchDown = mBooleanIsPressed
                }
                return true
            }
        })

        var btnPlus = requireView().findViewById<ImageView>(R.id.btnPlus)

        btnPlus.setOnTouchListener(object : View.OnTouchListener {
            var mBooleanIsPressed = false
            var handler = Handler()

            // repeats the plus step on the UI thread while the button is held
            private val runnable = object : Runnable {
                override fun run() {
                    parentActivity?.runOnUiThread(object:Runnable{
                        override fun run() {
                            if (mBooleanIsPressed){
                                var btnPlus = requireView().findViewById<ImageView>(R.id.btnPlus)
                                // The hold repeat on plus has no count limit of its own; it stops
                                // when the button is not enabled or when it is released.
                                if (btnPlus.isEnabled) {
                                    countPrivileged = countPrivileged + 1
                                    auctionPresenter!!.onClickAddBidding(countPrivileged)

                                    handler.postDelayed(this, 100)
                                }else{
                                    handler.removeCallbacks(this)
                                }

                            }else{
                                handler.removeCallbacks(this)
                            }
                        }

                    })
                }
            }

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                var duration = event!!.eventTime - event.downTime
                when(event.action){
                    MotionEvent.ACTION_DOWN -> {
                        handler.postDelayed(runnable, DURATION_CLICK.toLong())
                        mBooleanIsPressed = true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (mBooleanIsPressed) {
                            mBooleanIsPressed = false
                            handler.removeCallbacks(runnable)
                            // Like minus, a press shorter than 150 ms counts as one step; the tap
                            // does not check isEnabled.
                            if (duration < DURATION_CLICK){
                                countPrivileged = countPrivileged + 1
                                auctionPresenter!!.onClickAddBidding(countPrivileged)
                            }
                        }
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        if (mBooleanIsPressed){
                            mBooleanIsPressed =false
                            handler.removeCallbacks(runnable)
                        }
                    }
                }

                isTouchDown = mBooleanIsPressed
                return true
            }
        })

        // Back is consumed so the dialog's default cancel does not run; the host gets onClose
        // instead. Other keys return false and pass on.
        dialog!!.setOnKeyListener(object:DialogInterface.OnKeyListener{
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    listener?.let {
                        it.onClose()
                    }
                    dismissAllowingStateLoss()

                    return true
                }
                return false
            }

        })

    }

    @SuppressLint("SetTextI18n")
    private fun bindView(){

        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvErrorInsufficientPoints).visibility = View.GONE

        auctionPresenter = AuctionPresenterImplement(this.parentActivity!!, this)

        auctionPresenter?.let {
            it.onResetMinimumAuction()
            it.onGetAuction(auctionModel)
            val getInfoModel = Hawk.get<GetInfoModel>("GetInfoModel")
            // The stored balance string must parse as an Int, or this throws
            // NumberFormatException.
            it.onSetMyPoint(getInfoModel.point.toInt())
            it.onGetLatestBidding(latestBiddingModel!!)
            it.onSetMyBidding(myBiddingAuction!!)
            it.onCalMinimumPointAuction(auctionModel!!.itemPoint.toInt())
        }
    }

    override fun bindItemAuction(auctionModel: AuctionModel?) {}

    @SuppressLint("SetTextI18n")
    override fun bindLatestBidding(latestBiddingModel: LatestBiddingModel) {
        // The builder is empty, so start, start1 and mStartIndex are all 0. The formatted point is
        // bold, twice the size and red, and the label after it is red.
        var sp = SpannableStringBuilder()

        val color1: Int = parentActivity!!.getColorWrapper(parentActivity!!, com.adapter.oishi.R.color.red)
        val fcs = ForegroundColorSpan(color1)
        var start = sp.length
        val rs = RelativeSizeSpan(2f)
        var start1 = sp.length

        val bsp = StyleSpan(Typeface.BOLD)
        val mStartIndex: Int = sp.length;
        sp.append(latestBiddingModel.point.numberFormat())
        sp.setSpan(bsp, mStartIndex, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        sp.setSpan(rs, start1, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        sp.setSpan(fcs, start, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val color2: Int = parentActivity!!.getColorWrapper(parentActivity!!, com.adapter.oishi.R.color.red)
        val fcs2 = ForegroundColorSpan(color2)
        start = sp.length

        sp.append(" " + resources.getString(com.adapter.oishi.R.string.text_oishi_point))
        sp.setSpan(fcs2, start, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(R.id.tvPointBiddingLatest).setText(sp)
    }

    override fun closeAuction() {
        listener?.let {
            it.onClose()
        }
        dismissAllowingStateLoss()
    }

    override fun showRuleAuction(auctionModel: AuctionModel?) {}

    override fun now(now: String) {}

    override fun bindMyBidding(myBiddingAuction: MyBiddingAuction) {}

    @SuppressLint("SetTextI18n")
    override fun bindMinimumBidding(minBidding: Int) {
        this.pointBidding = minBidding
        // pointBidding is converted to a string before numberFormat because that extension is
        // called on a String.
        requireView().findViewById<TextView>(R.id.edtInputPoint).setText(this.pointBidding.toString().numberFormat())
        requireView().findViewById<LinearLayout>(R.id.llContainerBid).visibility = View.VISIBLE
    }

    /**
     * The three canClick methods only switch the image between setColorEnable and setColorDisable.
     */
    override fun canClickJoinAuction(canClick: Boolean) {
        var btnJoinAuction = requireView().findViewById<ImageView>(R.id.btnJoinAuction)
        if (canClick) {
            btnJoinAuction.setColorEnable()
        } else {
            btnJoinAuction.setColorDisable()
        }
    }

    override fun canClickMinus(canClick: Boolean) {
        var ivImageViewMinus = requireView().findViewById<ImageView>(R.id.btnMinus)
        if (canClick) {
            ivImageViewMinus.setColorEnable()
        } else {
            ivImageViewMinus.setColorDisable()
        }
    }

    override fun canClickPlus(canClick: Boolean) {
        var ivImageViewPlus = requireView().findViewById<ImageView>(R.id.btnPlus)
        if (canClick) {
            ivImageViewPlus.setColorEnable()
        } else {
            ivImageViewPlus.setColorDisable()
        }
    }

    override fun showWaiting() {}

    override fun hideWaiting() {}

    /**
     * The template is split on the marker "xxx". Part [0] goes before the number and part [1]
     * after it. For the template "A xxx B" this gives "A " in black, the number in red, bold and
     * 1.5 times the size, and " B" in black. Without the marker spRemain has one element and [1]
     * throws, and text after a second marker is dropped.
     */
    override fun remainPoint(remainPoint: Int) {
        var remainText = this.getString(com.adapter.oishi.R.string.auction_bidding_remain_point)
        var spRemain = remainText.split("xxx")
        var sp = SpannableStringBuilder()

        val color2: Int = parentActivity!!.getColorWrapper(parentActivity!!, com.adapter.oishi.R.color.color_black)
        val fcs2 = ForegroundColorSpan(color2)
        var start2 = sp.length
        sp.append(spRemain[0])
        sp.setSpan(fcs2, start2, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val color3: Int = parentActivity!!.getColorWrapper(parentActivity!!, com.adapter.oishi.R.color.red)
        val fcs3 = ForegroundColorSpan(color3)
        start2 = sp.length

        val rs = RelativeSizeSpan(1.5f)
        var start3 = sp.length

        val bsp = StyleSpan(Typeface.BOLD)
        val mStartIndex: Int = sp.length;
        sp.append(remainPoint.toString().numberFormat())
        sp.setSpan(bsp, mStartIndex, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        sp.setSpan(rs, start3, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        sp.setSpan(fcs3, start2, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val color4: Int = parentActivity!!.getColorWrapper(parentActivity!!, com.adapter.oishi.R.color.color_black)
        val fcs4 = ForegroundColorSpan(color4)
        start2 = sp.length
        sp.append(spRemain[1])
        sp.setSpan(fcs4, start2, sp.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tvRemainPoint).text = sp
    }

    override fun bindAuctionSummary(auctionSummary: AuctionSummary.AuctionSummaryModel) {}

    override fun bindNotHaveAuctionSummary(auctionSummary: AuctionSummary.AuctionSummaryModel) {}

    override fun responseApiCheckAuctionFinish(jResult: AuctionModel?) {}

    /**
     * Called by the presenter; this replaces the model used for the point sum, while auctionId and
     * itemId stay as setRequestAuction left them.
     */
    override fun setRequestBiddingAuctionModel(requestBiddingAuctionModel: RequestBiddingAuctionModel) {
        this.requestBiddingAuctionModel = requestBiddingAuctionModel
    }

    /**
     * Each countdown tick is only logged.
     */
    override fun countDown(countdownTimer: String) {
        BaseOnActivity.getInstance().Log("onTick->${countdownTimer}")
    }

    override fun showDialogConfirmAuction(requestBiddingAuctionModel: RequestBiddingAuctionModel) {}

    /**
     * Dismisses first and then calls the listener, which must be set or this throws.
     */
    override fun timeoutAuction(auctionModel: AuctionModel?) {
        dismissAllowingStateLoss()
        listener!!.onTimeout()
    }

    override fun errorInvalidItemId() {

    }

    /**
     * Hides the bid controls and the remaining-point text so that only the error is visible.
     */
    override fun errorInsufficientPoints() {
        val pointErrorMsg = this.getString(com.adapter.oishi.R.string.auction_response_error_item_insufficient_point_auction)

        requireView().findViewById<TextView>(R.id.tvErrorInsufficientPoints).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvErrorInsufficientPoints).text = pointErrorMsg

        requireView().findViewById<LinearLayout>(R.id.llContainerBid).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRemainPoint).visibility = View.GONE
    }

    override fun errorValidStart() {
        Toast.makeText(parentActivity, "ยังไม่เริ่มการประมูล", Toast.LENGTH_SHORT).show()
        this.dismissAllowingStateLoss()
    }

    /**
     * bindItemAuction is empty in this class, so only the status change and the visibility changes
     * take effect.
     */
    override fun errorActivateStart() {
        this.auctionModel!!.status = AuctionModel.StatusAuction.STATUS_WAITING
        this.bindItemAuction(auctionModel)

        requireView().findViewById<TextView>(R.id.tvErrorInsufficientPoints).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llContainerBid).visibility = View.VISIBLE
    }

    /**
     * Shows the message and puts the bid controls back, hiding the insufficient-points text.
     */
    override fun errorCustomText(msg: String) {
        requireView().findViewById<TextView>(R.id.tvError).text = msg
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.tvErrorInsufficientPoints).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llContainerBid).visibility = View.VISIBLE
    }

    /**
     * Set only by setRequestAuction, and sent as auctionid and itemid in callApiConfirm.
     */
    private var auctionId = ""
    private var itemId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NORMAL with the dialog theme; the theme sets how the dialog window looks.
        setStyle(STYLE_NORMAL, com.adapter.oishi.R.style.dialog_theme);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dlg_retry_auction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before bindView, because the presenter and the color lookups dereference
        // parentActivity with !!.
        parentActivity = activity as BaseOnActivity

        bindView()
    }

    override fun onStart() {
        super.onStart()

        val handler = Handler()
        // Button, close and back handlers are attached only after one second and only when a
        // listener is set. Until then taps and back presses do nothing. onShowComplete fires on
        // every start, unless the dialog has closed within that second.
        handler.postDelayed({
            // Skipped when the view is gone, because bindEvent reads views through requireView.
            if (view != null) listener?.let {
                it.onShowComplete()
                bindEvent()
            }
        }, 1000)
    }
}
