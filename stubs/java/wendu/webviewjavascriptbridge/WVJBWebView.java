// Stand-in for WebViewJavascriptBridge (wendu): a WebView with a working Java <-> JavaScript bridge.
// Java registers handlers by name; the page (after the injected script, window.WVJBBridge) calls them
// with JSON data through the "WVJBInterface" JavaScript interface, and callHandler runs page handlers
// through evaluateJavascript. dispatchFromPage() lets Java/tests act as the page.
package wendu.webviewjavascriptbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

public class WVJBWebView extends WebView {
    public interface WVJBResponseCallback<T> {
        void onResult(T data);
    }

    public interface WVJBHandler<T, R> {
        void handler(T data, WVJBResponseCallback<R> callback);
    }

    static final String BRIDGE_JS = "(function(){if(window.WVJBBridge)return;var cbs={},hs={},n=0;"
            + "window.WVJBBridge={registerHandler:function(name,f){hs[name]=f;},"
            + "callHandler:function(name,data,cb){var id='js_'+(++n);if(cb)cbs[id]=cb;"
            + "WVJBInterface.call(name,JSON.stringify(data===undefined?null:data),id);},"
            + "_response:function(id,data){var c=cbs[id];if(c){delete cbs[id];c(data);}},"
            + "_dispatch:function(name,data,id){var h=hs[name],r=function(v){WVJBInterface.respond(id,JSON.stringify(v===undefined?null:v));};"
            + "if(h)h(data,r);else r(null);}};"
            + "document.dispatchEvent(new Event('WVJBBridgeReady'));})();";

    private final Map<String, WVJBHandler<Object, Object>> handlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback<Object>> pending = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int nextId;

    public WVJBWebView(Context context) { super(context); init(); }

    public WVJBWebView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageInterface(), "WVJBInterface");
        super.setWebViewClient(new BridgeClient(null));
    }

    /** Keeps the given client, wrapped so the bridge script is injected when a page finishes. */
    @Override
    public void setWebViewClient(WebViewClient client) { super.setWebViewClient(new BridgeClient(client)); }

    @SuppressWarnings("unchecked")
    public <T, R> void registerHandler(String handlerName, WVJBHandler<T, R> handler) {
        handlers.put(handlerName, (WVJBHandler<Object, Object>) (WVJBHandler<?, ?>) handler);
    }

    public void removeHandler(String handlerName) { handlers.remove(handlerName); }

    public void callHandler(String handlerName) { callHandler(handlerName, null, null); }

    public void callHandler(String handlerName, Object data) { callHandler(handlerName, data, null); }

    /** Runs the page's handler handlerName with data (sent as JSON); its answer reaches callback. */
    @SuppressWarnings("unchecked")
    public <T> void callHandler(String handlerName, Object data, WVJBResponseCallback<T> callback) {
        String id = "java_" + (++nextId);
        if (callback != null) pending.put(id, (WVJBResponseCallback<Object>) (WVJBResponseCallback<?>) callback);
        String js = "window.WVJBBridge&&WVJBBridge._dispatch(" + JSONObject.quote(handlerName) + "," + toJson(data) + "," + JSONObject.quote(id) + ");";
        main.post(() -> evaluateJavascript(js, null));
    }

    /**
     * Delivers a message to the handler registered as handlerName, as if the page had called it
     * (data: a JSON text is parsed first; any other object is passed as is). Returns false when no
     * such handler is registered. The callback (may be null) gets the handler's answer.
     */
    public boolean dispatchFromPage(String handlerName, Object data, WVJBResponseCallback<Object> callback) {
        WVJBHandler<Object, Object> h = handlers.get(handlerName);
        if (h == null) return false;
        h.handler(data instanceof String ? fromJson((String) data) : data, callback != null ? callback : ignored -> { });
        return true;
    }

    public boolean dispatchFromPage(String handlerName, Object data) { return dispatchFromPage(handlerName, data, null); }

    private final class PageInterface {
        @JavascriptInterface
        public void call(String handlerName, String json, String callbackId) {
            main.post(() -> dispatchFromPage(handlerName, json, result -> evaluateJavascript(
                    "window.WVJBBridge&&WVJBBridge._response(" + JSONObject.quote(callbackId) + "," + toJson(result) + ");", null)));
        }

        @JavascriptInterface
        public void respond(String callbackId, String json) {
            main.post(() -> {
                WVJBResponseCallback<Object> cb = pending.remove(callbackId);
                if (cb != null) cb.onResult(fromJson(json));
            });
        }
    }

    private final class BridgeClient extends WebViewClient {
        private final WebViewClient app;

        BridgeClient(WebViewClient app) { this.app = app; }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { return app != null && app.shouldOverrideUrlLoading(view, url); }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return app != null && app.shouldOverrideUrlLoading(view, request); }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { if (app != null) app.onPageStarted(view, url, favicon); }

        @Override
        public void onLoadResource(WebView view, String url) { if (app != null) app.onLoadResource(view, url); }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.evaluateJavascript(BRIDGE_JS, null);
            if (app != null) app.onPageFinished(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (app != null) app.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /** JSON text of a Java value (JSONObject/JSONArray/Map/List/String/Number/Boolean/null). */
    static String toJson(Object data) {
        if (data == null) return "null";
        Object wrapped = JSONObject.wrap(data);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    /** Parsed JSON: JSONObject, JSONArray, String, Number, Boolean or null; non-JSON text stays text. */
    static Object fromJson(String json) {
        if (json == null) return null;
        try {
            Object v = new JSONTokener(json).nextValue();
            return v == JSONObject.NULL ? null : v;
        } catch (Exception notJson) {
            return json;
        }
    }
}
