/*
 * Application subclass that publishes itself through a static accessor once created, builds Hawk
 * storage at startup, and hands out one analytics tracker, made on the first request under the
 * instance lock and named after the package.
 */
package com.adapter.oishi.BaseObject;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.hawk.Hawk;

/**
 * The application: builds Hawk and holds the analytics tracker.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private Tracker mTracker;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run, and the preference helpers read
        // through it.
        instance = this;
        Hawk.init(this).build();
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
