/*
 * Keeps the app's remote settings in step with a Firebase Realtime Database tree under
 * "Loyalty2020", where each top-level node keeps its value in a child. initial() reads the whole
 * tree once, copies each recognised node into a static field of ApiHelper, saves most of them
 * through SharePreferenceManager, and then passes the raw snapshot to the caller. Each track
 * method attaches a child listener to one node. When that node's "value" child changes, the
 * listener updates the same ApiHelper field and, for most nodes, posts an EventBus event for
 * screens to react to. Listeners stay attached until destroy() removes them and drops the shared
 * instance, and initial() starts by calling destroy().
 */
package com.adapter.oishi.Helper;

import android.text.TextUtils;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.adapter.oishi.BaseObject.SharePreferenceManager;
import com.adapter.oishi.EventBusModel.ActiveEvent;
import com.adapter.oishi.EventBusModel.AndroidVersionTrackEvent;
import com.adapter.oishi.EventBusModel.ChangeModeEvent;
import com.adapter.oishi.EventBusModel.ConsentVersionEvent;
import com.adapter.oishi.EventBusModel.ForceUpdateEvent;
import com.adapter.oishi.EventBusModel.IsAuctionFirstEvent;
import com.adapter.oishi.EventBusModel.MaxRegisterEvent;
import com.adapter.oishi.EventBusModel.RemainItemEvent;
import com.adapter.oishi.InterfaceListener.Listener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;

/**
 * Lazily created shared helper. The one object holds the database handle and the handle of each
 * listener it attaches, which is what lets destroy() find and remove those listeners later.
 */
public class FirebaseRealTimeHelper {

    /**
     * Built by the first getInstance() call and set back to null by destroy(), after which
     * getInstance() builds a new object.
     */
    private static FirebaseRealTimeHelper ourInstance;
    /**
     * Set by initial() and by every track method before they attach anything. destroy() returns at
     * once while it is null, so a null handle means nothing has been attached through this object
     * since the last destroy().
     */
    private FirebaseDatabase mDatabase;
    /**
     * Each listener field holds the object returned by addChildEventListener for one node, so
     * destroy() can remove exactly that listener from the same path. Calling a track method again
     * attaches another listener and keeps only the newest one in its field.
     */
    private ChildEventListener remainItemListener;
    private ChildEventListener modeListener;
    private ChildEventListener activeListener;
    private ChildEventListener activeTextListener;
    private ChildEventListener statusUpdateAppAndroidListener;
    private ChildEventListener androidVersionListener;
    private ChildEventListener androidVersionUpdateListener;
    private ChildEventListener maxRegisterListener;
    private ChildEventListener mailBoxListener;
    private ChildEventListener consentVersionListener;
    private ChildEventListener isAuctionFirstListener;

    /**
     * Returns the current shared helper and creates one when none exists, which includes the first
     * call after destroy().
     */
    public static FirebaseRealTimeHelper getInstance(){
        if(ourInstance == null){
            ourInstance = new FirebaseRealTimeHelper();
        }
        return ourInstance;
    }

