package com.calvivel.eventor.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging through android.util.Log, with timers that log how long a labelled piece of work took.
 */
public class LogUtil {
    /**
     * Start times keyed by tag and label; a stop without a matching start logs nothing.
     */
    private static final Map<String, Long> startTimes = new HashMap<>();

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static synchronized void logTimeStart(String tag, String label) {
        startTimes.put(tag + ":" + label, System.currentTimeMillis());
    }

    public static synchronized void logTimeStop(String tag, String label) {
        Long start = startTimes.remove(tag + ":" + label);
        if (start != null) {
            Log.d(tag, label + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
