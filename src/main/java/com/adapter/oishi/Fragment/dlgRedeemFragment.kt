/*
 * onCreate reads the page number and model JSON; onViewCreated makes the window full-screen and
 * undimmed, wires the close buttons, and lets bindPage parse the JSON and choose bindRedeem,
 * bindError or bindHistory. These share bindItem for the picture and texts, showMessage for a text
 * shown in place of the button, and showCode for an issued code with its QR image, validity,
 * countdown and link. A tap on redeem goes through callApiRedeem, whose listener ends in showCode
 * or in refused. Two pieces of state span the dialog's life: the single countdown timer, cancelled
 * with the view, and reloadListOnClose, which becomes a RefreshRedeemList post on dismiss.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.SinglerClick
import adapter.com.extention.loadImage
import adapter.com.extention.setQRCode
import adapter.com.extention.setTextDateTime
import adapter.com.extention.setTextDateTimeActivateFlashDeal
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent
import com.adapter.oishi.EventBusModel.RefreshRedeemList
import com.adapter.oishi.EventBusModel.bindAllProfileEvent
import com.adapter.oishi.Extension.numberFormat
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.HistoryQRCodeRedeemModel
import com.adapter.oishi.Model.RedeemModel
import com.adapter.oishi.R
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import digital.adapter.oishi.Activity.R as ActivityR
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.text.SimpleDateFormat

/**
 * Bundle keys written by newInstance and read in onCreate.
 */
private const val ARG_PAGE = "page"
private const val ARG_DATA_MODEL = "dataModel"

/**
 * Full-screen dialog of one reward. dataModel is the JSON of a RedeemModel (PAGE_REDEEM,
 * PAGE_REDEEM_ERROR) or of a HistoryQRCodeRedeemModel (the history pages).
 * - PAGE_REDEEM shows the reward and, for a logged-in user who may redeem it, the redeem button;
 *   otherwise the reason (sold out, limit reached, not enough points) or a login button. Redeeming
 *   posts itemid to URL_REWARD_REDEEM (URL_REWARD_REDEEM_FLASH_DEAL for a flash deal) and shows the
 *   issued code (QR or text, with its validity) or the server's reason for refusing.
 * - PAGE_REDEEM_ERROR says the reward is no longer available.
 * - PAGE_HISTORY_QR / PAGE_HISTORY_CODE_TEXT / PAGE_HISTORY show a code redeemed earlier.
 */
class dlgRedeemFragment : BaseDialogFragment() {
    /**
     * These are instance properties, not constants, so the page argument of newInstance must carry
     * the same numbers, 0 to 4.
     */
    val PAGE_REDEEM = 0
    val PAGE_REDEEM_ERROR = 1
    val PAGE_HISTORY_QR = 2
    val PAGE_HISTORY_CODE_TEXT = 3
    val PAGE_HISTORY = 4

