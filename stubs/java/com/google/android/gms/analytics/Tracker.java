/*
 * Stand-in for Google Analytics' tracker: the real one sends hits to Google's back end, which these
 * machines lack; this one only logs each hit with the app fields set on it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final Map<String, String> appFields = new LinkedHashMap<>();

    Tracker(String trackingId) {
        appFields.put("trackingId", trackingId);
    }

    public void setAppName(String appName) {
        appFields.put("appName", appName);
    }

    public void setAppVersion(String appVersion) {
        appFields.put("appVersion", appVersion);
    }

    public void setAppId(String appId) {
        appFields.put("appId", appId);
    }

    public void setLanguage(String language) {
        appFields.put("language", language);
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "hit " + hit + " " + appFields);
    }
}
