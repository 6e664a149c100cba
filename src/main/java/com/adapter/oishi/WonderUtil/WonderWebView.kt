package com.adapter.oishi.WonderUtil

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import wendu.webviewjavascriptbridge.WVJBWebView

/**
 * A web view on the JavaScript bridge that links the app and its web pages:
 * - page -> app: the page calls the bridge handler "TriggerHandlerJS" (or
 *   window.WonderInterface.sendEvent(text)) with an event; every event reaches the listeners of
 *   [wonderEvent] as text, on the main thread.
 * - app -> page: [sendEvent] hands the app's data (a JSON text) to the page's bridge handler
 *   "ReceiveHandlerJS"; it is sent again after every page load, so a page that loads later gets it.
 */
class WonderWebView : WVJBWebView {

    val wonderEvent = WonderEvent()
    private var activity: Activity? = null
    private var dataForPage: String? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Opens the channels from the page to the app; events are delivered on activity's UI thread. */
    fun initJavascriptInterface(activity: Activity) {
        this.activity = activity
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        registerHandler(HANDLER_FROM_PAGE, object : WVJBHandler<Any?, Any?> {
            override fun handler(data: Any?, callback: WVJBResponseCallback<Any?>?) {
                deliver(data)
                callback?.onResult(null)
            }
        })
        addJavascriptInterface(PageInterface(), "WonderInterface")
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Pages written for the other bridge name find the same bridge under it.
                evaluateJavascript(
                    "if(window.WVJBBridge&&!window.WebViewJavascriptBridge){window.WebViewJavascriptBridge=window.WVJBBridge;}",
                    null
                )
                sendDataToPage()
            }
        }
    }

    /** Sends evt (JSON text, or plain text) to the page now and after each later page load. */
    fun sendEvent(evt: String) {
        dataForPage = evt
        sendDataToPage()
    }

    private fun sendDataToPage() {
        val data = dataForPage ?: return
        val payload: Any = try {
            JSONObject(data)
        } catch (e: Exception) {
            data
        }
        callHandler(HANDLER_TO_PAGE, payload)
    }

    private fun deliver(data: Any?) {
        if (data == null) return
        val evt = data.toString()
        Log.d("WonderWebView", "event from page: $evt")
        val host = activity
        if (host != null) host.runOnUiThread { wonderEvent.post(evt) } else post { wonderEvent.post(evt) }
    }

    inner class PageInterface {
        @JavascriptInterface
        fun sendEvent(evt: String?) {
            deliver(evt)
        }
    }

    companion object {
        const val HANDLER_FROM_PAGE = "TriggerHandlerJS"
        const val HANDLER_TO_PAGE = "ReceiveHandlerJS"
    }
}
