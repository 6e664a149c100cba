/*
 * Hosts a full-screen WonderWebView dialog that loads the URL given through setUrl and then sends
 * the page a JSON payload holding the user's token and language. The page talks back through
 * WonderEvent messages in JSON. A "target" of "url" hands a link to an outside app, and a "target"
 * of "page" becomes a navigation call on the listener. A "finalscreen" message is mapped to a
 * HistoryQRCodeRedeemModel and sent to one of the redeem-history callbacks. Every navigation goes
 * through ListenerActionFragment, so the host must call setListener, or these actions are dropped.
 * The back key first steps back through the web history and closes the dialog only when there is
 * none.
 */
package com.adapter.oishi.Fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.HistoryQRCodeRedeemModel
import com.adapter.oishi.R
import com.adapter.oishi.WonderUtil.WonderEvent
import com.adapter.oishi.WonderUtil.WonderWebView
import com.google.gson.Gson
import digital.adapter.oishi.Activity.R as ActivityR
import org.json.JSONException
import org.json.JSONObject
import wendu.webviewjavascriptbridge.WVJBWebView

class dlgWebViewFragment : BaseDialogFragment() {

    /**
     * Receives the close and all navigation requests; when it is null, page events are parsed but
     * have no effect.
     */
    var listenerActionFragment: ListenerActionFragment? = null

    interface ListenerActionFragment {
        fun onClose()
        fun gotoRegister()
        fun onClickFriendGetFriend()
        fun gotoAuctionHistory(idItem : String)
        fun gotoReward(idReward : String)
        fun gotoRedeemQRCodeHistory(historyQRCodeRedeemModel: HistoryQRCodeRedeemModel)
        fun gotoRedeemHistoryCodeText(historyQRCodeRedeemModel: HistoryQRCodeRedeemModel)
        fun gotoRedeemHistory(historyQRCodeRedeemModel: HistoryQRCodeRedeemModel)
    }

    private var mbReloadPressed = false
    private var mbErrorOccured: Boolean = false
    private var drawableClose: Drawable? = null
    private var webViewBridge: WVJBWebView? = null
    val USER_AGENT_FAKE = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"
    /**
     * Must be set through setUrl before onViewCreated runs. If it is still empty, bindView shows a
     * toast and the web view is never loaded and never sent data.
     */
    var urlWeb = ""

