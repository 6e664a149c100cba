// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core): app-event
// analytics cannot be sent from here, so this plain stand-in only keeps the logged event names in
// memory (in the order logged), where a test can read them.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<String>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        LOGGED.add(eventName);
    }

    /** The event names logged so far (stand-in only). */
    public static List<String> getLoggedEvents() {
        synchronized (LOGGED) {
            return new ArrayList<>(LOGGED);
        }
    }
}