    /**
     * Removes every listener this object has attached. Each removal builds a new reference to the
     * same node path the listener was added on, so the path strings here must match those in the
     * track methods.
     */
    public void destroy(){
        if(mDatabase == null) return;
        // A field that is still null belongs to a track method that was never called on this
        // object, and it is skipped.
        if(remainItemListener != null)
            mDatabase.getReference("Loyalty2020").child("remain_item").removeEventListener(remainItemListener);

        if(modeListener != null)
            mDatabase.getReference("Loyalty2020").child("mode").removeEventListener(modeListener);

        if(activeListener != null)
            mDatabase.getReference("Loyalty2020").child("active").removeEventListener(activeListener);

        if(activeTextListener != null)
            mDatabase.getReference("Loyalty2020").child("active_text").removeEventListener(activeTextListener);

        if(statusUpdateAppAndroidListener != null)
            mDatabase.getReference("Loyalty2020").child("status_update_app_android").removeEventListener(statusUpdateAppAndroidListener);

        if(androidVersionListener != null)
            mDatabase.getReference("Loyalty2020").child("android_version").removeEventListener(androidVersionListener);

        if(androidVersionUpdateListener != null)
            mDatabase.getReference("Loyalty2020").child("android_version_update").removeEventListener(androidVersionUpdateListener);

        if(maxRegisterListener != null)
            mDatabase.getReference("Loyalty2020").child("max_register").removeEventListener(maxRegisterListener);

        if(mailBoxListener != null)
            mDatabase.getReference("Loyalty2020").child("mailboxToken").removeEventListener(mailBoxListener);

        if(consentVersionListener != null)
            mDatabase.getReference("Loyalty2020").child("consent_version").removeEventListener(consentVersionListener);

        if(isAuctionFirstListener != null)
            mDatabase.getReference("Loyalty2020").child("isAuctionFirst").removeEventListener(isAuctionFirstListener);

        // Clearing both fields means the next getInstance() returns a new helper whose listener
        // fields all start as null. Listeners attached after that belong to the new object.
        mDatabase = null;
        ourInstance = null;
    }