    override fun onStart() {
        super.onStart()
        // Re-applied on every start so the dialog keeps filling the screen.
        requireDialog().window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_web_view, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)
        requireDialog().window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        requireDialog().window?.setBackgroundDrawable(resources.getDrawable(R.drawable.background_balck_90))
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)
        requireDialog().window?.setDimAmount(0F)
        bindView()
        bindEvent()
    }

    private fun bindEvent() {
        requireView().findViewById<ImageView>(ActivityR.id.ivClose).setOnClickListener {
            // Here the listener is notified before the dismissal, the reverse of the order used in
            // openBrowser.
            listenerActionFragment?.onClose()
            dismissAllowingStateLoss()
        }

        // Returning true for the back key keeps the default handling from cancelling the dialog.
        // Every other key returns false and is handled as usual.
        requireDialog().setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK){
                if (requireView().findViewById<WonderWebView>(ActivityR.id.webView).canGoBack()){
                    requireView().findViewById<WonderWebView>(ActivityR.id.webView).goBack()
                }else {
                    listenerActionFragment?.onClose()
                    dismissAllowingStateLoss()
                }
                true
            } else {
                false
            }
        }
    }

    fun bindView() {
        if (TextUtils.isEmpty(urlWeb)){
            Toast.makeText(activity, "cannot open url", Toast.LENGTH_LONG).show()
            return
        }
        val wonderWebView: WonderWebView = requireView().findViewById<WonderWebView>(ActivityR.id.webView)

        initWebView(wonderWebView, urlWeb)
        // Called right after loadUrl has been issued inside initWebView.
        sendDataToWebView()
    }

    private fun sendDataToWebView() {

        // The payload is a JSON string such as {"token":"…","lang":"th"}, with both values taken
        // from BaseOnActivity.
        val data = JSONObject()
        data.put("token", BaseOnActivity.getInstance().getToken())
        data.put("lang", BaseOnActivity.getInstance().getLanguage())
        requireView().findViewById<WonderWebView>(ActivityR.id.webView).sendEvent(data.toString())

    }

    fun initWebView(webView: WonderWebView, url: String) {
        // Requires the host activity to be a TabActivity.
        webView.initJavascriptInterface(activity as TabActivity)
        webView.wonderEvent.register(object : WonderEvent.EventListener {
            override fun onEvent(evt: String) {
                Log.d("DBG", "onEvent: evt: $evt")
                try {
                    val json = JSONObject(evt)
                    // Events look like
                    // {"target":"page","param":[{"value":"reward"},{"value":"42"}]}, which leads
                    // to gotoPage("reward","42") and then gotoReward("42"). A "page" event needs
                    // at least two param entries; if one is missing, a JSONException is thrown and
                    // only its stack trace is printed. An event that has "target" is never checked
                    // for "finalscreen".
                    if (json.has("target")) {
                        if (json.getString("target") == "url") {
                            if (json.has("param")) {
                                val param = json.getJSONArray("param")
                                val url = param.getJSONObject(0).getString("value")
                                openBrowser(url)
                            }
                        } else if (json.getString("target") == "page") {
                            val param = json.getJSONArray("param")
                            val page = param.getJSONObject(0).getString("value")
                            val idRedeem = param.getJSONObject(1).getString("value")
                            gotoPage(page, idRedeem)
                        } else if (json.getString("target") == "history") {

                        } else if (json.getString("target") == "history_redeem") {
                        }
                    } else if (json.has("finalscreen")) {
                        val gson = Gson()
                        // The whole event object is mapped by Gson, not only one field.
                        val historyQRCodeRedeemModel = gson.fromJson(json.toString(), HistoryQRCodeRedeemModel::class.java)
                        // "auction" goes to the auction history whatever finalscreen says. For any
                        // other type, isFlashDeal is true only for "flashdeal". For example,
                        // {"finalscreen":"QR","rewardlisttype":"flashdeal"} sets isFlashDeal to
                        // true and calls gotoRedeemQRCodeHistory. A finalscreen that is neither
                        // "QR" nor "CodeText" falls through to gotoRedeemHistory.
                        if (historyQRCodeRedeemModel.rewardlisttype == "auction"){
                            listenerActionFragment?.gotoAuctionHistory(historyQRCodeRedeemModel.itemId)
                        }else {
                            historyQRCodeRedeemModel.isFlashDeal = historyQRCodeRedeemModel.rewardlisttype == "flashdeal"
                            if (json.getString("finalscreen") == "QR") {

                                listenerActionFragment?.gotoRedeemQRCodeHistory(historyQRCodeRedeemModel)

                            }
                            else if (json.getString("finalscreen") == "CodeText") {
                                listenerActionFragment?.gotoRedeemHistoryCodeText(historyQRCodeRedeemModel)
                            }
                            else {
                                listenerActionFragment?.gotoRedeemHistory(historyQRCodeRedeemModel)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })

        // The event listener is registered before the page starts loading.
        webView.loadUrl(url)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalFadingEdgeEnabled = false
    }

    /**
     * Page names other than the three listed are ignored. idRedeem is used only for "reward".
     */
    private fun gotoPage(pageName : String, idRedeem : String){
        when(pageName){
            "getfriend" -> {
                listenerActionFragment?.onClickFriendGetFriend()
            }
            "register" -> {
                listenerActionFragment?.gotoRegister()
            }
            "reward" -> {
                listenerActionFragment?.gotoReward(idRedeem)
            }
        }
    }

    private fun openBrowser(url: String) {
        // The dialog is closed before the URL is handed to any app that handles ACTION_VIEW; a
        // URL that no app handles opens nothing.
        dismissAllowingStateLoss()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ex: ActivityNotFoundException) {
            BaseOnActivity.getInstance().Log("openBrowser ex = $ex")
        }
    }


    fun setIconAction(drawable: Drawable) {
        this.drawableClose = drawable
    }

    /**
     * Takes effect only if it is called before the view is created, because bindView reads urlWeb
     * once in onViewCreated.
     */
    fun setUrl(url : String){
        urlWeb = url
    }

    fun setListener(listenerActionFragment: ListenerActionFragment) {
        this.listenerActionFragment = listenerActionFragment
    }


}
