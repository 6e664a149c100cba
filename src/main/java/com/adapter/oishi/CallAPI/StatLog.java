/*
 * Sends one statistics POST per object for a promo event, with no result returned to the caller.
 * Each constructor fills a request map with the fixed "stat" and "param1" values plus the caller's
 * values. It points the params at ApiHelper.URL_STAT with no progress dialog and hands them to
 * callApi. callApi posts them through ApiManager.doPostSOAP and ignores every response callback
 * except onDisconnect, which opens the no-internet screen through the activity stored by
 * setActivity.
 */
package com.adapter.oishi.CallAPI;

import android.app.Activity;
import android.text.TextUtils;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.API.ApiManager;
import com.adapter.oishi.BaseObject.BaseOnActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class StatLog {

    private ApiManager.ApiMangerParams params;
    private Activity mActivity;

    public StatLog(){}

    public void setActivity(Activity activity){
        mActivity = activity;
    }

    /**
     * Sends at once on construction, and unlike the promo-code constructor it does not check
     * URL_STAT first.
     */
    public StatLog(Activity activity, String param2, String param3){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("stat", "oishipromo");
        map.put("param1", "android"); //Device
        map.put("param2", param2);
        map.put("param3", param3);

        ApiManager.ApiMangerParams params = new ApiManager.ApiMangerParams();
        params.url = ApiHelper.URL_STAT;
        params.mHMRequest = map;
        params.isShowDialog = false;
        callApi(activity, params);

    }

    public StatLog(Activity activity, String promoCode){
        // When the stat URL is null or empty, the constructor returns before any map or ApiManager
        // is built, so nothing is sent.
        if(TextUtils.isEmpty(ApiHelper.URL_STAT)){
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("stat", "oishipromo");
        map.put("param1", "android"); //Device
        map.put("param2", promoCode);

        ApiManager.ApiMangerParams params = new ApiManager.ApiMangerParams();
        params.url = ApiHelper.URL_STAT;
        params.mHMRequest = map;
        params.isShowDialog = false;
        callApi(activity, params);
    }

    /**
     * The mActivity parameter hides the field and only builds the ApiManager. onDisconnect reads
     * the field set by setActivity instead, so the no-internet screen opens only if setActivity
     * ran on this object before the disconnect is reported.
     */
    private void callApi(Activity mActivity, ApiManager.ApiMangerParams params) {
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
                // The cast needs the activity stored by setActivity to be a BaseOnActivity.
                if(StatLog.this.mActivity != null)
                    ((BaseOnActivity)StatLog.this.mActivity).startActivityNoInternet();
            }

            @Override
            public void onInvalidToken() {

            }
        });

        apiManager.doPostSOAP(params);
    }
}