    /**
     * Loads every settings node once and reports through listener.onSuccess with the raw snapshot.
     * The result arrives later on the database callback, not before this method returns.
     */
    public void initial(final Listener.GetURLFormFirebaseListener listener){
        // Running destroy() first stops tracking listeners from an earlier run before the values
        // are reloaded. It also clears the shared instance, so getInstance() called afterwards
        // returns a different object from this one.
        destroy();
        // FirebaseDatabase.getInstance() gives the default database, so this method and every
        // track method read the same tree.
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = mDatabase.getReference("Loyalty2020");

        // A single-value read fires once with the whole "Loyalty2020" tree and is then dropped.
        // Later edits reach the app only through the track methods.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each top-level node keeps its value in a child; copy it into ApiHelper and cache it
                for (DataSnapshot data : dataSnapshot.getChildren()){
                    // The inner loop ignores each child's own key and applies every child of a
                    // node in turn, so if a node has two children the last one's value is kept. A
                    // node with no children changes nothing. For example, node "mode" with one
                    // child holding "B" sets ApiHelper.mode to "B" and saves "B" under "mode".
                    for(DataSnapshot snp : data.getChildren()) {
                        String key = data.getKey();
                        // The branch is chosen by the parent node's name. A node name that matches
                        // no branch below is skipped without any effect.
                        if(key.equals("active")){
                            // Empty text means 0, as in trackActive(). Text like "1" gives 1,
                            // while non-numeric text throws inside this callback, so the
                            // remaining keys and listener.onSuccess are never reached.
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.active = 0;
                            }else{
                                ApiHelper.active = Integer.valueOf(snp.getValue().toString());
                            }
                            // Saved under the node name, as most branches below are. Branches that
                            // use a different key, or that do not save at all, are noted where
                            // they occur.
                            SharePreferenceManager.save("active", ApiHelper.active);
                        }else if(key.equals("active_text")){
                            // This text is only copied into ApiHelper and is not saved, unlike the
                            // other values around it.
                            ApiHelper.active_text = snp.getValue().toString();
                        }else if(key.equals("android_version")){
                            // String branches call toString() on the stored value, so a numeric
                            // node such as 3 ends up as the text "3".
                            ApiHelper.android_version = snp.getValue().toString();
                            SharePreferenceManager.save("android_version", ApiHelper.android_version);
                        }else if(key.equals("android_version_update")){
                            ApiHelper.android_version_update = snp.getValue().toString();
                            SharePreferenceManager.save("android_version_update", ApiHelper.android_version_update);
                        }else if(key.equals("api_checkAppToken")){
                            ApiHelper.URL_API_CHECK_TOKEN = snp.getValue().toString();
                            SharePreferenceManager.save("api_checkAppToken", ApiHelper.URL_API_CHECK_TOKEN);
                        }else if(key.equals("api_checkCollectStatus")){
                            ApiHelper.URL_CHECK_COLLECT_STATUS = snp.getValue().toString();
                            SharePreferenceManager.save("api_checkCollectStatus", ApiHelper.URL_CHECK_COLLECT_STATUS);
                        }else if(key.equals("api_check_collect_status_2021")){
                            ApiHelper.URL_CHECK_COLLECT_STATUS_2021 = snp.getValue().toString();
                            SharePreferenceManager.save("api_check_collect_status_2021", ApiHelper.URL_CHECK_COLLECT_STATUS_2021);
                        }else if(key.equals("api_checkCountry")){
                            ApiHelper.URL_CHECK_COUNTRY = snp.getValue().toString();
                            SharePreferenceManager.save("api_checkCountry", ApiHelper.URL_CHECK_COUNTRY);
                        }else if(key.equals("api_forgotPass")){
                            ApiHelper.URL_FORGOT_PASSWORD = snp.getValue().toString();
                            SharePreferenceManager.save("api_forgotPass", ApiHelper.URL_FORGOT_PASSWORD);
                        }else if(key.equals("api_getBanner")){
                            ApiHelper.URL_BANNER_LIST = snp.getValue().toString();
                            SharePreferenceManager.save("api_getBanner", ApiHelper.URL_BANNER_LIST);
                        }else if(key.equals("api_getFriend")){
                            ApiHelper.URL_PROFILE_GET_FRIEND = snp.getValue().toString();
                            SharePreferenceManager.save("api_getFriend", ApiHelper.URL_PROFILE_GET_FRIEND);
                        }else if(key.equals("api_getInfo")){
                            ApiHelper.URL_GET_INFO = snp.getValue().toString();
                            SharePreferenceManager.save("api_getInfo", ApiHelper.URL_GET_INFO);
                        }else if(key.equals("api_login")){
                            ApiHelper.URL_LOGIN = snp.getValue().toString();
                            SharePreferenceManager.save("api_login", ApiHelper.URL_LOGIN);
                        }else if(key.equals("api_logout")){
                            ApiHelper.URL_LOGOUT = snp.getValue().toString();
                            SharePreferenceManager.save("api_logout", ApiHelper.URL_LOGOUT);
                        }else if(key.equals("api_pointCollect")){
                            ApiHelper.URL_POINT_COLLECT = snp.getValue().toString();
                            SharePreferenceManager.save("api_pointCollect", ApiHelper.URL_POINT_COLLECT);
                        } else if(key.equals("api_point_collect_2021")){
                            ApiHelper.URL_POINT_COLLECT_2021 = snp.getValue().toString();
                            SharePreferenceManager.save("api_pointCollect_2021", ApiHelper.URL_POINT_COLLECT_2021);
                        } else if(key.equals("api_register")){
                            ApiHelper.URL_REGISTER = snp.getValue().toString();
                            SharePreferenceManager.save("api_register", ApiHelper.URL_REGISTER);
                        }else if(key.equals("api_registerEnc")){
                            ApiHelper.URL_REGISTER_ENC = snp.getValue().toString();
                            SharePreferenceManager.save("api_registerEnc", ApiHelper.URL_REGISTER_ENC);
                        }else if(key.equals("api_rewardList")){
                            ApiHelper.URL_REWARD_LIST = snp.getValue().toString();
                            SharePreferenceManager.save("api_rewardList", ApiHelper.URL_REWARD_LIST);
                        }else if(key.equals("api_rewardLog")){
                            ApiHelper.URL_REWARD_LOG = snp.getValue().toString();
                            SharePreferenceManager.save("api_rewardLog", ApiHelper.URL_REWARD_LOG);
                        }else if(key.equals("api_flashdeal_itemlist")){
                            // Saved under "api_flashdeal" rather than the node name
                            // "api_flashdeal_itemlist".
                            ApiHelper.URL_FLASH_DEAL_ITEM_LIST = snp.getValue().toString();
                            SharePreferenceManager.save("api_flashdeal", ApiHelper.URL_FLASH_DEAL_ITEM_LIST);
                        }else if(key.equals("api_rewardRedeem")){
                            ApiHelper.URL_REWARD_REDEEM = snp.getValue().toString();
                            SharePreferenceManager.save("api_rewardRedeem", ApiHelper.URL_REWARD_REDEEM);
                        }else if(key.equals("api_flash_deal_redeem")){
                            ApiHelper.URL_REWARD_REDEEM_FLASH_DEAL = snp.getValue().toString();
                            SharePreferenceManager.save("api_flash_deal_redeem", ApiHelper.URL_REWARD_REDEEM_FLASH_DEAL);
                        }else if(key.equals("api_lucky_list")){
                            ApiHelper.URL_LUCKY_LIST = snp.getValue().toString();
                            SharePreferenceManager.save("api_lucky_list", ApiHelper.URL_LUCKY_LIST);
                        }else if(key.equals("api_lucky_redeem")){
                            ApiHelper.URL_LUCKY_REDEEM = snp.getValue().toString();
                            SharePreferenceManager.save("api_lucky_redeem", ApiHelper.URL_LUCKY_REDEEM);
                        }else if(key.equals("api_stat")){
                            ApiHelper.URL_STAT = snp.getValue().toString();
                            SharePreferenceManager.save("api_stat", ApiHelper.URL_STAT);
                        }else if(key.equals("api_updateAddress")){
                            ApiHelper.URL_UPDATE_PROFILE_ADDRESS = snp.getValue().toString();
                            SharePreferenceManager.save("api_updateAddress", ApiHelper.URL_UPDATE_PROFILE_ADDRESS);
                        }else if(key.equals("api_updateLang")){
                            ApiHelper.URL_UPDATE_PROFILE_LANG = snp.getValue().toString();
                            SharePreferenceManager.save("api_updateLang", ApiHelper.URL_UPDATE_PROFILE_LANG);
                        }else if(key.equals("api_updatePass")){
                            ApiHelper.URL_UPDATE_PROFILE_PASSWORD = snp.getValue().toString();
                            SharePreferenceManager.save("api_updatePass", ApiHelper.URL_UPDATE_PROFILE_PASSWORD);
                        }else if(key.equals("api_updateProfilePic")){
                            ApiHelper.URL_UPDATE_PROFILE_PIC = snp.getValue().toString();
                            SharePreferenceManager.save("api_updateProfilePic", ApiHelper.URL_UPDATE_PROFILE_PIC);
                        }else if (key.equals("api_check_existing_email")){
                            ApiHelper.URL_CHECK_EXISTING_EMAIL = snp.getValue().toString();
                            SharePreferenceManager.save("api_check_existing_email", ApiHelper.URL_CHECK_EXISTING_EMAIL);
                        }else if (key.equals("api_check_existing_mobile")){
                            ApiHelper.URL_CHECK_EXISTING_MOBILE = snp.getValue().toString();
                            SharePreferenceManager.save("api_check_existing_mobile", ApiHelper.URL_CHECK_EXISTING_MOBILE);
                        }
                            else if(key.equals("appFlyer_DevKey")){
                            ApiHelper.AF_DEV_KEY = snp.getValue().toString();
                            SharePreferenceManager.save("appFlyer_DevKey", ApiHelper.AF_DEV_KEY);
                        }else if(key.equals("appFlyer_id")){
                            ApiHelper.AF_DEV_ID = snp.getValue().toString();
                            SharePreferenceManager.save("appFlyer_id", ApiHelper.AF_DEV_ID);
                        }else if(key.equals("max_register")){
                            // Uses the same empty-to-zero rule as active: "" gives 0 and "50"
                            // gives 50. Text that is not a number throws before onSuccess is
                            // called.
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.maxRegister = 0;
                            }else{
                                ApiHelper.maxRegister = Integer.valueOf(snp.getValue().toString());
                            }
                            SharePreferenceManager.save("max_register", ApiHelper.maxRegister);
                        }else if(key.equals("mailboxToken")){
                            ApiHelper.mailboxToken = snp.getValue().toString();
                            SharePreferenceManager.save("mailboxToken", ApiHelper.mailboxToken);
                        }else if(key.equals("mode")){
                            ApiHelper.mode = snp.getValue().toString();
                            SharePreferenceManager.save("mode", ApiHelper.mode);
                        }else if(key.equals("webview_condition")){
                            ApiHelper.webview_condition = snp.getValue().toString();
                            SharePreferenceManager.save("webview_condition", ApiHelper.webview_condition);
                        }else if(key.equals("webview_contact")){
                            ApiHelper.webview_contact = snp.getValue().toString();
                            SharePreferenceManager.save("webview_contact", ApiHelper.webview_contact);
                        }else if(key.equals("webview_history")){
                            ApiHelper.webview_history = snp.getValue().toString();
                            SharePreferenceManager.save("webview_history", ApiHelper.webview_history);
                        }else if(key.equals("webview_noti")){
                            ApiHelper.webview_noti = snp.getValue().toString();
                            SharePreferenceManager.save("webview_noti", ApiHelper.webview_noti);
                        }else if(key.equals("remain_item")){
                            // Empty text means 0, as in trackRemainItem().
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.remain_item = 0;
                            }else{
                                ApiHelper.remain_item = Integer.valueOf(snp.getValue().toString());
                            }
                            SharePreferenceManager.save("remain_item", ApiHelper.remain_item);
                        }else if(key.equals("fb_id")){
                            ApiHelper.fb_id = snp.getValue().toString();
                            SharePreferenceManager.save("fb_id", ApiHelper.fb_id);
                        }else if(key.equals("term_condition")){
                            // Where a line break is wanted, the stored text holds a backslash
                            // followed by n. replace turns each such pair into a real newline, so
                            // the literal text A\nB becomes two lines. The next three branches do
                            // the same.
                            ApiHelper.termCondition = snp.getValue().toString().replace("\\n","\n");
                            SharePreferenceManager.save("term_condition", ApiHelper.termCondition);
                        }else if(key.equals("accept1")){
                            ApiHelper.accept1 = snp.getValue().toString().replace("\\n","\n");
                            SharePreferenceManager.save("accept1", ApiHelper.accept1);
                        }else if(key.equals("accept2")){
                            ApiHelper.accept2 = snp.getValue().toString().replace("\\n","\n");
                            SharePreferenceManager.save("accept2", ApiHelper.accept2);
                        }else if(key.equals("consent_topic")){
                            ApiHelper.consentTopic = snp.getValue().toString().replace("\\n","\n");
                            // Saved under "consentTopic", a different spelling from the node name
                            // "consent_topic".
                            SharePreferenceManager.save("consentTopic", ApiHelper.consentTopic);
                        }else if(key.equals("api_consent")){
                            // Saved under the short key "consent" rather than the node name
                            // "api_consent".
                            ApiHelper.URL_CONSENT = snp.getValue().toString();
                            SharePreferenceManager.save("consent", ApiHelper.URL_CONSENT);
                        }else if(key.equals("api_checkConsent")){
                            ApiHelper.URL_CHECK_CONSENT = snp.getValue().toString();
                            SharePreferenceManager.save("api_checkConsent", ApiHelper.URL_CHECK_CONSENT);
                        }else if(key.equals("status_update_app_android")){
                            // The parsed number goes into ApiHelper.status_update_app and is saved
                            // as "status_update_app", the same key that trackeForceUpdate()
                            // writes. This lets the saved value reflect whichever of the two ran
                            // last.
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.status_update_app = 0;
                            }else{
                                ApiHelper.status_update_app = Integer.valueOf(snp.getValue().toString());
                            }
                            SharePreferenceManager.save("status_update_app", ApiHelper.status_update_app);
                        }else if(key.equals("api_auction_list")){
                            // Both branches end with the same text, because an empty value already
                            // is the empty string. The auction URL branches below follow the same
                            // form and are saved under their node names.
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_AUCTION_LIST = "";
                            }else{
                                ApiHelper.URL_AUCTION_LIST = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_auction_list", ApiHelper.URL_AUCTION_LIST);
                        }else if(key.equals("api_auction_list")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_AUCTION_LIST = "";
                            }else{
                                ApiHelper.URL_AUCTION_LIST = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_auction_list",ApiHelper.URL_AUCTION_LIST);
                        }else if(key.equals("api_auction_items")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_AUCTION_ITEMS = "";
                            }else{
                                ApiHelper.URL_AUCTION_ITEMS = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_auction_items",ApiHelper.URL_AUCTION_ITEMS);
                        }else if(key.equals("api_auction_join")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_AUCTION_JOIN = "";
                            }else{
                                ApiHelper.URL_AUCTION_JOIN = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_auction_join",ApiHelper.URL_AUCTION_JOIN);
                        }else if(key.equals("api_auction_place")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_AUCTION_PLACE = "";
                            }else{
                                ApiHelper.URL_AUCTION_PLACE = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_auction_place",ApiHelper.URL_AUCTION_PLACE);
                        }else if(key.equals("api_check_auction_finish")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_CHECK_AUCTION_FINISH = "";
                            }else{
                                ApiHelper.URL_CHECK_AUCTION_FINISH = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_check_auction_finish",ApiHelper.URL_CHECK_AUCTION_FINISH);
                        }else if(key.equals("api_server_time")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_SERVER_TIME = "";
                            }else{
                                ApiHelper.URL_SERVER_TIME = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_server_time",ApiHelper.URL_SERVER_TIME);
                        }else if(key.equals("api_auction_summary")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_AUCTION_SUMMARY = "";
                            }else{
                                ApiHelper.URL_AUCTION_SUMMARY = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_auction_summary",ApiHelper.URL_AUCTION_SUMMARY);
                        }else if(key.equals("api_auction_winner_save")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_AUCTION_WINNER_SAVE = "";
                            }else{
                                ApiHelper.URL_AUCTION_WINNER_SAVE = snp.getValue().toString();
                            }
                            SharePreferenceManager.save("api_auction_winner_save",ApiHelper.URL_AUCTION_WINNER_SAVE);
                        }else if(key.equals("isAuctionFirst")){
                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so "TRUE" gives true while "yes" or "1" give false. The try block
                            // turns any exception, such as one from a null value, into a log line,
                            // keeps the old flag and lets the loop go on. The flag is not saved.
                            try {
                                if (TextUtils.isEmpty(snp.getValue().toString())) {
                                    ApiHelper.isAuctionFirst = false;
                                } else {
                                    ApiHelper.isAuctionFirst = Boolean.parseBoolean(snp.getValue().toString());
                                }
                            }catch (Exception ex){
                                BaseOnActivity.getInstance().Log("ex = "+ex.toString());
                            }

                        }else if(key.equals("consent_version")){
                            // Parsed with Float.valueOf, so "2" gives 2.0 and "1.5" gives 1.5.
                            // Non-numeric text throws here as well. This value and the
                            // expire-notify URL below are set in ApiHelper only and are not saved.
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.consentVersion = 0;
                            }else{
                                ApiHelper.consentVersion = Float.valueOf(snp.getValue().toString());
                            }
                        }else if(key.equals("api_update_expire_notify")){
                            if(TextUtils.isEmpty(snp.getValue().toString())){
                                ApiHelper.URL_UPDATE_NOTIFY_POINT_EXPIRE = "";
                            }else{
                                ApiHelper.URL_UPDATE_NOTIFY_POINT_EXPIRE = snp.getValue().toString();
                            }
                        }
                    }
                }

                // Reached only if every branch above ran without throwing. The caller gets the
                // whole snapshot and can read nodes that are not handled here.
                listener.onSuccess(dataSnapshot);
            }

            // A cancelled read ends here with no call to listener, so onSuccess is the only signal
            // the caller ever receives.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Listens for changes under consent_version. Only onChildChanged does any work, so the value
     * present when the listener is attached is not delivered. The starting value must come from
     * initial().
     */
    public  void trackConsentVersion(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("consent_version");
        consentVersionListener =  dbRef.addChildEventListener(new ChildEventListener() {
            // Left empty. The database calls this for each existing child on attach and again for
            // new children, and both cases are ignored.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Only a child named "value" updates the field. A change to any other child still
                // posts the event, and subscribers then see the unchanged version.
                if(dataSnapshot.getKey().equals("value")) {
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.consentVersion = 0;
                    }else{
                        ApiHelper.consentVersion = Float.valueOf(dataSnapshot.getValue().toString());
                    }
                }
                // The event carries no data, so subscribers read ApiHelper.consentVersion. That
                // value is not saved to SharePreferenceManager on this path.
                EventBus.getDefault().post(new ConsentVersionEvent());
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            // On cancellation no event is posted, and ApiHelper keeps the last value it received.
            // The same holds for every track method below.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows the isAuctionFirst node and republishes the flag on each change of one of its
     * children, using the same parsing as initial().
     */
    public void trackIsFirstAuction(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("isAuctionFirst");
        isAuctionFirstListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    // Only "true" in any letter case sets the flag. A null value or any other
                    // exception is logged, and the previous flag is kept and still posted below.
                    try {
                        if (TextUtils.isEmpty(dataSnapshot.getValue().toString())) {
                            ApiHelper.isAuctionFirst = false;
                        } else {
                            ApiHelper.isAuctionFirst = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                        }
                    }catch (Exception ex){
                        BaseOnActivity.getInstance().Log("ex = "+ex.toString());
                    }
                }
                // The event copies the flag at the time it is posted, so a subscriber gets that
                // value even if ApiHelper changes again before it handles the event.
                IsAuctionFirstEvent remoteDataEvent = new IsAuctionFirstEvent();
                remoteDataEvent.isAuctionFirst = ApiHelper.isAuctionFirst;
                EventBus.getDefault().post(remoteDataEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows remain_item and posts the current count on each change of one of its children. This
     * path does not save the count, so the saved copy stays at what initial() loaded.
     */
    public void trackRemainItem(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("remain_item");
        remainItemListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    // An empty value gives 0 and "12" gives 12. Non-numeric text throws
                    // NumberFormatException out of the callback before the event is posted.
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.remain_item = 0;
                    }else{
                        ApiHelper.remain_item = Integer.valueOf(dataSnapshot.getValue().toString());
                    }
                }
                BaseOnActivity.getInstance().Log("onAnnounceEvent , remain_item");
                // The event is posted even when the changed child is not "value". It then carries
                // the count that was already in ApiHelper.
                RemainItemEvent remoteDataEvent = new RemainItemEvent();
                remoteDataEvent.remainItem = ApiHelper.remain_item;
                EventBus.getDefault().post(remoteDataEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows max_register with the same empty-to-zero parsing as initial(), and posts the limit
     * in a MaxRegisterEvent.
     */
    public  void trackMaxRegister(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("max_register");
        maxRegisterListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.maxRegister = 0;
                    }else{
                        ApiHelper.maxRegister = Integer.valueOf(dataSnapshot.getValue().toString());
                    }
                }
                // Unlike initial(), this path does not write max_register to
                // SharePreferenceManager, so the saved value stays at what initial() loaded.
                MaxRegisterEvent remoteDataEvent = new MaxRegisterEvent();
                remoteDataEvent.maxRegister = ApiHelper.maxRegister;
                EventBus.getDefault().post(remoteDataEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows mailboxToken and only replaces ApiHelper.mailboxToken. No event is posted and
     * nothing is saved, so readers see the new token the next time they read the field.
     */
    public void trackMailboxToken(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("mailboxToken");
        mailBoxListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    ApiHelper.mailboxToken = dataSnapshot.getValue().toString();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows mode and posts the new text in a ChangeModeEvent so screens can switch what they
     * show.
     */
    public void trackMode(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("mode");
        modeListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    // Both branches give the same text for an empty value. A non-empty value is
                    // stored exactly as read.
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.mode = "";
                    }else{
                        ApiHelper.mode = dataSnapshot.getValue().toString();
                    }
                }
                BaseOnActivity.getInstance().Log("onAnnounceEvent , onGetDataFromFireBaseCompleteEvent");
                ChangeModeEvent remoteDataEvent = new ChangeModeEvent();
                remoteDataEvent.mode = ApiHelper.mode;
                EventBus.getDefault().post(remoteDataEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows active. An empty value gives 0 and "2" gives 2, and the result is posted in an
     * ActiveEvent.
     */
    public void trackActive(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("active");
        activeListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.active = 0;
                    }else{
                        ApiHelper.active = Integer.valueOf(dataSnapshot.getValue().toString());
                    }
                }
                ActiveEvent remoteDataEvent = new ActiveEvent();
                remoteDataEvent.modeActive = ApiHelper.active;
                EventBus.getDefault().post(remoteDataEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows active_text. It posts the same ActiveEvent type as trackActive(), carrying
     * ApiHelper.active rather than the text, so a subscriber that wants the text must read
     * ApiHelper.active_text.
     */
    public void trackActiveText(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("active_text");
        activeTextListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.active_text = "";
                    }else{
                        ApiHelper.active_text = dataSnapshot.getValue().toString();
                    }
                }
                // EventBus dispatches by event type, so each ActiveEvent subscriber receives
                // events from both nodes and cannot tell from the event which one changed.
                ActiveEvent remoteDataEvent = new ActiveEvent();
                remoteDataEvent.modeActive = ApiHelper.active;
                EventBus.getDefault().post(remoteDataEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows status_update_app_android. Each change of one of its children is parsed as an int,
     * saved and posted in a ForceUpdateEvent.
     */
    public void trackeForceUpdate(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("status_update_app_android");
        statusUpdateAppAndroidListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.status_update_app = 0;
                    }else{
                        ApiHelper.status_update_app = Integer.valueOf(dataSnapshot.getValue().toString());
                    }
                }
                // Saving runs even when the changed child is not "value", in which case it
                // rewrites the current number. Because this key is shared with initial(), the
                // saved value reflects whichever of the two ran last.
                SharePreferenceManager.save("status_update_app", ApiHelper.status_update_app);
                ForceUpdateEvent forceUpdateEvent = new ForceUpdateEvent();
                forceUpdateEvent.stateUpdate = ApiHelper.status_update_app;
                EventBus.getDefault().post(forceUpdateEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows android_version. Both branches store the text unchanged, an empty value included,
     * before it is saved and announced.
     */
    public void trackeAndroidVersion(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("android_version");
        androidVersionListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.android_version = dataSnapshot.getValue().toString();
                    }else{
                        ApiHelper.android_version = dataSnapshot.getValue().toString();
                    }
                }
                SharePreferenceManager.save("android_version", ApiHelper.android_version);
                // The event carries no data, so subscribers compare ApiHelper.android_version and
                // android_version_update themselves.
                AndroidVersionTrackEvent androidVersionTrackEvent = new AndroidVersionTrackEvent();
                EventBus.getDefault().post(androidVersionTrackEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Follows android_version_update in the same way. It posts the same event type as
     * trackeAndroidVersion(), so a subscriber cannot tell which of the two nodes changed and
     * should read both fields.
     */
    public void trackeAndroidVersionUpdate(){
        mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mDatabase.getReference("Loyalty2020").child("android_version_update");
        androidVersionUpdateListener =  dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getKey().equals("value")) {
                    if(TextUtils.isEmpty(dataSnapshot.getValue().toString())){
                        ApiHelper.android_version_update = dataSnapshot.getValue().toString();
                    }else{
                        ApiHelper.android_version_update = dataSnapshot.getValue().toString();
                    }
                }
                // Saved under the node name, the same key initial() uses, so the saved copy tracks
                // each change that arrives here.
                SharePreferenceManager.save("android_version_update", ApiHelper.android_version_update);
                AndroidVersionTrackEvent androidVersionTrackEvent = new AndroidVersionTrackEvent();
                EventBus.getDefault().post(androidVersionTrackEvent);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
