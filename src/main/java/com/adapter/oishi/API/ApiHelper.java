/*
 * Holds app-wide settings as public static fields: endpoint URL strings, version, consent and
 * display values, and a shared list of video call records. Every URL field starts as an empty
 * string and any caller can reassign it, so readers see whatever value was last written. The
 * nested model class carries one video call's media links, checksums and timing and layout
 * numbers, and the two methods at the end return fixed database node names.
 */
package com.adapter.oishi.API;

import java.io.Serializable;
import java.util.ArrayList;

public class ApiHelper {
    public static String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    static final String ROOT_FIRE_BASE_SUMMER_2019 = "Loyalty2020";
    public static final String ROOT_FIRE_BASE = "Loyalty2020";
    public static final boolean isTest = false;
    public static int remain_item = 0;
    public static boolean isAuctionFirst = false;

    public static ArrayList<VideoCallModel> arLstVideoCall = new ArrayList<>();
    /**
     * The list field is public and not final, so a caller may set it to null; this getter puts a
     * new empty list back in that case, so the result is never null. It returns the shared
     * instance itself, so additions made through it are seen by every other reader.
     */
    public static ArrayList<VideoCallModel> getListVideoCall(){
        if(arLstVideoCall == null) arLstVideoCall = new ArrayList<>();
        return arLstVideoCall;
    }

    //version
    public static String android_version ="";
    public static String android_version_update ="";
    public static String AF_DEV_ID ="";

    //online shop
    public static String
            URL_REWARD_LIST = "",
            URL_SERVER_TIME = "",
            URL_CHECK_COLLECT_STATUS_2021 = "",
            URL_CHECK_COUNTRY = "",
            URL_POINT_COLLECT_2021 = "",
            URL_LUCKY_LIST = "",
            URL_LUCKY_REDEEM = "",
            URL_REWARD_REDEEM = "",
            URL_BANNER_LIST = "",
            URL_FLASH_DEAL_ITEM_LIST = "",
            URL_REWARD_REDEEM_FLASH_DEAL = "";

    //auction
    public static String
            URL_AUCTION_LIST = "",
            URL_AUCTION_JOIN = "",
            URL_AUCTION_PLACE = "",
            URL_AUCTION_ITEMS = "",
            URL_AUCTION_SUMMARY = "",
            URL_CHECK_AUCTION_FINISH = "",
            URL_AUCTION_WINNER_SAVE="",
            URL_GET_INFO = "";

    /**
     * These consent and display values start at zero, empty or "day" until a caller assigns them.
     */
    public static int maxRegister = 0;
    public static float consentVersion = 0;
    public static String consentTopic = "";
    public static String mode = "day";
    public static String termCondition = "";
    public static String accept1 = "";
    public static String accept2 = "";

    //mailbox
    public static String mailboxToken = "";
    public static String fb_id = "";

    //activity template
    public static int active = -1;
    public static String active_text = "";
    public static String webview_contact = "";
    public static String webview_condition = "";
    public static String webview_history = "";
    public static String webview_noti = "";
    public static int status_update_app = -1;
    public static String
            URL_POINT_COLLECT = "",
            URL_CHECK_COLLECT_STATUS = "";

    /**
     * Implements Serializable so instances can go through Java serialization; every field is
     * public and starts as an empty string or zero.
     */
    public static class VideoCallModel implements Serializable {
        public String high = "";
        public String high_md5 = "";
        public String low = "";
        public String low_md5 = "";
        public String snapshot = "";
        public String snapshot_md5 = "";
        public double snaptime = 0.0,critical_time = 0.0;
        public int version = 0, connect_time = 0;
        public double camera_top_percent = 0.0,camera_left_percent = 0.0;
        public double camera_top_ipad_percent = 0.0,camera_left_ipad_percent = 0.0;
        public double offset_percent = 0.0;
        @Override
        public String toString() {
            // Prints only the three links and two timing values; the checksums, version, connect
            // time and position percentages are left out.
            return "high = " + high + " , low = " + low + " , snapshot = " + snapshot + " , snaptime = " + snaptime + " , critical_time = " + critical_time;
        }
    }

    //endpoint
    public static String
            URL_LOGIN = "", URL_CHECK_EXISTING_MOBILE = "", URL_CHECK_EXISTING_EMAIL = "",
            URL_CHECK_CONSENT = "", URL_CONSENT = "", URL_REGISTER = "", URL_REGISTER_ENC = "",
            URL_LOGOUT = "", URL_FORGOT_PASSWORD = "",
            URL_STAT = "", URL_REWARD_LOG = "",
            URL_UPDATE_PROFILE_LANG="", URL_UPDATE_NOTIFY_POINT_EXPIRE="",
            URL_UPDATE_PROFILE_ADDRESS="", URL_UPDATE_PROFILE_PASSWORD="",
            URL_UPDATE_PROFILE_PIC="", URL_API_CHECK_TOKEN="",
            URL_PROFILE_GET_FRIEND="";

    /**
     * These names come back as fixed literals from methods, so unlike the static fields above they
     * cannot be reassigned by callers.
     */
    public static String getNodeAuction(){
        return "AuctionItems";
    }

    public static String getRootDatabaseAuction(){
        return "LoyaltyAuction";
    }

}
