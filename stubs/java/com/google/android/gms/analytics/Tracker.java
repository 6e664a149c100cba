/*
 * Stand-in for Google Analytics' Tracker: each sent hit is kept in memory (newest last).
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final List<Map<String, String>> sentHits = new ArrayList<>();
    private final String trackingId;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        synchronized (sentHits) {
            sentHits.add(hit);
        }
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }
}
