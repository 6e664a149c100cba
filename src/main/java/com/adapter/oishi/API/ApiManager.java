/*
 * Sends HTTP requests with OkHttp for an Activity and routes each result to that Activity's
 * ApiManagerListener. A caller fills an ApiMangerParams and passes it to one of the do* methods.
 * Most of these methods check connectivity first, then may show the shared ProgressDialog, build a
 * fresh client with 30-second timeouts and enqueue the call on the single shared mCallBack. That
 * callback dismisses the dialog, moves to the main thread, parses the body as JSON and picks a
 * listener method from the result and detail fields. The raw-data sender AES-encrypts its JSON
 * body with key and IV strings from the native library loaded in the static block.
 */
package com.adapter.oishi.API;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.adapter.oishi.EventBusModel.DisconnectEvent;
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent;
import com.adapter.oishi.R;
import com.adapter.oishi.Utils.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import ru.bullyboo.encoder.Encoder;
import ru.bullyboo.encoder.methods.AES;

public class ApiManager {

    private Request requestHttp;
    private final String KEY_RESULT = "result";
    private final String KEY_MESSAGE = "message";
    private final String KEY_ERROR_CODE = "errorcode";

    static {
        // Runs once when the class is initialised and must succeed before stringFromJNI or
        // stringFromJNI1 can be called; if the library cannot be loaded, the class fails to
        // initialise.
        System.loadLibrary("native-lib");
    }

    /**
     * Set only in the constructor and called directly on the response paths, so a listener has to
     * be supplied.
     */
    private ApiManagerListener mListener;

    private final String TAG = "APIManager";
    /**
     * One dialog shared by every request made through this instance; it is created only when the
     * constructor gets an Activity.
     */
    private ProgressDialog mDialog = null;

    /**
     * Each request method starts from a new builder and builds its own client, so calls do not
     * share a client or its connection pool.
     */
    private static OkHttpClient.Builder getOkHttpClientBuilder() {
        // Uses the platform's default certificate and hostname verification
        return new OkHttpClient.Builder();
    }

    /**
     * Outcomes reported by the request methods and mCallBack; onDisconnect runs on the caller's
     * thread before anything is sent. A handled response calls both onSuccess overloads, the
     * String form first.
     */
    public interface ApiManagerListener {
        void onInvalidToken();

        void onDisconnect();

        void onSuccess(String strData);

        void onSuccess(JSONObject jResponse);

        void onUpdateView(JSONObject jResponse);

        void onFail(JSONObject er);
    }

    /**
     * Per-call options: jRequest becomes a JSON body, mHMRequest becomes a form body, and
     * isShowToastSuccess and messageToast are copied into the manager's own fields.
     */
    public static class ApiMangerParams {
        public boolean isShowDialog = true;
        public boolean isDataMaster = false;
        public String strJsonPostRequest = "";
        public String Authorization = "";
        public JSONObject jRequest = null;
        public HashMap<String, String> mHMRequest = null;
        public String url = "";
        public String tag = "";
        public String rawData = "";
        public boolean isShowToastSuccess = false;
        public String messageToast = "สำเร็จ";
        /**
         * Passed to setCancelable before the dialog is shown, so false keeps the user from
         * dismissing it while a request runs.
         */
        public boolean canCancelProgressDialog = false;

        public ApiMangerParams() {

        }
    }

