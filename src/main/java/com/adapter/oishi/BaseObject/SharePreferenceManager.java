package com.adapter.oishi.BaseObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small settings cache (config values, device id, fcm token), in SharedPreferences.
 */
public class SharePreferenceManager {
    private static final String NAME = "oishi_preference";

    private static SharedPreferences preferences() {
        return BaseApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void save(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /** The stored text, or "" when there is none. */
    public static String getData(String key) {
        return preferences().getString(key, "");
    }

    /** The stored number, or 0 when there is none. */
    public static int getDataInt(String key) {
        return preferences().getInt(key, 0);
    }
}
