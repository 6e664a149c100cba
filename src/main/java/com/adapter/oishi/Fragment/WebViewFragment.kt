/*
 * Shows a URL in the layout's web view and, each time a page there finishes, loads the same
 * address into a second bridge web view that registers two JavaScript handlers. newInstance puts
 * two strings into the arguments and keeps a listener, and onCreate reads the strings back.
 * initialWebView sets up the layout view with MyWebViewClient, which shares two flags with the
 * fragment to decide when the error layout is shown or hidden. initialWebView must run before a
 * page finishes, because onPageFinished uses the bridge view with !!.
 */
package com.adapter.oishi.Fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.R
import com.adapter.oishi.WonderUtil.WonderWebView
import org.json.JSONObject
import wendu.webviewjavascriptbridge.WVJBWebView

/**
 * newInstance writes under these Bundle keys and onCreate reads under them, so a key changed in
 * one place only leaves param1 or param2 null.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

@SuppressLint("SetJavaScriptEnabled", "NewApi")
class WebViewFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Created in initialWebView and destroyed in onDestroy; onPageFinished throws a
     * NullPointerException if it is still null.
     */
    private var webViewBridge: WVJBWebView ? = null
    /**
     * Set by onReceivedError and cleared by onPageStarted, so it describes only the load in
     * progress.
     */
    private var mbErrorOccured = false
    /**
     * onPageFinished hides the error layout only while this is true, then resets it so just one
     * finished load acts on it.
     */
    private var mbReloadPressed = false
    /**
     * Assigned only in newInstance and not stored in arguments, so when it is null the ?. calls do
     * nothing.
     */
    private var stateFragmentListener: StateFragmentListener ? = null
    /**
     * onPageFinished sets this as the bridge view's user agent.
     */
    val USER_AGENT_FAKE = "" +
            "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null unless set, as newInstance does; then both params stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideErrorLayout()
        bindView()
        bindEvent()
        // The listener is told last, after the error layout is hidden and views and events are
        // bound.
        stateFragmentListener?.onViewCreated()

    }

    override fun onDestroy() {
        super.onDestroy()
        // ?. skips this when initialWebView never created the bridge view.
        webViewBridge?.destroy()
    }

    private fun bindView() {

    }

    private fun bindEvent() {

    }

    private fun hideErrorLayout() {

   }

    private fun showErrorLayout() {

    }
    private fun initialWebView(url: String) {
        // TextUtils.isEmpty treats "" as empty; the early return leaves webViewBridge unset.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "cannot open url", Toast.LENGTH_LONG).show()
            return
        }
        // Created before loadUrl so it exists when the first onPageFinished runs.
        webViewBridge = WVJBWebView(activity)
        // The client is set before loadUrl below, so the first load already reports to
        // MyWebViewClient.
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView)
            .setWebViewClient(MyWebViewClient())
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).getSettings().setLoadsImagesAutomatically(true)
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).getSettings().setJavaScriptEnabled(true) //运行JS
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).getSettings().setAllowContentAccess(true)
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).getSettings().setAllowFileAccess(true)
        // File access is allowed, but pages loaded from file URLs cannot read other file URLs.
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).getSettings().setAllowFileAccessFromFileURLs(false)
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
        requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).loadUrl(url)
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Clearing here keeps an error from an earlier page from blocking the hide check in
            // onPageFinished.
            mbErrorOccured = false
            BaseOnActivity.getInstance().Log("onPageStarted-->url = $url")
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The error layout is hidden only after a reload that finished with no error reported.
            // mbErrorOccured is set in onReceivedError and cleared when the next page starts.
            if (!mbErrorOccured && mbReloadPressed) {
                // Example: a reload starts and the flag is cleared; an error sets it again and the
                // layout is shown; at finish the flag is true, so the layout stays shown.
                hideErrorLayout()
                mbReloadPressed = false
            }
            super.onPageFinished(view, url)

            BaseOnActivity.getInstance().Log("onPageFinished-->url = $url")
            // The data is parsed as a JSON object and checked for an accesstoken key; text that is
            // not JSON throws, and the exception is logged with an empty tag. The callback is not
            // called.
            webViewBridge!!.registerHandler("TriggerHandlerJS", object: WVJBWebView.WVJBHandler<Any?, Any?> {
                override fun handler(data: Any?, callback: 
                                     WVJBWebView.WVJBResponseCallback<Any?>?) {
                    try {
                        JSONObject(data.toString()).has("accesstoken")
                    } catch (e: Exception) {
                       Log.e("",""+e.toString())
                    }
                }

           })
            webViewBridge!!.registerHandler("signout", object : WVJBWebView.WVJBHandler<Any?, Any?> {
                override fun handler(data: Any?, callback: WVJBWebView.WVJBResponseCallback<Any?>?) {
               }

           })
            webViewBridge!!.clearCache(true)
            // A plain client: this one would load the bridge again each time its page finished.
            webViewBridge!!.webViewClient = WebViewClient()

            // url is the page that just finished in the layout view, so the bridge view reloads
            // that address each time one finishes. The settings below are applied after this call.
            webViewBridge!!.loadUrl(url)
            val settings = webViewBridge!!.settings
            settings.userAgentString = USER_AGENT_FAKE
            settings.javaScriptEnabled = true
            settings.displayZoomControls = true
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // Set before showErrorLayout so the next onPageFinished keeps the error layout
            // visible.
            mbErrorOccured = true
            showErrorLayout()
            BaseOnActivity.getInstance()
                .Log("description = $description , errorCode = $errorCode")
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }
    /**
     * onViewCreated is called at the end of the fragment's view setup; firstPage is called when
     * back is pressed with no history left.
     */
    interface StateFragmentListener{
        fun onViewCreated()
        fun firstPage()
    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment WebViewFragment.
         */
        @JvmStatic
        fun newInstance(
            param1: String,
            param2: String,
            stateFragmentListener: StateFragmentListener
        ) = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
            }
            this.stateFragmentListener=stateFragmentListener
        }
    }
    fun onBackPressed() {
           // Steps back through the layout web view's history; once none is left, the listener's
           // firstPage is called.
           if (requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).canGoBack()) {
            requireView().findViewById<WonderWebView>(digital.adapter.oishi.Activity.R.id.webView).goBack()
        } else {
             stateFragmentListener?.firstPage()
        }
    }
}
