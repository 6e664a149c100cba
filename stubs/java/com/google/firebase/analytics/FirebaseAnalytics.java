// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): sends nothing; it keeps
// the latest logged events, screens and user properties in public static lists for tests to read.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseAnalytics {
    private static final int KEEP = 200;
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** One logged event: its name and a copy of its parameters (may be null). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) { this.name = name; this.params = params; }

        @Override public String toString() { return name + " " + params; }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> screens = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, String> userProperties = new ConcurrentHashMap<>();

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";

        private Param() {}
    }

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    /**
     * Only records the event in memory, keeping the newest 200, where the real method queues it
     * for upload to Firebase.
     */
    public void logEvent(String name, Bundle params) {
        keep(events, new Event(name, params == null ? null : new Bundle(params)));
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) { keep(screens, screenName); }

    public void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name); else userProperties.put(name, value);
    }

    public void setUserId(String id) { setUserProperty("user_id", id); }

    /**
     * Does nothing in this stub, while the real FirebaseAnalytics turns analytics data collection
     * on or off with this call.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {}

    /** Test hook: forgets everything recorded. */
    public static void clear() { events.clear(); screens.clear(); userProperties.clear(); }

    private static <T> void keep(List<T> list, T item) {
        synchronized (list) {
            list.add(item);
            if (list.size() > KEEP) list.remove(0);
        }
    }
}
