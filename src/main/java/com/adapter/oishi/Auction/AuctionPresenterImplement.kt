/*
 * Drives an auction screen: it holds the current auction, the user's point balance, their own bid
 * and the latest bid. From these it works out how many points the next bid adds and which of join,
 * plus and minus are enabled. It also calls the join, summary, finish-check, winner-save and
 * server-time endpoints, writing their results back into the stored auction and the view. Server
 * time and the auction's finish time feed a one-second CountDownTimer. When that timer ends, a
 * two-second Handler delay re-reads the auction from the realtime database, which refetches server
 * time and either restarts the countdown or ends the auction. onGetAuction and onSetMyPoint must
 * run before the bid calculation, and destroyTimer stops both the timer and the pending delay.
 */
package com.adapter.oishi.Auction

import adapter.com.extention.isExtraTime
import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Extension.countdownAuction
import com.adapter.oishi.Helper.AuctionRealTimeHelper
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.AuctionLatesBidding
import com.adapter.oishi.Model.AuctionModel
import com.adapter.oishi.Model.AuctionSummary
import com.adapter.oishi.Model.LatestBiddingModel
import com.adapter.oishi.Model.RequestApi.MyBiddingAuction
import com.adapter.oishi.Model.RequestApi.RequestBiddingAuctionModel
import com.google.firebase.database.DataSnapshot
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

/**
 * Every result reaches the screen through auctionView; context is later cast to Activity for the
 * delayed realtime re-read, so it is expected to be one.
 */
class AuctionPresenterImplement(val context: Context, val auctionView: IAuction.AuctionView) : IAuction.AuctionPresenter {

    /**
     * At most one timer is held: countdown cancels the previous one before starting another, and
     * cancelCountDownTimer nulls it so repeated cancels do nothing.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Balance from onSetMyPoint; while it is zero or below, the bid calculation disables every
     * button and reports insufficient points.
     */
    private var myPoint: Int = 0
    /**
     * Latest bid from onGetLatestBidding; while null, the bid calculation treats the latest point
     * as 0.
     */
    private var latestBiddingModel: LatestBiddingModel? = null
    /**
     * Set by onGetAuction; most methods assert it non-null, and the join, finish-check and
     * realtime callbacks write status and bidding data back into this same object.
     */
    private var auctionModel: AuctionModel? = null
    /**
     * The user's standing bid; its pointAuction counts toward what they can bid, so only the
     * amount above it must come from myPoint.
     */
    private var myBiddingAuction: MyBiddingAuction? = null
    /**
     * Points the next bid adds on top of the user's own bid; stepped by plus and minus, rebuilt
     * from the latest bid when it falls behind, and cleared by onResetMinimumAuction.
     */
    private var minimumBidding: Int = 0
    /**
     * Created on the first calculation and then mutated in place, so the view and the join dialog
     * keep receiving the same instance.
     */
    private var requestBiddingAuctionModel: RequestBiddingAuctionModel? = null
    /**
     * Empty until the join call succeeds and stores the id the server returns.
     */
    private var auctionId: String = ""
    /**
     * Set when the timer has run out and the realtime re-read is forced; here it only changes what
     * is logged.
     */
    private var isTimeout = false
    // Handler() with no argument uses the Looper of the calling thread (the screen's, on create).
    private val handler = Handler()

    /**
     * Stores the auction that every other method reads, then shows it.
     */
    override fun onGetAuction(auctionModel: AuctionModel?) {
        this.auctionModel = auctionModel
        this.auctionView.bindItemAuction(auctionModel)
    }

    override fun onCountdownTimer(auctionModel: AuctionModel) {

    }

    /**
     * Steps the bid up by one item point; requires onGetAuction to have stored an auction.
     */
    override fun onClickAddBidding(countPrivileged: Int) {
        onCalMinimumPointAuction(this.auctionModel?.itemPoint!!.toInt())
    }

    /**
     * Passes the negated item point, so the same calculation steps the bid down by one increment.
     */
    override fun onClickMinusBidding(countPrivileged: Int) {
        onCalMinimumPointAuction(-this.auctionModel?.itemPoint!!.toInt())
    }

    override fun onClickJoinAuction() {
        // Requires a prior onCalMinimumPointAuction, which is what creates the request model.
        this.auctionView.showDialogConfirmAuction(this.requestBiddingAuctionModel!!)
    }

