/*
 * Stand-in for the Google Analytics tracker: a sent hit is written to the log under the tag
 * "Tracker", with its tracking id, instead of going to the analytics servers.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", mTrackingId + " " + hit);
    }
}