    /**
     * A null Activity returns early and leaves mActivity, mListener and mDialog null. The dialog
     * text is read from string resources here, once per instance.
     */
    public ApiManager(Activity activity, ApiManagerListener listener) {
        if (activity == null) return;

        this.mActivity = activity;
        this.mListener = listener;

        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.please_wait));
    }

    public static final String DATA_MASTER = "data_master";

    public static final String KEY_VALUE = "value";
    public static final String DATA_URL = "data_url";

    /**
     * Used only for the body that doPostRequest builds from jRequest.
     */
    private final MediaType JSON = MediaType.parse("application/json");
    /**
     * Holds the last JSON string set for posting: setJsonPostRequest writes it, and doPostRequest
     * overwrites it whenever jRequest is set.
     */
    public String strFormatJSONObject = "";

    public void setJsonPostRequest(String strPostRequest) {
        this.strFormatJSONObject = strPostRequest;
    }

    /**
     * POSTs to param.url with an empty body, or with a JSON body when jRequest is set. With no
     * network it calls onDisconnect, posts a DisconnectEvent and sends nothing.
     */
    public void doPostRequest(ApiMangerParams param) {
        if (!utils.isNetworkAvailable(mActivity)) {
            mListener.onDisconnect();
            EventBus.getDefault().post(new DisconnectEvent());
            return;
        }

        // This null check comes after the connectivity check, so an offline device still reports a
        // disconnect for a null param.
        if (param == null) return;

        if (param.isShowDialog) {
            if (mDialog != null && mActivity != null) {
                if (!mActivity.isFinishing()) {
                    mDialog.setCancelable(param.canCancelProgressDialog);
                    mDialog.show();
                }
            }
        }

        // These are instance fields, so starting another request on the same manager overwrites
        // the values of a request still in flight.
        isShowToast = param.isShowToastSuccess;
        messageToast = param.messageToast;

        OkHttpClient.Builder builder = getOkHttpClientBuilder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        // post() needs a non-null body, so an empty body with no media type is used when jRequest
        // is null.
        RequestBody body = RequestBody.create(null, new byte[0]);

        Request.Builder mRequest = new Request.Builder();
        mRequest.url(param.url);
        mRequest.post(body);
        // Calling post() a second time replaces the empty body, and strFormatJSONObject keeps the
        // exact string that is sent.
        if (param.jRequest != null) {
            strFormatJSONObject = param.jRequest.toString();
            mRequest.post(RequestBody.create(JSON, strFormatJSONObject));
        }
        client.newCall(mRequest.build()).enqueue(mCallBack);
    }

    /**
     * Posts to the main looper so it can be called from any thread. It dismisses the progress
     * dialog unless the Activity is finishing, then shows the message in a popup.
     */
    private void ShowAlertDialog(String message) {
        Log.e("", "message = " + message);
        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    if (mActivity != null) {
                        if (!mActivity.isFinishing())
                            mDialog.dismiss();
                    }
                }
                utils.createPopup(mActivity, message, "");
            }
        });
    }

    /**
     * Sends a plain GET to param.url when mHMRequest is null, and otherwise a form-encoded POST
     * built from the map's entries.
     */
    public void doPostSOAP(ApiMangerParams param) {
        // An empty url returns before the connectivity check, so no listener method is called.
        if (TextUtils.isEmpty(param.url)) return;

        if (!utils.isNetworkAvailable(mActivity)) {
            mListener.onDisconnect();
            EventBus.getDefault().post(new DisconnectEvent());
            return;
        }

        if (param == null) return;

        if (param.isShowDialog) {
            if (mDialog != null && mActivity != null) {
                if (!mActivity.isFinishing()) {
                    mDialog.setCancelable(param.canCancelProgressDialog);
                    mDialog.show();
                }
            }
        }

        isShowToast = param.isShowToastSuccess;
        messageToast = param.messageToast;

        if (param.mHMRequest == null) {
            OkHttpClient.Builder builder = getOkHttpClientBuilder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            Request.Builder mReques = new Request.Builder()
                    .url(param.url);
            client.newCall(mReques.build()).enqueue(mCallBack);

        } else {
            try {
                HashMap<String, String> maps = param.mHMRequest;
                FormBody.Builder mFormBody = new FormBody.Builder();
                if (maps != null) {
                    for (String key : maps.keySet()) {
                        // requireNonNull throws NullPointerException for a null map value; the
                        // catch below only handles IOException.
                        String value = Objects.requireNonNull(maps.get(key));
                        mFormBody.add(key, value);
                    }
                }

                // Writing the form body into a buffer is the step that can throw the IOException
                // caught below; the decoded text is read and then dropped.
                RequestBody strRequestBody = mFormBody.build();
                Buffer buffer = new Buffer();
                strRequestBody.writeTo(buffer);
                buffer.readUtf8();

                OkHttpClient.Builder builder = getOkHttpClientBuilder();
                builder.connectTimeout(30, TimeUnit.SECONDS);
                builder.writeTimeout(30, TimeUnit.SECONDS);
                builder.readTimeout(30, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request.Builder mReques = new Request.Builder()
                        .url(param.url)
                        .post(strRequestBody);
                client.newCall(mReques.build()).enqueue(mCallBack);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * POSTs param.jRequest as encrypted text labelled application/json. Unlike the other senders,
     * it does not check connectivity or update the toast fields, and jRequest must be non-null.
     */
    public void doPostDataRaw(ApiMangerParams param) {
        MediaType APPLICATION_JSON = MediaType.parse("application/json");

        OkHttpClient.Builder builder = getOkHttpClientBuilder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        // Only the builder's timeouts have been set at this point, so a null param returns without
        // side effects.
        if (param == null) return;

        if (param.isShowDialog) {
            if (mDialog != null && mActivity != null) {
                if (!mActivity.isFinishing()) {
                    mDialog.setCancelable(param.canCancelProgressDialog);
                    mDialog.show();
                }
            }
        }

        OkHttpClient client = builder.build();

        // AES key and IV come from the native library
        String strKey = stringFromJNI();
        String strkey2 = stringFromJNI1();
        // Encrypts jRequest.toString() with 128-bit AES in CBC mode with PKCS7 padding, then
        // removes newline characters from the encoder's output so the body is a single line.
        RequestBody strRequestBody = RequestBody.create(APPLICATION_JSON, Encoder.BuilderAES()
                .message(param.jRequest.toString())
                .method(AES.Method.AES_CBC_PKCS7PADDING)
                .key(strKey)
                .keySize(AES.Key.SIZE_128)
                .iVector(strkey2)
                .encrypt()
                .replace("\n", ""));

        Request request = new Request.Builder()
                .url(param.url)
                .post(strRequestBody)
                .build();
        client.newCall(request).enqueue(mCallBack);
    }

    /**
     * onResponse declares its own local strResponse, so this field is not written there.
     */
    private String strResponse = "";

    /**
     * Cast to BaseOnActivity for logging in doGetRequest and in the callback, so the Activity
     * passed in must be of that type.
     */
    private Activity mActivity = null;
    private boolean isShowToast = false;
    private String messageToast = "";

    /**
     * Sends a GET and attaches param.tag to the Request, where it can be read back from
     * call.request(). Unlike the POST senders, it shows the dialog without checking isFinishing
     * and without setting whether it can be cancelled.
     */
    public void doGetRequest(final ApiMangerParams param) {
        // A null param is logged through the Activity before the connectivity check, which is the
        // reverse of the order in doPostRequest.
        if (param == null) {
            ((BaseOnActivity) mActivity).Log("doGetRequest --> param = null");
            return;
        }

        if (!utils.isNetworkAvailable(mActivity)) {
            mListener.onDisconnect();
            EventBus.getDefault().post(new DisconnectEvent());
            return;
        }

        if (param.isShowDialog) mDialog.show();

        isShowToast = param.isShowToastSuccess;
        messageToast = param.messageToast;

        OkHttpClient.Builder builder = getOkHttpClientBuilder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        // GetRequest
        Request.Builder mReques = new Request.Builder()
                .url(param.url)
                .tag(param.tag);
        client.newCall(mReques.build()).enqueue(mCallBack);
    }

    /**
     * Copies the request and writes its body into a buffer to get UTF-8 text for logs. A null body
     * gives an empty string, and a write error gives a fixed fallback string.
     */
    private String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            if (copy.body() == null) return "";
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * One callback serves every call from this instance, so overlapping requests report to the
     * same listener and share one dialog.
     */
    private Callback mCallBack = new Callback() {

        @Override
        public void onFailure(Call call, final IOException e) {
            // OkHttp calls onFailure off the main thread, so the work is posted to the main
            // looper, where the dialog and popup can be touched.
            Handler handle = new Handler(Looper.getMainLooper());
            handle.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle.removeCallbacksAndMessages(this);
                        // Builds the report handed to onFail: the URL, the request body's
                        // toString() and the exception text.
                        JSONObject j = new JSONObject();
                        j.put("url", call.request().url().toString());
                        j.put("request", String.valueOf(call.request().body()));
                        j.put("ex", e.toString());

                        if (mListener == null) {
                            mListener.onFail(j);
                        }

                        ((BaseOnActivity) mActivity).Log("--onFailure-- \n url = " + call.request().url().toString() + "\n");
                        ((BaseOnActivity) mActivity).Log("--onFailure-- \n IOException = " + e.toString() + "\n");
                        if (mDialog != null && mDialog.isShowing()) {
                            if (mActivity != null) {
                                if (!mActivity.isFinishing())
                                    mDialog.dismiss();
                            }
                        }
                        mListener.onFail(j);

                        String strUrl = call.request().url().toString();
                        String strEx = e.toString();
                        if (call.request() != null) {
                            ((BaseOnActivity) mActivity).Log("ex = " + strEx + "\n url = " + strUrl + "\nrequest = " + bodyToString(call.request()));
                        } else {
                            ((BaseOnActivity) mActivity).Log("ex = " + strEx + "\n url = " + strUrl);
                        }
                        // Shows a fixed connection-error popup after the listener has been told.
                        utils.createPopup(mActivity, "ไม่สามารถติดต่อ server ได้ \nกรุณาลองใหม่", "");
                    } catch (Exception ex) {
                        ((BaseOnActivity) mActivity).Log("ex = " + ex.toString());
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // string() consumes the body, so it is read once here on the callback thread, and the
            // main-thread runnable uses only the captured text.
            try {
                final String urlRequest = response.request().toString();
                final String strResponse = response.body().string();

                // Dismissed on the OkHttp callback thread, before the work is posted to the main
                // thread.
                if (mDialog != null && mDialog.isShowing()) {
                    if (mActivity != null) {
                        if (!mActivity.isFinishing())
                            mDialog.dismiss();
                    }
                }

                if (mListener == null) mListener.onFail(new JSONObject());

                Handler handle = new Handler(Looper.getMainLooper());
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        handle.removeCallbacksAndMessages(this);
                        // A non-2xx status skips parsing; it shows an alert and calls onFail with
                        // an empty JSONObject.
                        if (response.isSuccessful()) {
                            try {

                                Request mReques = call.request();
                                // A body that is not a JSON object throws here and ends in the
                                // catch below, which calls onFail with an empty object.
                                JSONObject jResponse = new JSONObject(strResponse);
                                // Routes on the result field. For "error" with detail
                                // "invalid_token", it calls onInvalidToken and posts an
                                // InvalidTokenModel event, unless the URL is the logout URL, which
                                // counts as success. Any other error, and complete, active,
                                // blocked, winner, notwinner or waitingtime, all count as success.
                                // A result outside that list calls no listener method at all.
                                if (jResponse.has("result")) {
                                    if (jResponse.getString("result").equalsIgnoreCase("error")) {
                                        if (jResponse.has("detail")) {
                                            if (jResponse.getString("detail").equalsIgnoreCase("invalid_token")) {
                                                // Compares whole URL strings, so the logout URL
                                                // matches only when it is character-for-character
                                                // equal to ApiHelper.URL_LOGOUT.
                                                if (mReques.url().toString().equals(ApiHelper.URL_LOGOUT)) {
                                                    mListener.onSuccess(strResponse);
                                                    mListener.onSuccess(jResponse);

                                                } else {
                                                    EventBus.getDefault().post(new GetProfileInfoEvent.InvalidTokenModel());
                                                    mListener.onInvalidToken();
                                                }

                                            } else {
                                                mListener.onSuccess(strResponse);
                                                mListener.onSuccess(jResponse);
                                            }

                                        } else {
                                            mListener.onSuccess(strResponse);
                                            mListener.onSuccess(jResponse);
                                        }
                                    } else if (jResponse.getString("result").equalsIgnoreCase("complete")) {
                                        mListener.onSuccess(strResponse);
                                        mListener.onSuccess(jResponse);
                                    } else if (jResponse.getString("result").equalsIgnoreCase("active")) {
                                        mListener.onSuccess(strResponse);
                                        mListener.onSuccess(jResponse);
                                    } else if (jResponse.getString("result").equalsIgnoreCase("blocked")) {
                                        mListener.onSuccess(strResponse);
                                        mListener.onSuccess(jResponse);
                                    } else if (jResponse.getString("result").equalsIgnoreCase("winner")
                                            || jResponse.getString("result").equalsIgnoreCase("notwinner")
                                            || jResponse.getString("result").equalsIgnoreCase("waitingtime")) {

                                        mListener.onSuccess(strResponse);
                                        mListener.onSuccess(jResponse);

                                    }
                                } else {
                                    // With no result field, the whole object is passed on as
                                    // success.
                                    mListener.onSuccess(strResponse);
                                    mListener.onSuccess(jResponse);
                                }

                            } catch (Exception ex) {
                                ((BaseOnActivity) mActivity).Log("ApiManager --> " + urlRequest + "\n ex = " + ex.toString());
                                mListener.onFail(new JSONObject());
                            }

                        } else {
                            ShowAlertDialog("ไม่สามารถติดต่อเซิฟเวอร์ได้");
                            mListener.onFail(new JSONObject());
                        }
                    }
                });
            } catch (Exception ex) {
                // Errors raised before the main-thread post, such as from reading the body, are
                // only logged, and the listener is not called.
                Log.e("apimanager-->response", "ex = " + ex.toString());
            }
        }
    };

    /**
     * Implemented in native-lib: doPostDataRaw uses the first as the AES key and the second as the
     * IV.
     */
    public native String stringFromJNI();
    public native String stringFromJNI1();

    /**
     * Sets a Basic Authorization header on every request that passes through a client it is added
     * to. As an inner class, each instance holds a reference to its ApiManager.
     */
    public class BasicAuthInterceptor implements Interceptor {
        /**
         * Encoded once, when the interceptor is constructed.
         */
        private String credentials = Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD");

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            return chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build());
        }
    }

    /**
     * Answers an authentication challenge by retrying the request with Basic credentials.
     */
    class ZoftinoAuthenticator implements Authenticator {
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            String credential = Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD");
            // Stop retrying once these credentials have already been sent
            if (credential.equals(response.request().header("Authorization"))) {
                return null;
            }
            return response.request().newBuilder().header("Authorization", credential).build();
        }
    }
}