    override fun onClickRuleAuction() {
        this.auctionView.showRuleAuction(auctionModel)
    }

    /**
     * The bid is stored on every update but shown only while the stored auction is in progress;
     * needs onGetAuction first.
     */
    override fun onGetLatestBidding(latestBiddingModel: LatestBiddingModel) {
        this.latestBiddingModel = latestBiddingModel
        if (this.auctionModel!!.status == AuctionModel.StatusAuction.STATUS_ON_PROGRESS) {
            this.auctionView.bindLatestBidding(latestBiddingModel)
        }
    }

    override fun onClickCloseAuction() {
        this.auctionView.closeAuction()
    }

    override fun onSetMyBidding(myBiddingAuction: MyBiddingAuction) {
        this.myBiddingAuction = myBiddingAuction
        this.auctionView.bindMyBidding(myBiddingAuction)
    }

    /**
     * Recomputes the bid the user may place and the enabled state of the buttons, then syncs the
     * request model; itemPoint is the step to apply. Example: myPoint 500, own bid 100, latest
     * 200, step 50. The total 600 covers 250, so minimumBidding starts at (200-100)+50 = 150 and
     * remain is 350. Join is on since 250 > 200, plus is on since 350 >= 50, and minus is off
     * since (150-50)+100 = 200 is not above 200.
     */
    override fun onCalMinimumPointAuction(itemPoint: Int) {
        if (this.myPoint <= 0) {
            this.auctionView.canClickJoinAuction(isCanClick = false)
            this.auctionView.canClickMinus(isCanClick = false)
            this.auctionView.canClickPlus(isCanClick = false)
            this.auctionView.errorInsufficientPoints()
        } else {

            // Without a stored auction nothing is computed and the request model is left as it
            // was.
            if (this.auctionModel == null) {
                return
            }

            val myBiddingPoint = if (this.myBiddingAuction != null) this.myBiddingAuction?.pointAuction else 0
            val latestBiddingPoint = if (this.latestBiddingModel != null) this.latestBiddingModel?.point!!.toInt() else 0

            // calculate for allow to can click auction
            val validTotalPoint = (this.myPoint + myBiddingPoint!!)
            // Branch taken when the balance plus own bid cannot reach one step above the latest
            // bid. Example: myPoint 30, own bid 100, latest 200, step 50 gives 130 < 250.
            // remainPoint is then 130 % 50 = 30, the minimum shown is 30 - 30 = 0, and every
            // button is disabled.
            if (validTotalPoint < latestBiddingPoint + this.auctionModel!!.itemPoint.toInt()) {
                val remainPoint = validTotalPoint % this.auctionModel!!.itemPoint.toInt()
                val minimumBidPoint = this.myPoint - remainPoint
                this.auctionView.bindMinimumBidding(minimumBidPoint)
                this.auctionView.canClickJoinAuction(isCanClick = false)
                this.auctionView.canClickPlus(isCanClick = false)
                this.auctionView.canClickMinus(isCanClick = false)
                this.auctionView.remainPoint(remainPoint)
                this.auctionView.errorInsufficientPoints()

            } else {

                // Zero means nothing has been stepped yet, so the value starts at the gap to the
                // latest bid plus one step.
                if (this.minimumBidding <= 0) {
                    this.minimumBidding = (latestBiddingPoint - myBiddingPoint) + itemPoint
                } else {
                    // If a newer latest bid has overtaken the user's current total, the stepped
                    // value is rebuilt from that bid; otherwise the step is added. Example:
                    // minimumBidding 150, own bid 100 and a latest bid rising to 300 give 300 >
                    // 250, so it becomes (300-100)+50 = 250.
                    if (latestBiddingPoint > (this.minimumBidding + myBiddingPoint)) {
                        this.minimumBidding = (latestBiddingPoint - myBiddingPoint) + itemPoint
                    } else {
                        this.minimumBidding += itemPoint
                    }
                }

                // Taken before the clamp below, so a negative minimumBidding shows up here as
                // extra remaining points.
                var remainPoint = this.myPoint - this.minimumBidding
                // Stepping down can push the value below zero; it is floored at 0 for display and
                // for the request.
                if (this.minimumBidding <= 0) {
                    this.minimumBidding = 0
                }

                this.auctionView.bindMinimumBidding(this.minimumBidding)
                val sum = this.minimumBidding + myBiddingPoint
                // Join is allowed only if the user's total bid would be strictly above the latest
                // bid.
                this.auctionView.canClickJoinAuction(isCanClick = (sum > latestBiddingPoint))

                // Plus stays enabled only while the points left after this bid cover another full
                // step.
                val isCanClickPlus = (remainPoint) >= this.auctionModel!!.itemPoint.toInt()
                this.auctionView.canClickPlus(isCanClick = isCanClickPlus)

                // Minus is allowed only if a bid one step lower would still be above the latest
                // bid.
                val sumMinus = (this.minimumBidding - this.auctionModel!!.itemPoint.toInt()) + myBiddingPoint
                this.auctionView.canClickMinus(isCanClick = sumMinus > latestBiddingPoint)

                // The clamp applies only to the displayed remainder; the plus check above used the
                // raw value.
                if (remainPoint <= 0) {
                    remainPoint = 0
                }
                this.auctionView.remainPoint(remainPoint)
            }

            // create the request model once, afterwards keep it updated
            if (this.requestBiddingAuctionModel == null) {
                // Also reached from the insufficient branch, which then carries whatever
                // minimumBidding was last computed.
                this.requestBiddingAuctionModel = RequestBiddingAuctionModel(
                        this.auctionId
                        , this.minimumBidding
                        , myBiddingPoint
                        , this.auctionModel!!.itemId
                )
            } else {
                this.updateRequestBiddingAuctionModel(
                        this.auctionId
                        , this.minimumBidding
                        , myBiddingPoint
                        , this.auctionModel!!.itemId)
            }
            this.auctionView.setRequestBiddingAuctionModel(this.requestBiddingAuctionModel!!)
        }
    }