    /**
     * A missing page argument means the redeem page.
     */
    private var page = PAGE_REDEEM
    private var dataModel = ""
    /**
     * At most one timer runs; startCountDown cancels the previous one and onDestroyView the last.
     */
    private var countDownTimer: CountDownTimer? = null
    /** Set when the list on the rewards home no longer matches the server; it reloads on close. */
    private var reloadListOnClose = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            page = it.getInt(ARG_PAGE, PAGE_REDEEM)
            dataModel = it.getString(ARG_DATA_MODEL) ?: ""
        }
    }

    override fun onStart() {
        super.onStart()
        // The full-screen size is applied again once the dialog is shown.
        requireDialog().window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_redeem, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)
        requireDialog().window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        requireDialog().window?.setBackgroundDrawable(resources.getDrawable(R.drawable.background_balck_90))
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)
        // A dim amount of 0 removes the window's default dimming, leaving only the background
        // drawable behind the content.
        requireDialog().window?.setDimAmount(0F)
        bindEvent()
        bindPage()
    }

    override fun onDestroyView() {
        // Cancelled before the view goes, since each tick writes to a TextView of this view and
        // onFinish calls getString.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The flag is reset before posting so a repeated dismiss does not ask the rewards home to
        // reload twice.
        if (reloadListOnClose) {
            reloadListOnClose = false
            EventBus.getDefault().post(RefreshRedeemList())
        }
    }

    private fun bindEvent() {
        // Both close controls dismiss with state loss allowed, so a tap after the state was saved
        // does not throw.
        requireView().findViewById<ImageView>(ActivityR.id.ivClose).setOnClickListener { dismissAllowingStateLoss() }
        requireView().findViewById<TextView>(ActivityR.id.btnRedeemClose).setOnClickListener { dismissAllowingStateLoss() }
    }

    private fun bindPage() {
        when (page) {
            PAGE_REDEEM -> {
                // An unreadable model on the redeem page falls back to the error page without an
                // item.
                val model = parse(RedeemModel::class.java)
                if (model == null) bindError(null) else bindRedeem(model)
            }
            // The error page shows the item only if its JSON reads as a RedeemModel.
            PAGE_REDEEM_ERROR -> bindError(parse(RedeemModel::class.java))
            PAGE_HISTORY_QR, PAGE_HISTORY_CODE_TEXT, PAGE_HISTORY -> {
                val history = parse(HistoryQRCodeRedeemModel::class.java)
                if (history == null) bindError(null) else bindHistory(history)
            }
            else -> bindError(null)
        }
    }

    /**
     * Any Gson exception is logged and turned into null, which bindPage treats as an error page.
     */
    private fun <T> parse(type: Class<T>): T? {
        return try {
            Gson().fromJson(dataModel, type)
        } catch (ex: Exception) {
            BaseOnActivity.getInstance().Log("dlgRedeemFragment parse ex = $ex")
            null
        }
    }

    /*------------------------------------ Pages ----------------------------*/

    private fun bindItem(model: RedeemModel) {
        // Name, description and condition each take English or Thai separately, so one English
        // field can show among Thai ones.
        bindItem(model.itemUrlSmall, model.itemUrl, pick(model.itemName, model.itemNameEng),
            pick(model.itemDesc, model.itemDescEng), pick(model.itemCondition, model.itemConditionEng))
        // The "xxx" placeholder of the string resource becomes the formatted points.
        tv(ActivityR.id.tvRedeemPoint).text =
            getString(R.string.dlg_redeem_text_point).replace("xxx", text(model.itemPoint).numberFormat())
    }

    private fun bindItem(imageLarge: Any?, imageThumb: Any?, name: String, desc: String, condition: String) {
        // The first image is used unless empty, then the second; callers pass itemUrlSmall first
        // and itemUrl second.
        val image = if (TextUtils.isEmpty(text(imageLarge))) text(imageThumb) else text(imageLarge)
        requireView().findViewById<ImageView>(ActivityR.id.ivRedeemItem).loadImage(image)
        tv(ActivityR.id.tvRedeemName).text = name
        tv(ActivityR.id.tvRedeemDesc).text = desc
        tv(ActivityR.id.tvRedeemCondition).text = condition
        // An empty condition hides its row rather than leaving a blank line.
        tv(ActivityR.id.tvRedeemCondition).visibility = if (condition.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun bindRedeem(model: RedeemModel) {
        bindItem(model)
        // A user counts as logged in when Hawk holds a GetInfoModel.
        val profile = Hawk.get<GetInfoModel>("GetInfoModel")
        val btnRedeem = tv(ActivityR.id.btnRedeem)
        // The checks run in this order, so a logged-out user sees the login button even for a
        // sold-out reward, and sold out is reported before the limit, and the limit before the
        // points.
        when {
            profile == null -> {
                btnRedeem.text = getString(R.string.dlg_redeem_btn_login)
                btnRedeem.visibility = View.VISIBLE
                btnRedeem.SinglerClick { openLogin(model) }
            }
            isSoldOut(model) -> showMessage(getString(R.string.dlg_redeem_text_sold_out))
            model.is_limit_redeem -> showMessage(getString(R.string.dlg_redeem_text_limit))
            // canRedeem answers true when either number is unreadable, so such a reward keeps its
            // button.
            !canRedeem(model, profile) -> showMessage(getString(R.string.dlg_redeem_text_insufficient_point))
            else -> {
                btnRedeem.text = getString(R.string.dlg_redeem_btn_redeem)
                btnRedeem.visibility = View.VISIBLE
                btnRedeem.SinglerClick { redeem(model) }
                // A flash deal that has not opened yet says from when it can be redeemed.
                if (model.isFlashDeal && activateTime(text(model.validactivate)) > System.currentTimeMillis()) {
                    val tvSub = tv(ActivityR.id.tvRedeemSubMessage)
                    tvSub.visibility = View.VISIBLE
                    tvSub.setTextDateTimeActivateFlashDeal(text(model.validactivate))
                }
            }
        }
    }

    private fun bindError(model: RedeemModel?) {
        if (model != null) bindItem(model)
        // Without a model there are no points to show, so the row is hidden.
        tv(ActivityR.id.tvRedeemPoint).visibility = if (model == null) View.GONE else View.VISIBLE
        showMessage(getString(R.string.dlg_redeem_text_error))
        // An error page means the list on the rewards home is out of date, so it reloads on close.
        reloadListOnClose = true
    }

    private fun bindHistory(history: HistoryQRCodeRedeemModel) {
        bindItem(history.itemUrlSmall, history.itemUrl, pick(history.titleth, history.itemNameEng),
            pick(history.itemDesc, history.itemDescEng), pick(history.itemCondition, history.itemConditionEng))
        tv(ActivityR.id.tvRedeemPoint).visibility = View.GONE
        // The two history pages force the code's form; PAGE_HISTORY takes the model's own
        // finalscreen.
        val finalscreen = when (page) {
            PAGE_HISTORY_QR -> "QR"
            PAGE_HISTORY_CODE_TEXT -> "CodeText"
            else -> text(history.finalscreen)
        }
        val expiretime = text(history.expireDateTime)
        // Expired when the flag is "1" or "true" in any case, or when the expire time reads as a
        // moment already past; an unreadable time gives 0, which the range 1..now leaves out.
        val expired = text(history.isExpired) == "1" || text(history.isExpired).equals("true", true)
                || (expiretime.isNotEmpty() && expireTime(expiretime) in 1..System.currentTimeMillis())
        var countDown = 0
        // The countdown is the whole seconds left, e.g. an expiry 10 minutes ahead gives 600; an
        // expired or missing time leaves 0, which hides the countdown.
        if (!expired && expiretime.isNotEmpty() && expireTime(expiretime) > 0) {
            countDown = ((expireTime(expiretime) - System.currentTimeMillis()) / 1000).toInt()
        }
        // The points-left row is off for a code redeemed earlier.
        showCode(getString(R.string.dlg_redeem_text_history), text(history.code), finalscreen, countDown, expiretime,
            pick(history.endscreenth, history.endscreenen), text(history.assetendscreen), text(history.codelinkout), false)
        // The address is appended under the sub message showCode set; trim drops the leading line
        // break when that message was empty, e.g. "" plus "Bangkok" gives "Bangkok".
        if (text(history.deliveraddress).isNotEmpty()) {
            val tvSub = tv(ActivityR.id.tvRedeemSubMessage)
            tvSub.visibility = View.VISIBLE
            tvSub.text = "${tvSub.text}\n${text(history.deliveraddress)}".trim()
        }
        // The expired notice shows on top of the code, since showCode already hid the button and
        // this only replaces the message.
        if (expired) showMessage(getString(R.string.dlg_redeem_text_expired))
    }

    /** Shows the issued code: as a QR image for finalscreen "QR", else as text, with its validity. */
    private fun showCode(title: String, code: String, finalscreen: String, countDown: Int, expiretime: String,
                         endscreen: String, assetEndscreen: String, codeLinkOut: String, showPointLeft: Boolean) {
        // The button and any earlier refusal message are hidden so only the code result shows.
        tv(ActivityR.id.btnRedeem).visibility = View.GONE
        tv(ActivityR.id.tvRedeemMessage).visibility = View.GONE
        val tvTitle = tv(ActivityR.id.tvRedeemTitle)
        tvTitle.text = title
        tvTitle.visibility = View.VISIBLE
        // An end-screen asset replaces the item picture.
        if (assetEndscreen.isNotEmpty()) requireView().findViewById<ImageView>(ActivityR.id.ivRedeemItem).loadImage(assetEndscreen)

        requireView().findViewById<View>(ActivityR.id.layoutRedeemCode).visibility = View.VISIBLE
        tv(ActivityR.id.tvRedeemCode).text = code
        val ivQRCode = requireView().findViewById<ImageView>(ActivityR.id.ivRedeemQRCode)
        // The QR image is drawn only for finalscreen "QR" (any case) with a non-empty code, at 400
        // by 400; otherwise the code shows as text alone.
        if (finalscreen.equals("QR", true) && code.isNotEmpty()) {
            ivQRCode.visibility = View.VISIBLE
            ivQRCode.setQRCode(code, 400, 400)
        } else {
            ivQRCode.visibility = View.GONE
        }

        val layoutValid = requireView().findViewById<View>(ActivityR.id.layoutRedeemValid)
        // No expire time means no validity row.
        if (expiretime.isEmpty()) {
            layoutValid.visibility = View.GONE
        } else {
            layoutValid.visibility = View.VISIBLE
            tv(ActivityR.id.tvRedeemValid).setTextDateTime(expiretime)
        }
        // A countdown of 0 or less hides the countdown view and stops any earlier timer.
        startCountDown(countDown)

        var subMessage = endscreen
        // For finalscreen "Delivery" with no end-screen text, a default delivery message is shown.
        if (subMessage.isEmpty() && finalscreen.equals("Delivery", true)) subMessage = getString(R.string.dlg_redeem_text_delivery)
        val tvSub = tv(ActivityR.id.tvRedeemSubMessage)
        tvSub.text = subMessage
        tvSub.visibility = if (subMessage.isEmpty()) View.GONE else View.VISIBLE

        val btnLinkOut = tv(ActivityR.id.btnRedeemLinkOut)
        if (codeLinkOut.isEmpty()) {
            btnLinkOut.visibility = View.GONE
        } else {
            btnLinkOut.visibility = View.VISIBLE
            btnLinkOut.SinglerClick { openBrowser(codeLinkOut) }
        }

        val tvPointLeft = tv(ActivityR.id.tvRedeemPointLeft)
        val profile = Hawk.get<GetInfoModel>("GetInfoModel")
        // Shown only after a fresh redeem; callApiRedeem stores the new balance in Hawk before
        // this runs, so the row shows the updated points.
        if (showPointLeft && profile != null) {
            tvPointLeft.visibility = View.VISIBLE
            tvPointLeft.text = getString(R.string.dlg_redeem_text_point_left).replace("xxx", text(profile.point).numberFormat())
        } else {
            tvPointLeft.visibility = View.GONE
        }
    }

    private fun startCountDown(seconds: Int) {
        countDownTimer?.cancel()
        countDownTimer = null
        val tvCountDown = tv(ActivityR.id.tvRedeemCountDown)
        if (seconds <= 0) {
            tvCountDown.visibility = View.GONE
            return
        }
        tvCountDown.visibility = View.VISIBLE
        // The full time is written before the timer starts, so the view is never empty.
        tvCountDown.setTextDateTime(seconds * 1000L)
        // Ticks every second from seconds×1000 ms; e.g. 90 counts down from 90 000 ms.
        countDownTimer = object : CountDownTimer(seconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvCountDown.setTextDateTime(millisUntilFinished)
            }

            override fun onFinish() {
                tvCountDown.text = getString(R.string.dlg_redeem_text_expired)
            }
        }.start()
    }

    private fun showMessage(message: String) {
        // A message replaces the button; refused re-enables the button but leaves it hidden.
        tv(ActivityR.id.btnRedeem).visibility = View.GONE
        val tvMessage = tv(ActivityR.id.tvRedeemMessage)
        tvMessage.text = message
        tvMessage.visibility = View.VISIBLE
    }

    /*------------------------------------ Redeem ----------------------------*/

    private fun redeem(model: RedeemModel) {
        // Disabled against a second tap while the request runs; refused re-enables it and showCode
        // hides it.
        tv(ActivityR.id.btnRedeem).isEnabled = false
        callApiRedeem(model, object : Listener.RedeemLucky {
            override fun onCodeSuccess(code: String, countDown: Int, expiretime: String) {
                // The dialog may have closed while the request ran, and showCode needs the view.
                if (view == null) return
                showCode(getString(R.string.dlg_redeem_text_success), code, text(model.finalscreen), countDown, expiretime,
                    pick(model.endscreenth, model.endscreenen), text(model.assetendscreen), text(model.codelinkout), true)
            }

            override fun onCodeFail(result: String) {
                // The generic failure text gets the server's message on a second line when there
                // is one.
                refused(if (result.isEmpty()) getString(R.string.dlg_redeem_text_fail)
                        else getString(R.string.dlg_redeem_text_fail) + "\n" + result, false)
            }

            // These refusals mean the list on the rewards home is out of date, so it reloads on
            // close.
            override fun onItemSoldOut() = refused(getString(R.string.dlg_redeem_text_sold_out), true)
            override fun onLimitRedeem() = refused(getString(R.string.dlg_redeem_text_limit), true)
            override fun onValidEnd() = refused(getString(R.string.dlg_redeem_text_valid_end), true)
            override fun onValidStart() = refused(getString(R.string.dlg_redeem_text_valid_start), true)

            override fun onActivateStart() {
                refused(getString(R.string.dlg_redeem_text_activate_start), true)
                // The opening time is added only while the view exists and the model has one.
                if (view == null || text(model.validactivate).isEmpty()) return
                val tvSub = tv(ActivityR.id.tvRedeemSubMessage)
                tvSub.visibility = View.VISIBLE
                tvSub.setTextDateTimeActivateFlashDeal(text(model.validactivate))
            }

            override fun onInsufficientPoints() {
                // The list is left as it is, since only the points were out of date.
                refused(getString(R.string.dlg_redeem_text_insufficient_point), false)
                // The points shown in the app were out of date.
                EventBus.getDefault().post(GetProfileInfoEvent())
            }
        })
    }

    private fun refused(message: String, listChanged: Boolean) {
        // The flag is recorded before the view check so the refusal is counted even if the view is
        // gone.
        if (listChanged) reloadListOnClose = true
        if (view == null) return
        tv(ActivityR.id.btnRedeem).isEnabled = true
        showMessage(message)
    }

    /**
     * Sends the redeem of model (the request fields of every call plus itemid) and hands the
     * outcome to redeemListener. On success the points in Hawk's GetInfoModel become the balance
     * the server answers, the profile and the rewards list reload.
     */
    fun callApiRedeem(model: RedeemModel, redeemListener: Listener.RedeemLucky) {
        val request = BaseOnActivity.getInstance().getRequest()
        // The shared request fields of BaseOnActivity plus this reward's id.
        request["itemid"] = text(model.itemId)

        val params = ApiManager.ApiMangerParams()
        // A flash deal is sent to its own redeem URL.
        params.url = if (model.isFlashDeal) ApiHelper.URL_REWARD_REDEEM_FLASH_DEAL else ApiHelper.URL_REWARD_REDEEM
        // Unlike the list loads, this request shows a progress dialog.
        params.isShowDialog = true
        params.mHMRequest = request
        ApiManager(activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject?) {
                if (jResponse == null) {
                    redeemListener.onCodeFail("")
                    return
                }
                // Success compares "complete" ignoring case.
                if (jResponse.optString("result").equals("complete", true)) {
                    // Points are stored before onCodeSuccess so showCode's points-left row reads
                    // the new balance.
                    updatePoint(jResponse)
                    // A missing "countdown" gives 0, which shows no countdown.
                    redeemListener.onCodeSuccess(jResponse.optString("code"), jResponse.optInt("countdown", 0),
                        jResponse.optString("expiretime"))
                    return
                }
                // "errorcode" is used only when "detail" is absent.
                val detail = jResponse.optString("detail", jResponse.optString("errorcode"))
                // Upper-casing and dropping underscores lets several spellings match, e.g.
                // "sold_out" and "Sold_Out" both become "SOLDOUT"; a spelling with spaces falls to
                // the else branch.
                when (detail.uppercase().replace("_", "")) {
                    "SOLDOUT" -> redeemListener.onItemSoldOut()
                    "LIMITREDEEM" -> redeemListener.onLimitRedeem()
                    "VALIDEND" -> redeemListener.onValidEnd()
                    "VALIDSTART" -> redeemListener.onValidStart()
                    "ACTIVATESTART" -> redeemListener.onActivateStart()
                    "INSUFFICIENTPOINTS", "INSUFFICIENTPOINT" -> redeemListener.onInsufficientPoints()
                    else -> redeemListener.onCodeFail(jResponse.optString("message"))
                }
            }

            override fun onSuccess(strData: String?) {}

            override fun onUpdateView(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onUpdateView()")
            }

            override fun onFail(er: JSONObject?) {
                // A failed or lost request shows only the generic failure text.
                redeemListener.onCodeFail("")
            }

            override fun onDisconnect() {
                redeemListener.onCodeFail("")
            }

            // The rewards home logs the user out on this answer (GetProfileInfoEvent.InvalidTokenModel).
            override fun onInvalidToken() {
                dismissAllowingStateLoss()
            }
        }).doPostSOAP(params)
    }

    private fun updatePoint(jResponse: JSONObject) {
        val profile = Hawk.get<GetInfoModel>("GetInfoModel")
        // The balance is written only when a profile exists and the answer has "point"; the three
        // events below are posted either way.
        if (profile != null && jResponse.has("point")) {
            profile.point = jResponse.optString("point")
            Hawk.put("GetInfoModel", profile)
        }
        // Profile views rebind from Hawk, the profile reloads from the server and the rewards list
        // reloads.
        EventBus.getDefault().post(bindAllProfileEvent())
        EventBus.getDefault().post(GetProfileInfoEvent())
        EventBus.getDefault().post(RefreshRedeemList())
    }

    /*------------------------------------ Method ----------------------------*/

    /** Logged out: the rewards home opens the login dialog, which comes back to this reward. */
    private fun openLogin(model: RedeemModel) {
        // The host is read before dismissing, since activity may no longer be reachable
        // afterwards.
        val host = activity
        dismissAllowingStateLoss()
        val fragment = host?.supportFragmentManager?.findFragmentById(ActivityR.id.contentContainer)
        // Only a RedeemFragment in the content container can open login; any other screen there
        // leaves the user with the dialog closed.
        if (fragment is RedeemFragment) {
            fragment.showDialogLogin(fragment.GO_TO_REDEEM, Gson().toJson(model))
        }
    }

    private fun openBrowser(url: String) {
        try {
            // A link no installed app can open throws, and the catch only logs it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ex: Exception) {
            BaseOnActivity.getInstance().Log("openBrowser ex = $ex")
        }
    }

    /** Sold out when nothing is left (quantity minus the redeemed count). */
    private fun isSoldOut(model: RedeemModel): Boolean {
        return try {
            // E.g. amount "100" and remain "100" give 0, so sold out; unreadable numbers give
            // false and the button stays.
            text(model.itemAmount).toInt() - text(model.itemRemain).toInt() <= 0
        } catch (ex: Exception) {
            false
        }
    }

    private fun canRedeem(model: RedeemModel, profile: GetInfoModel): Boolean {
        return try {
            // E.g. points "250" against a price "300" give false, so the not-enough-points message
            // shows.
            text(profile.point).toInt() >= text(model.itemPoint).toInt()
        } catch (ex: Exception) {
            true
        }
    }

    private fun activateTime(validactivate: String): Long {
        return try {
            // Parsed in the device's time zone; an unreadable value gives 0, which never counts as
            // not yet open.
            SimpleDateFormat("yyyy-MM-dd HH:mm").parse(validactivate)!!.time
        } catch (ex: Exception) {
            0L
        }
    }

    /** Milliseconds of an expire time "yyyy-MM-dd HH:mm:ss" (or without seconds), 0 when unreadable. */
    private fun expireTime(expiretime: String): Long {
        // The form with seconds is tried first; a value without seconds fails it and matches the
        // second, e.g. "2030-01-01 10:00".
        for (pattern in arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")) {
            try {
                return SimpleDateFormat(pattern).parse(expiretime)!!.time
            } catch (ex: Exception) {
            }
        }
        return 0L
    }

    /** The English text when the app is in English and there is one, else the Thai text. */
    private fun pick(th: Any?, en: Any?): String {
        // E.g. language "en" with itemNameEng "Cup" shows "Cup", but an empty English name falls
        // back to the Thai one.
        return if (BaseOnActivity.getInstance().getLanguage() == "en" && text(en).isNotEmpty()) text(en) else text(th)
    }

    /** Models read by Gson may hold null in their non-null fields; this reads them safely. */
    private fun text(value: Any?): String = value?.toString() ?: ""

    /**
     * Only valid between onViewCreated and onDestroyView, since requireView throws outside them.
     */
    private fun tv(id: Int): TextView = requireView().findViewById(id)

    companion object {
        /** The dialog for page (PAGE_*) with dataModel, the JSON of the model that page shows. */
        @JvmStatic
        fun newInstance(page: Int, dataModel: String) = dlgRedeemFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_PAGE, page)
                putString(ARG_DATA_MODEL, dataModel)
            }
        }
    }
}
