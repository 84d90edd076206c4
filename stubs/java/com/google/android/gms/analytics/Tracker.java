// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: logs each hit (tag
// "Analytics") with the current screen name; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, trackingId + " screen=" + screenName + " hit=" + params);
    }
}