    /**
     * Overwrites the fields of the existing request; requires it to have been created by
     * onCalMinimumPointAuction.
     */
    private fun updateRequestBiddingAuctionModel(idAuction: String, pointAuction: Int, latestPointAuction: Int, idItem: String) {
        this.requestBiddingAuctionModel!!.idAuction = idAuction
        this.requestBiddingAuctionModel!!.idItem = idItem
        this.requestBiddingAuctionModel!!.latestPointAuction = latestPointAuction
        this.requestBiddingAuctionModel!!.pointAuction = pointAuction
    }

    /**
     * Only stores the balance; the buttons do not change until the next bid calculation.
     */
    override fun onSetMyPoint(point: Int) {
        this.myPoint = point
    }

    override fun onGetRequestBiddingAuction(requestBiddingAuctionModel: RequestBiddingAuctionModel) {

    }

    /**
     * Joins the auction for model's item. On a complete result it stores the auction id, starts
     * the countdown from the server's now to model's finish time, records the returned point as
     * the user's own bid and recalculates with one step.
     */
    override fun onCallApiAuctionJoin(activity: Activity, model: AuctionModel?) {
        this.auctionView.showWaiting()
        val params = ApiManager.ApiMangerParams()
        val requestAuction = BaseOnActivity.getInstance().getRequestJson()
        requestAuction.put("itemid", model!!.itemId)
        params.url = ApiHelper.URL_AUCTION_JOIN
        params.jRequest = requestAuction
        params.isShowDialog = false
        ApiManager(activity, object : ApiManager.ApiManagerListener {

            override fun onSuccess(jResponse: JSONObject?) {

            }

            // The response is handled from the raw string; the JSON-object callback above does
            // nothing.
            override fun onSuccess(response: String?) {

                // Parsing happens inside the try, so a body that is not JSON still reaches
                // hideWaiting.
                try {
                    val jResponse = JSONObject(response)
                    BaseOnActivity.getInstance().Log(response!!)
                    // onSetMyBidding must come before the recalculation, which reads the
                    // myBiddingAuction it just stored; countdown reads the stored auction's
                    // status.
                    if (jResponse.getString("result") == "complete") {
                        auctionId = jResponse.getString("auctionid")
                        val point = jResponse.getString("point")
                        val now = jResponse.getString("now")
                        countdown(calCountdown(now, model.auctionLatesBidding.auctionfinish))
                        // bind my bidding
                        onSetMyBidding(MyBiddingAuction(auctionId, point.toInt()))
                        onCalMinimumPointAuction(model.itemPoint.toInt())
                    } else if (jResponse.getString("result") == "error") {
                        if (jResponse.getString("detail") == "VALIDSTART") {
                            auctionView.errorValidStart()
                        } else if (jResponse.getString("detail") == "ACTIVATESTART") {
                            auctionView.errorActivateStart()
                        } else if (jResponse.getString("detail") == "invalid_itemid") {
                            auctionView.errorInvalidItemId()
                        } else if (jResponse.getString("detail") == "AUCTIONFINISH") {
                            // An ended auction is marked on the stored model and reported to the
                            // view, and the realtime helper's destroy is called.
                            auctionModel!!.status = AuctionModel.StatusAuction.STATUS_AUCTION_END
                            auctionView.timeoutAuction(auctionModel)
                            auctionView.hideWaiting()
                            AuctionRealTimeHelper.getInstance().destroy()
                        }
                    } else {
                        // Any result other than complete or error shows the server's detail text
                        // as it arrived.
                        auctionView.errorCustomText(jResponse.getString("detail"))
                    }
                } catch (e: Exception) {
                    BaseOnActivity.getInstance().Log("onCallApiAuctionJoin-->onSuccess = $e")
                }
                // Runs after every path of this callback, including a caught exception or a body
                // that is not JSON.
                auctionView.hideWaiting()
            }

            override fun onInvalidToken() {
            }

            override fun onFail(jResponse: JSONObject?) {
                auctionView.hideWaiting()
            }

            override fun onUpdateView(jResponse: JSONObject?) {
            }

            override fun onDisconnect() {
            }
        }).doPostDataRaw(params)

    }

