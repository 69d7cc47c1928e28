/*
 * Reads and writes a handful of app settings in one private SharedPreferences file: the current
 * event id, the last chosen event day, a feedback reminder time and a database version. Each
 * setter writes with commit, which blocks until the value is saved, while clearPreferences wipes
 * the whole file with the asynchronous apply. getLastSelectedEventDay joins two stores, turning
 * the saved document id back into an EventDay through the app's database helper.
 */
package com.calvivel.eventor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.model.EventDay;

import java.util.Date;

public class PreferencesUtil {

    private static final String TAG = PreferencesUtil.class.getSimpleName();

    private static final String SHARED_PREFERENCES_NAME = "com.calvivel.eventor";

    private static final String PREF_PARAM_CURRENT_EVENT_ID = "eventId";
    private static final String PREF_PARAM_LAST_SELECTED_EVENT_DAY = "lastSelectedEventDay";
    private static final String PREF_PARAM_FEEDBACK_LATER_TIME = "feedbackLaterTime";
    private static final String PREF_PARAM_DATABASE_VERSION = "databaseVersion";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shares the "eventId" key with setCurrentEventID. Returns "" when no event has been stored.
     */
    public static String getCurrentSubscribedEventID(Context context) {
        return getSharedPreferences(context).getString(PREF_PARAM_CURRENT_EVENT_ID, "");
    }

    public static void setCurrentEventID(Context context, String currentEventID) {
        getSharedPreferences(context).edit().putString(PREF_PARAM_CURRENT_EVENT_ID, currentEventID).commit();
    }

    /**
     * An unset or empty stored id returns null without touching the database. Otherwise the id is
     * looked up as an existing document and wrapped.
     */
    public static EventDay getLastSelectedEventDay(Context context) {
        String documentId = getSharedPreferences(context).getString(PREF_PARAM_LAST_SELECTED_EVENT_DAY, "");

        if (!documentId.isEmpty()) {
            Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(documentId);
            return new EventDay(document);
        } else return null;
    }

    public static void setLastSelectedEventDay(Context context, String documentId) {
        getSharedPreferences(context).edit().putString(PREF_PARAM_LAST_SELECTED_EVENT_DAY, documentId).commit();
    }

    public static void setFeedbackLaterTime(Context context, long time) {
        getSharedPreferences(context).edit().putLong(PREF_PARAM_FEEDBACK_LATER_TIME, time).commit();
    }

    public static void setDatabaseVersion(Context context, int version) {
        getSharedPreferences(context).edit().putInt(PREF_PARAM_DATABASE_VERSION, version).commit();
    }

    /**
     * Returns 0 until a version has been saved, including after clearPreferences.
     */
    public static int getDatabaseVersion(Context context) {
        return getSharedPreferences(context).getInt(PREF_PARAM_DATABASE_VERSION, 0);
    }

    /**
     * When no time has been saved, the current time is returned, so a first read acts as if the
     * delay ends now.
     */
    public static long getFeedbackLaterTime(Context context) {
        return getSharedPreferences(context).getLong(PREF_PARAM_FEEDBACK_LATER_TIME, new Date().getTime());
    }

    /**
     * Removes every key in this file, including the database version and current event.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns the platform's ANDROID_ID setting, read through the given context's content
     * resolver.
     */
    public static String getDeviceId(Context applicationContext) {
        return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
