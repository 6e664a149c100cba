/*
 * Shows a confirmation dialog for an auction bid and sends the bid to the server when the user
 * confirms. The caller must pass the request through setRequestAuction before the view is created,
 * because bindView reads it with !! and copies its fields into the fragment's own fields. bindView
 * shows the bid and the total (latest bid plus this bid) as styled text. The confirm button calls
 * callApiConfirm, which posts the auction id, the item id and the total. The raw response is then
 * mapped from its result and detail codes onto ConfirmActionListener callbacks, and on success the
 * bid is taken off the profile points cached in Hawk.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.SinglerClick
import adapter.com.extention.setColorDisable
import adapter.com.extention.setColorEnable

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.adapter.oishi.R
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.bindAllProfileEvent
import com.adapter.oishi.Extension.numberFormat
import com.adapter.oishi.Model.AuctionModel
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.LatestBiddingModel
import com.adapter.oishi.Model.RequestApi.RequestBiddingAuctionModel
import com.orhanobut.hawk.Hawk

import kotlinx.android.synthetic.main.fragment_dlg_confirm_auction.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Dialog fragment that owns one bid request; it keeps private copies of the request's fields while
 * it is open.
 */
class dlgConfirmAuctionFragment: BaseDialogFragment() {
    /**
     * Callbacks for the host. The close paths call them only after a null check, but the other
     * paths use !!, so a listener must be set before the user can press anything.
     */
    interface ConfirmActionListener {
        fun onAuctionSuccess()
        fun onShowDialogRetryAuction(requestBiddingAuctionModel : RequestBiddingAuctionModel, biddingModel: LatestBiddingModel)
        fun onErrorCustomText(errorText: String)
        fun onErrorInsufficientPoint()
        fun onClose()
        fun onTimeout()
        fun onErrorAuctionId()
        fun onErrorInvalidItemId()
    }
    /**
     * Stays null until setRequestAuction is called; bindView and updateRequest dereference it with
     * !!.
     */
    private var requestBiddingAuctionModel : RequestBiddingAuctionModel? = null
    private var auctionModel : AuctionModel? = null
    /**
     * Holds latestPointAuction + pointAuction and is sent as "point". For example, a latest bid of
     * 500 and a bid of 100 give 600.
     */
    private var totalPoint = 0
    /**
     * The bid on its own. On success this amount, not the total, is taken off the cached profile
     * points.
     */
    private var pointAuction = 0
    private var idItem = ""
    private var latestPointAuction = 0
    private var idAuction = ""
    private var listener: dlgConfirmAuctionFragment.ConfirmActionListener?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, for the style to apply to it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_theme);
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dlg_confirm_auction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindView fills the id and point fields that the confirm handler set up in bindEvent
        // later sends.
        bindView()
        bindEvent()
    }

    private fun bindEvent() {
        // Each of these views forwards to the listener and then dismisses.
        // dismissAllowingStateLoss lets the dismiss happen even after the host's state has been
        // saved.
        INSUFFICIENT_POINTS.setOnClickListener {
            listener!!.onErrorInsufficientPoint()
            dismissAllowingStateLoss()
        }

        AUCTIONFINISH.setOnClickListener {
            listener!!.onTimeout()
            dismissAllowingStateLoss()
        }
        // Unlike the other code views, this one dismisses without calling any listener method.
        BID_POINT_FAILED.setOnClickListener {
            dismissAllowingStateLoss()
        }
        invlid_auctionid.setOnClickListener {
            listener!!.onErrorAuctionId()
            dismissAllowingStateLoss()
        }
        // Shows the progress view and disables the button before the request starts. Every path of
        // the response listener except the empty overrides re-enables the button.
        ivConfirmAuction.SinglerClick {
            pWaitingConfirm?.visibility = View.VISIBLE
            ivConfirmAuction.setColorDisable()
            callApiConfirm()
        }

        ivClose.setOnClickListener {
            // The three close paths (close icon, back container and back key) all report onClose
            // and dismiss.
            if (listener!=null) listener!!.onClose()
            dismissAllowingStateLoss()
        }
        llContainerBack.SinglerClick {
            if (listener!=null) listener!!.onClose()
            dismissAllowingStateLoss()
        }
        // Returns true for the back key so the dialog does not handle it a second time; false lets
        // other keys through.
        dialog!!.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (listener!=null) listener!!.onClose()
                dismissAllowingStateLoss()
                return@setOnKeyListener true
            } else return@setOnKeyListener false
        }
    }

    private fun bindView() {
        val base = activity as BaseOnActivity
        // Snapshots the request into fields. These snapshots are what callApiConfirm sends and
        // what updateRequest writes back.
        totalPoint = requestBiddingAuctionModel!!.latestPointAuction+requestBiddingAuctionModel!!.pointAuction
        pointAuction = requestBiddingAuctionModel!!.pointAuction
        latestPointAuction = requestBiddingAuctionModel!!.latestPointAuction
        idItem = requestBiddingAuctionModel!!.idItem
        idAuction = requestBiddingAuctionModel!!.idAuction
        val text = getString(R.string.text_oishi_point)
        // All three spans start at length 0 and end after the bid number and its trailing space.
        // They make the number bold, twice as large and green.
        val builder1 = SpannableStringBuilder()
        val pointsColor = base. getColorWrapper(base, R.color.green_dark)
        val pointsColorSpan = ForegroundColorSpan(pointsColor)
        val pointsColorStart = builder1.length
        val sizeSecond = RelativeSizeSpan(2f)
        val sizeSecondStart = builder1.length
        val boldSpan2 = StyleSpan(Typeface.BOLD)
        val boldStart2 = builder1.length
        builder1.append(pointAuction.toString().numberFormat()+" ")
        // SPAN_INCLUSIVE_EXCLUSIVE has an exclusive end, so the label appended afterwards does not
        // take on the bold, size or colour of the number.
        builder1.setSpan(
            boldSpan2,
            boldStart2,
            builder1.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder1.setSpan(
            sizeSecond,
            sizeSecondStart,
            builder1.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder1.setSpan(
            pointsColorSpan,
            pointsColorStart,
            builder1.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // Colours the appended label black, keeping the number and the label styled apart.
        val labelColor = base. getColorWrapper(base, R.color.color_black)
        val labelColorSpan = ForegroundColorSpan(labelColor)
        val labelColorStart = builder1.length
        builder1.append(text)
        builder1.setSpan(
            labelColorSpan,
            labelColorStart,
            builder1.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvConfirmAddOnPoint.text = builder1

        // Same layout for the total: the number is bold, 1.5 times the size and red, and the label
        // after it is bold and black.
        val builder = SpannableStringBuilder()
        val color = base. getColorWrapper(base, R.color.red)
        val colorSpan = ForegroundColorSpan(color)
        val colorStart = builder.length
        val sizeFirst = RelativeSizeSpan(1.5f)
        val sizeFirstStart = builder.length
        val boldSpan = StyleSpan(Typeface.BOLD)
        val boldStart = builder.length
        builder.append(totalPoint.toString().numberFormat()+" ")
        builder.setSpan(
            boldSpan,
            boldStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            sizeFirst,
            sizeFirstStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            colorSpan,
            colorStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        val color3 = base. getColorWrapper(base, R.color.color_black)
        val color3Span = ForegroundColorSpan(color3)
        val color3Start = builder.length
        val boldText = StyleSpan(Typeface.BOLD)
        val boldTextStart = builder.length
        builder.append(text)
        builder.setSpan(
            boldText,
            boldTextStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            color3Span,
            color3Start,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvTotalPointAuction.text = builder

        // The title line is only its string resource, set in bold.
        val builderTitle = SpannableStringBuilder()
        val textAuctionPoint = getString(R.string.auction_bidding_confirm_txt_result_point_auction)
        val boldSpanTitle = StyleSpan(Typeface.BOLD)
        val boldStartTitle = builderTitle.length
        builderTitle.append(textAuctionPoint)
        builderTitle.setSpan(boldSpanTitle, boldStartTitle, builderTitle.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvTxtTotalAuction.text = builderTitle

        BaseOnActivity.getInstance().Log("requestBiddingAuctionModel = "+requestBiddingAuctionModel!!.toString())
    }

    /**
     * Must be called before the user acts, since most handlers call the listener with !!.
     */
    fun setConfirmListener(confirmActionListener: dlgConfirmAuctionFragment.ConfirmActionListener) {
        listener = confirmActionListener
    }
   /**
    * Must be called before the dialog's view is created, or bindView throws on the null request.
    */
   fun setRequestAuction(requestBiddingAuctionModel : RequestBiddingAuctionModel) {
       BaseOnActivity.getInstance().Log("call-->setRequestAuction")
       this.requestBiddingAuctionModel = requestBiddingAuctionModel
   }
    /**
     * Writes the snapshot fields back into the same request object and returns it. Any holder of
     * that object sees the change.
     */
    private fun updateRequest(): RequestBiddingAuctionModel {
        requestBiddingAuctionModel!!.latestPointAuction = latestPointAuction
        requestBiddingAuctionModel!!.pointAuction = pointAuction
        requestBiddingAuctionModel!!.idItem = idItem
        requestBiddingAuctionModel!!.idAuction = idAuction
        return requestBiddingAuctionModel!!
    }

    /**
     * Adds the auction id, the item id and the total points to the base request JSON built by the
     * activity, then posts it raw to URL_AUCTION_PLACE.
     */
    private fun callApiConfirm() {
        val base = activity as BaseOnActivity
        val requestJson = base.getRequestJson()
        requestJson.put("auctionid", idAuction)
        requestJson.put("itemid", idItem)
        requestJson.put("point", totalPoint)
        BaseOnActivity.getInstance().Log("requestBiddingAuctionModel = " +requestBiddingAuctionModel)
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_AUCTION_PLACE
        params.jRequest = requestJson
        // Of the success callbacks, only the raw-string onSuccess reads the result; onUpdateView,
        // onInvalidToken and the JSONObject onSuccess do nothing here.
        ApiManager(base, object : ApiManager.ApiManagerListener {
            override fun onSuccess(rawresponse: String) {
                pWaitingConfirm?.visibility = View.GONE

                val jObj = JSONObject(rawresponse)
                // With org.json, getString throws JSONException when the key is absent.
                if (jObj.getString("result") == "complete") {
                    // Deduct the bid from the cached profile points
                    val info = Hawk.get<GetInfoModel>("GetInfoModel")
                    // Parses the cached point string as an Int, so a non-numeric value throws
                    // NumberFormatException. For example, "1000" with a bid of 100 is stored back
                    // as "900".
                    val currentPoint = info.point.toInt() - pointAuction
                    info.point = currentPoint.toString()
                    Hawk.put("GetInfoModel", info)
                    // Subscribers to this event can re-read the updated profile from Hawk.
                    EventBus.getDefault().post(bindAllProfileEvent())
                    listener!!.onAuctionSuccess()
                    dismissAllowingStateLoss()
                } else if (jObj.getString("result")== "error"){
                    // Only the first matching detail runs. VALIDSTART and ACTIVATESTART only log,
                    // and a detail that matches no branch calls no listener method, but the dialog
                    // is still dismissed below.
                    when {
                        jObj.getString("detail") == "VALIDSTART" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                        }
                        jObj.getString("detail") == "ACTIVATESTART" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                        }
                        jObj.getString("detail") == "AUCTIONFINISH" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                            listener!!.onTimeout()
                        }
                        jObj.getString("detail") == "LOST_CHALLENGE" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                            // If the response has no "mobile" it defaults to "xxx", and if it has
                            // no "currentpoint" that defaults to "0". The refreshed request and
                            // this latest bid go to the retry callback; BID_POINT_FAILED below
                            // does the same.
                            val mobile = if (jObj.has("mobile")) jObj.getString("mobile")else{"xxx"}
                            val biddingPoint = if (jObj.has("currentpoint")) jObj.getString("currentpoint") else{"0"}
                            val biddingModel = LatestBiddingModel(mobile,biddingPoint)
                            requestBiddingAuctionModel = updateRequest()
                            listener!!.onShowDialogRetryAuction(requestBiddingAuctionModel!!, biddingModel)
                        }
                        jObj.getString("detail") == "INSUFFICIENT_POINTS" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                            listener!!.onErrorInsufficientPoint()
                        }
                        jObj.getString("detail") == "BID_POINT_FAILED" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                            val mobile = if (jObj.has("mobile")) jObj.getString("mobile")else{"xxx"}
                            val biddingPoint = if (jObj.has("currentpoint")) jObj.getString("currentpoint") else{"0"}
                            val biddingModel = LatestBiddingModel(mobile,biddingPoint)
                            requestBiddingAuctionModel = updateRequest()
                            listener!!.onShowDialogRetryAuction(requestBiddingAuctionModel!!, biddingModel)
                        }
                        jObj.getString("detail") == "BID_POINT_ERROR" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                            // Shows a fixed string resource instead of the server's detail text.
                            val message = base.getString(R.string.auction_error_text_)
                            listener!!.onErrorCustomText(message)
                        }
                        jObj.getString("detail") == "invlid_auctionid" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                            listener!!.onErrorAuctionId()
                        }
                        jObj.getString("detail") == "invalid_itemid" -> {
                            BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                            listener!!.onErrorInvalidItemId()
                        }
                    }
                    // Each "error" result dismisses the dialog after its branch has run.
                    dismissAllowingStateLoss()
                } else {
                    // Any other result passes the server's detail text to onErrorCustomText but
                    // leaves the dialog open, with the button re-enabled below.
                    BaseOnActivity.getInstance().Log("dlgRetryAction-->"+jObj.getString("detail"))
                    listener!!.onErrorCustomText(jObj.getString("detail"))
                }
                // A dialog closed before the answer has no view left.
                ivConfirmAuction?.setColorEnable()


            }

            override fun onUpdateView(jResponse: JSONObject) {}

            override fun onInvalidToken() {}

            override fun onSuccess(jResponse: JSONObject) {}
            // A failure or a lost connection only hides the progress view and re-enables the
            // button. No listener method is called and the dialog stays open, so the user can
            // confirm again.
            override fun onFail(jResponse: JSONObject) {
                pWaitingConfirm?.visibility = View.GONE
                ivConfirmAuction?.setColorEnable()
            }

            override fun onDisconnect() {
                pWaitingConfirm?.visibility = View.GONE
                ivConfirmAuction?.setColorEnable()
            }

        }).doPostDataRaw(params)
    }
}