    /**
     * Fetches the auction summary; the JSON-object callback chooses which view to show, while the
     * waiting state is hidden only by the other callbacks.
     */
    override fun onCallApiAuctionSummary(activity: Activity, auctionModel: AuctionModel?) {
        this.auctionView.showWaiting()
        val json = (activity as BaseOnActivity).getRequestJson()
        json.put("itemid", auctionModel?.itemId)

        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_AUCTION_SUMMARY
        params.isShowDialog = false
        params.jRequest = json
        ApiManager(activity, object : ApiManager.ApiManagerListener {

            override fun onSuccess(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("8-->onCallApiAuctionSummary onSuccess")
                try {
                    val summary = Gson().fromJson(jResponse.toString(), AuctionSummary.AuctionSummaryModel::class.java)
                    // A missing and an empty first-place list both lead to the no-summary view;
                    // only a non-empty list shows the summary.
                    if (summary.firstplace == null) {
                        BaseOnActivity.getInstance().Log("9-->onCallApiAuctionSummary-->bindNotHaveAuctionSummary")
                        auctionView.bindNotHaveAuctionSummary(summary)
                    } else {
                        if (summary.firstplace.size > 0) {
                            BaseOnActivity.getInstance().Log("11-->onCallApiAuctionSummary-->bindAuctionSummary")
                            auctionView.bindAuctionSummary(summary)
                        } else {
                            BaseOnActivity.getInstance().Log("10-->onCallApiAuctionSummary-->bindNotHaveAuctionSummary")
                            auctionView.bindNotHaveAuctionSummary(summary)
                        }
                    }

                } catch (e: Exception) {
                    BaseOnActivity.getInstance().Log(e.toString())
                }
            }

            override fun onSuccess(response: String?) {
                BaseOnActivity.getInstance().Log("onCallApiAuctionSummary-->onSuccess = hideWaiting")
                auctionView.hideWaiting()
            }

            override fun onInvalidToken() {
                auctionView.hideWaiting()
            }

            override fun onFail(jResponse: JSONObject?) {
                auctionView.hideWaiting()
            }

            override fun onUpdateView(jResponse: JSONObject?) {
                auctionView.hideWaiting()
            }

            override fun onDisconnect() {
            }
        }).doPostDataRaw(params)
    }

