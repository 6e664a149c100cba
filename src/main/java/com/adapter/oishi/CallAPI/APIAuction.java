/*
 * Only the three-argument constructor sends a request: it stores its arguments, calls onPrepare,
 * then posts params through an ApiManager whose listener parses the answer and reports to that
 * same callback. The no-argument constructor and the setters only store fields and start nothing.
 * Outcomes split three ways: an incomplete or unreadable answer reaches onSuccess with null,
 * onFail is only logged, and an invalid token is passed on to onInvalidToken.
 */
package com.adapter.oishi.CallAPI;

import android.app.Activity;

import com.adapter.oishi.API.ApiManager;
import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.adapter.oishi.Model.AuctionModel;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the given params (their jRequest as a JSON body) to params.url and hands back the auction
 * list of the answer ("items", one AuctionModel each). An answer that is not "complete" gives null.
 */
public class APIAuction {

    private ApiManager.ApiMangerParams params;
    private ResponseApi responseApi;
    private Activity mActivity;

    public APIAuction(){}

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setParams(ApiManager.ApiMangerParams params) {
        this.params = params;
    }

    public void setListener(ResponseApi callback){
        responseApi = callback;
    }

    /**
     * Calls onPrepare synchronously before the request is posted, so callback must be non-null.
     */
    public APIAuction(Activity mActivity, ApiManager.ApiMangerParams params, final ResponseApi callback) {
        this.mActivity = mActivity;
        this.params = params;
        this.responseApi = callback;

        callback.onPrepare();
        ApiManager apiManager = new ApiManager(mActivity, new ApiManager.ApiManagerListener() {
            @Override
            public void onSuccess(JSONObject json) {
                ArrayList<AuctionModel> arlstAuction = null;
                try {
                    // A null answer or any result other than "complete" leaves the list null; the
                    // check ignores case, so "COMPLETE" also counts.
                    if (json != null && "complete".equalsIgnoreCase(json.optString("result"))) {
                        // From here a complete answer yields a list, empty when "items" is
                        // missing: {"result":"complete"} gives an empty list, not null.
                        arlstAuction = new ArrayList<>();
                        JSONArray items = json.optJSONArray("items");
                        if (items != null) {
                            Gson gson = new Gson();
                            for (int i = 0; i < items.length(); i++) {
                                // Each element is turned back into JSON text and read by Gson; one
                                // unreadable element throws, and the catch below discards the
                                // whole list.
                                arlstAuction.add(gson.fromJson(items.get(i).toString(), AuctionModel.class));
                            }
                        }
                    }
                } catch (Exception ex) {
                    BaseOnActivity.getInstance().Log("APIAuction ex = " + ex.toString());
                    arlstAuction = null;
                }
                callback.onSuccess(arlstAuction);
            }

            @Override
            public void onUpdateView(JSONObject json) {
            }

            @Override
            public void onSuccess(String str) {
            }

            // The callback is not told, so the caller gets neither onSuccess nor onInvalidToken
            // for this answer.
            @Override
            public void onFail(JSONObject json) {
                BaseOnActivity.getInstance().Log("APIAuction onFail = " + json);
            }

            @Override
            public void onDisconnect() {
                // A host that is not a BaseOnActivity gets no sign of the lost connection.
                if (APIAuction.this.mActivity instanceof BaseOnActivity)
                    ((BaseOnActivity) APIAuction.this.mActivity).startActivityNoInternet();
            }

            @Override
            public void onInvalidToken() {
                callback.onInvalidToken();
            }
        });

        apiManager.doPostRequest(params);
    }

    public interface ResponseApi {
        void onPrepare();
        void onSuccess(ArrayList<AuctionModel> arlstAuction);
        void onInvalidToken();
    }
}
