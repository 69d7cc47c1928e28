/*
 * Stand-in for Answers (Fabric's event analytics): the real SDK sends events to the vendor's back
 * end, which these machines lack; this one only logs them.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom: " + event);
    }

    public void logSearch(SearchEvent event) {
        Log.d(TAG, "search: " + event);
    }

    public void logShare(ShareEvent event) {
        Log.d(TAG, "share: " + event);
    }
}