    /**
     * Asks the server whether the auction for model's item is still running; model supplies only
     * the item id, and results are written into the stored auctionModel.
     */
    override fun onCallApiCheckAuctionFinish(activity: Activity, model: AuctionModel?) {
        this.auctionView.showWaiting()
        val params = ApiManager.ApiMangerParams()
        val requestAuction = BaseOnActivity.getInstance().getRequestJson()
        requestAuction.put("itemid", model!!.itemId)
        params.url = ApiHelper.URL_CHECK_AUCTION_FINISH
        params.jRequest = requestAuction
        params.isShowDialog = false
        ApiManager(activity, object : ApiManager.ApiManagerListener {

            override fun onSuccess(jResponse: JSONObject?) {

            }

            override fun onSuccess(response: String?) {

                val jResponse = JSONObject(response)
                BaseOnActivity.getInstance().Log(response!!)

                if (jResponse.getString("result") == "complete") {
                    // Still running: only the fields present in the response overwrite the stored
                    // latest bidding, then server time is fetched so the countdown restarts from
                    // the current finish time.
                    if (jResponse.getString("detail") == "ONPROGRESS") {

                        if (jResponse.has("auctionfinish")) {
                            auctionModel!!.auctionLatesBidding.auctionfinish = jResponse.getString("auctionfinish")
                        }

                        if (jResponse.has("mobile")) {
                            auctionModel!!.auctionLatesBidding.mobile = jResponse.getString("mobile")
                        }

                        if (jResponse.has("point")) {
                            auctionModel!!.auctionLatesBidding.point = jResponse.getInt("point")
                        }

                        if (jResponse.has("profileid")) {
                            auctionModel!!.auctionLatesBidding.profileid = jResponse.getString("profileid")
                        }
                        onCallApiGetServerTime(activity)
                    } else {
                        // A complete result with any other detail counts as ended;
                        // isForceUpdateStatus is set together with the status before the view is
                        // told.
                        auctionModel!!.isForceUpdateStatus = true
                        auctionModel!!.status = AuctionModel.StatusAuction.STATUS_AUCTION_END
                        auctionView.responseApiCheckAuctionFinish(auctionModel)
                    }
                } else if (jResponse.getString("result") == "error") {
                    if (jResponse.getString("detail") == "VALIDSTART") {
                        auctionView.errorValidStart()
                    } else if (jResponse.getString("detail") == "ACTIVATESTART") {
                        auctionView.errorActivateStart()
                    } else if (jResponse.getString("detail") == "invalid_itemid") {
                        // Unlike the join call, an invalid item id here also destroys the realtime
                        // helper.
                        auctionView.errorInvalidItemId()
                        AuctionRealTimeHelper.getInstance().destroy()
                    } else if (jResponse.getString("detail") == "AUCTIONFINISH") {
                        auctionModel!!.status = AuctionModel.StatusAuction.STATUS_AUCTION_END
                        auctionView.timeoutAuction(auctionModel)
                        auctionView.hideWaiting()
                        AuctionRealTimeHelper.getInstance().destroy()
                    }
                } else {
                    auctionView.errorCustomText(jResponse.getString("detail"))
                }

                // Reached after every handled result, including the ended branch that already hid
                // the waiting state.
                auctionView.hideWaiting()
            }

            override fun onInvalidToken() {
            }

            override fun onFail(jResponse: JSONObject?) {
                auctionView.hideWaiting()
            }

            override fun onUpdateView(jResponse: JSONObject?) {
            }

            override fun onDisconnect() {
            }
        }).doPostDataRaw(params)
    }

