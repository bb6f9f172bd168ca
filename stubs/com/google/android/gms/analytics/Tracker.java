/*
 * Stand-in for Google Play Services' analytics tracker, which is not served: each hit is logged
 * under the tag "Tracker" and sent nowhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", trackingId + " " + new TreeMap<String, String>(params));
    }
}
