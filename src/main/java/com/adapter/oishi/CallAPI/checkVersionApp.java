/*
 * Runs one app-version request per object when built with an activity, params and callback.
 * callback.onPrepare fires first and synchronously, then ApiManager posts the params unchanged. Of
 * the response callbacks, only onInvalidToken is passed on to the caller. onDisconnect opens the
 * no-internet screen through the activity field, and success, update and failure responses are
 * dropped.
 */
package com.adapter.oishi.CallAPI;

import android.app.Activity;

import com.adapter.oishi.API.ApiManager;
import com.adapter.oishi.BaseObject.BaseOnActivity;

import org.json.JSONObject;

public class checkVersionApp {

    private ApiManager.ApiMangerParams params;
    private ResponseApi responseApi;
    private Activity mActivity;

    public checkVersionApp(){}

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setParams(ApiManager.ApiMangerParams params) {
        this.params = params;
    }
    public void setListener(ResponseApi callback){
        responseApi = callback;
    }

    public checkVersionApp(Activity mActivity, ApiManager.ApiMangerParams params,
                           ResponseApi callback) {

        // callback must be non-null. onPrepare runs before the ApiManager is even created, so
        // anything set up there is in place before any response.
        callback.onPrepare();
        ApiManager apiManager = new ApiManager(mActivity, new ApiManager.ApiManagerListener() {
            @Override
            public void onSuccess(JSONObject json) {

            }

            @Override
            public void onUpdateView(JSONObject json) {
            }

            @Override
            public void onSuccess(String str) {
            }

            @Override
            public void onFail(JSONObject json) {
            }

            @Override
            public void onDisconnect() {
                // Reads the field filled by setActivity, not the constructor's argument, so
                // nothing happens unless setActivity ran on this object before the disconnect
                // arrives.
                if(checkVersionApp.this.mActivity != null)
                    ((BaseOnActivity)checkVersionApp.this.mActivity).startActivityNoInternet();
            }

            @Override
            public void onInvalidToken() {
                callback.onInvalidToken();
            }
        });

        apiManager.doPostSOAP(params);
    }



    /**
     * Caller's hooks: onPrepare before the request, and onInvalidToken when ApiManager reports a
     * bad token.
     */
    public interface ResponseApi {
        void onPrepare();
        void onInvalidToken();

    }
}