    /**
     * Saves the winner's delivery address; the fields come from the first entry of firstplace, so
     * the summary must have at least one.
     */
    override fun onCallApiAuctionWinnerSave(activity: Activity, auctionModel: AuctionModel?, auctionSummaryModel: AuctionSummary.AuctionSummaryModel) {
        this.auctionView.showWaiting()
        val auctionFirstPlaceModel = auctionSummaryModel.firstplace[0]
        val useraddress = auctionFirstPlaceModel.useraddress

        val json = (activity as BaseOnActivity).getRequestJson()
        json.put("itemid", auctionModel?.itemId)
        json.put("address", useraddress.address)
        json.put("street", useraddress.street)
        json.put("tumbon", useraddress.tumbon)
        json.put("district", useraddress.district)
        json.put("province", useraddress.province)
        json.put("postal", useraddress.postal)
        json.put("country", useraddress.country)

        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_AUCTION_WINNER_SAVE
        params.isShowDialog = false
        params.jRequest = json
        ApiManager(activity, object : ApiManager.ApiManagerListener {

            // Only a complete result hides the waiting state and shows the summary passed in;
            // other outcomes leave hiding to the remaining callbacks.
            override fun onSuccess(jResponse: JSONObject?) {
                try {
                    if (jResponse!!.has("result")) {
                        if (jResponse.getString("result") == "complete") {
                            auctionView.hideWaiting()
                            auctionView.bindAuctionSummary(auctionSummaryModel)
                        } else {
                            if (jResponse.has("detail")) {
                                if (jResponse.getString("detail") == "invalid_itemid") {
                                    auctionView.errorInvalidItemId()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    BaseOnActivity.getInstance().Log(e.toString())
                }
            }

            override fun onSuccess(response: String?) {
                auctionView.hideWaiting()
            }

            override fun onInvalidToken() {
                auctionView.hideWaiting()
            }

            override fun onFail(jResponse: JSONObject?) {
                auctionView.hideWaiting()
            }

            override fun onUpdateView(jResponse: JSONObject?) {
                auctionView.hideWaiting()
            }

            override fun onDisconnect() {
            }
        }).doPostDataRaw(params)
    }

    /**
     * Returns end minus start in milliseconds, both parsed as yyyy-MM-dd HH:mm:ss in the device's
     * default time zone; callers pass the server's now, so the device clock is not involved.
     * Example: 10:00:00 and 10:01:30 on the same day give 90000. An end before the start gives a
     * negative value, which countdown treats as finished, and a string not matching the pattern
     * makes parse throw.
     */
    private fun calCountdown(start: String, end: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val startDate: Date = sdf.parse(start)
        val endDate: Date = sdf.parse(end)
        return (endDate.time - startDate.time)
    }

    /**
     * Fetches the server's current time and restarts the countdown to the stored auction's finish;
     * no request body is set, and it posts through doPostSOAP instead of doPostDataRaw.
     */
    override fun onCallApiGetServerTime(activity: Activity) {
        this.auctionView.showWaiting()
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_SERVER_TIME
        params.isShowDialog = false
        ApiManager(activity, object : ApiManager.ApiManagerListener {

            override fun onSuccess(jResponse: JSONObject?) {

            }

            override fun onSuccess(response: String?) {

                try {
                    val jResponse = JSONObject(response)
                    val now = jResponse.getString("now")
                    BaseOnActivity.getInstance().Log("countdown")
                    val countDownDate = calCountdown(now, auctionModel!!.auctionLatesBidding.auctionfinish)
                    // Sends the server time and the formatted remainder to the view as text.
                    auctionView.now("onCallApiGetServerTime now-->${now}\n${countDownDate.toString().countdownAuction()}")
                    countdown(countDownDate)
                } catch (e: Exception) {
                    BaseOnActivity.getInstance().Log("onCallApiGetServerTime-->ex = $e")
                }
                auctionView.hideWaiting()
            }

            override fun onInvalidToken() {
            }

            override fun onFail(jResponse: JSONObject?) {
                auctionView.hideWaiting()
            }

            override fun onUpdateView(jResponse: JSONObject?) {
            }

            override fun onDisconnect() {
            }
        }).doPostSOAP(params)
    }

    /**
     * Maps the realtime status text; anything other than WAITING or ONPROGRESS, including a
     * missing value that prints as null, counts as ended.
     */
    private fun getStatus(status: String): AuctionModel.StatusAuction {
        when (status) {
            "WAITING" -> return AuctionModel.StatusAuction.STATUS_WAITING
            "ONPROGRESS" -> return AuctionModel.StatusAuction.STATUS_ON_PROGRESS
            else -> {
                return AuctionModel.StatusAuction.STATUS_AUCTION_END
            }
        }
    }

    /**
     * Subscribes through the realtime helper; for the child whose key equals the stored item id,
     * it rebuilds the latest bidding from that child's fields and refetches server time.
     */
    fun onGetAuctionFirebase(activity: Activity) {
        if (isTimeout) {
            BaseOnActivity.getInstance().Log("4. isTimeout-->onGetAuctionFirebase")
        }
        BaseOnActivity.getInstance().Log("onGetAuctionFirebase")
        AuctionRealTimeHelper.getInstance().initial(object : Listener.GetURLFormFirebaseListener {

            override fun onSuccess(dataSnapshot: DataSnapshot?) {
                if (dataSnapshot!!.hasChildren()) {
                    for (itemSnapshot in dataSnapshot.children) {
                        // Every other child is ignored; only the matching item updates the stored
                        // auction.
                        if (itemSnapshot.key.equals(auctionModel!!.itemId)) {
                            auctionModel!!.status = getStatus(itemSnapshot.child("status").value.toString())
                            val auctionLatesBidding: AuctionLatesBidding = AuctionLatesBidding()
                            auctionLatesBidding.auctionid = itemSnapshot.key.toString()
                            auctionLatesBidding.status = itemSnapshot.child("status").value.toString()
                            // Computed before the model's bidding is replaced below, so
                            // auctionModel still carries the previous bidding when it is passed to
                            // isExtraTime.
                            auctionLatesBidding.isExtraTime = auctionLatesBidding.isExtraTime.isExtraTime(auctionModel!!, itemSnapshot.child("auctionfinish").value.toString())
                            auctionLatesBidding.auctionfinish = itemSnapshot.child("auctionfinish").value.toString()
                            auctionLatesBidding.lastupdate = itemSnapshot.child("lastupdate").value.toString()
                            auctionLatesBidding.point = itemSnapshot.child("point").value.toString().toInt()
                            auctionLatesBidding.mobile = itemSnapshot.child("mobile").value.toString()
                            auctionLatesBidding.profileid = itemSnapshot.child("profileid").value.toString()
                            auctionModel!!.auctionLatesBidding = auctionLatesBidding
                            // fetch the server time to restart the countdown
                            BaseOnActivity.getInstance().Log("onCallApiGetServerTime")
                            if (isTimeout) {
                                BaseOnActivity.getInstance().Log("5. get firebase success")
                            }
                            // The new auctionfinish drives the countdown through this call; if it
                            // is not later than server time, countdown ends the auction.
                            onCallApiGetServerTime(activity)
                        }
                    }
                }
            }

            override fun onCodeFail(result: String) {

            }
        })
    }

    /**
     * Clears the stepped bid so the next calculation rebuilds it from the latest bid.
     */
    override fun onResetMinimumAuction() {
        this.minimumBidding = 0
    }

    /**
     * Stops the ticking and drops any pending re-read; meant for when the screen goes away.
     */
    override fun destroyTimer() {
        cancelCountDownTimer()
        // A pending re-read from delay2Second is dropped too, so it cannot outlive the screen.
        handler.removeCallbacksAndMessages(null)
    }

    private fun cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    /**
     * The starting value is shown at once only while in progress, since the first onTick comes
     * later; any earlier timer is cancelled so two never update the view.
     */
    private fun countdown(countdown: Long) {
        if (auctionModel!!.status == AuctionModel.StatusAuction.STATUS_ON_PROGRESS) auctionView.countDown(countdown.toString().countdownAuction())
        cancelCountDownTimer()
        if (countdown > 0) {
            // Ticks every 1000 ms, showing the remaining milliseconds formatted by
            // countdownAuction.
            countDownTimer = object : CountDownTimer(countdown, 1000) {

                // At zero the screen shows 00:00:00 and a re-read is scheduled, which restarts the
                // countdown if the realtime data carries a later finish time.
                override fun onFinish() {
                    BaseOnActivity.getInstance().Log("####### 1.countdown-->onFinish() ##########")
                    auctionView.countDown("00:00:00")
                    cancelCountDownTimer()
                    delay2Second()
                }

                override fun onTick(millisUntilFinished: Long) {
                    auctionView.countDown(millisUntilFinished.toString().countdownAuction())
                }
            }.start()
        } else {
            // Zero or negative time means the auction is already over: the stored auction is
            // marked ended and the view is told directly.
            BaseOnActivity.getInstance().Log("####### 1.countdown-->onFinish() countdown < 0 ##########")
            auctionModel!!.status = AuctionModel.StatusAuction.STATUS_AUCTION_END
            auctionView.timeoutAuction(auctionModel)
            auctionView.hideWaiting()
        }
    }

    /**
     * Waits 2000 ms on the handler's Looper, then sets the timeout flag, re-reads the realtime
     * data with context cast to Activity, and removes any remaining posts of this runnable.
     */
    private fun delay2Second() {

        handler.postDelayed(object : Runnable {
            override fun run() {

                BaseOnActivity.getInstance().Log("2. force get auction from firebase")
                isTimeout = true
                onGetAuctionFirebase(context as Activity)
                BaseOnActivity.getInstance().Log("3. removeCallbacksAndMessages")
                handler.removeCallbacksAndMessages(this)
            }
        }, 2000)
    }
}
