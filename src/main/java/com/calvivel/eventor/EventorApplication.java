/*
 * Runs startup before any activity: it enables crash reporting, records the debuggable flag, opens
 * the local database through ApplicationHelper and starts sync replication for the current
 * profile. In single-event mode a profile with no subscriptions is subscribed to the configured
 * event, which also becomes the current event, and replication starts with an extra true argument.
 * It also keeps a public wasBackground flag and lazily builds one shared analytics Tracker.
 */
package com.calvivel.eventor;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.couchbase.lite.Database;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import io.fabric.sdk.android.Fabric;

public class EventorApplication extends Application {
    private static final String TAG = EventorApplication.class.getSimpleName();
    /**
     * Set from the manifest flags in onCreate and false until then.
     */
    private static boolean isDebuggable = false;
    /**
     * Starts true so the first launch counts as coming from the background; this class only ever
     * sets it to true.
     */
    public static boolean wasBackground = true;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Masks the FLAG_DEBUGGABLE bit out of the flags: any non-zero result means the build is
        // debuggable.
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Must come before getDatabaseHelper, because initDatabase is what assigns the helper used
        // by runSyncReplications below.
        initDatabase();
        DatabaseHelper databaseHelper = ApplicationHelper.getDatabaseHelper();
        if (ApplicationHelper.initSingleEventId(this)) {
            LogUtil.logDebug(TAG, "EventorApplication isSingleEventApp");
            String singleEventId = ApplicationHelper.getSingleEventId();
            Profile profile = ProfileManager.getInstance(getApplicationContext()).getProfile(true);
            // Subscribes only when the list is empty, so an existing subscription is kept and the
            // current event id is not overwritten.
            if (profile.getSubscribedEvents().isEmpty()) {
                EventManager.getInstance(this).subscribeSingleEvent(singleEventId, profile);
                PreferencesUtil.setCurrentEventID(this, singleEventId);
            }
            databaseHelper.runSyncReplications(profile, true);
        } else {
            LogUtil.logDebug(TAG, "EventorApplication NOT SEA");
            Profile profile = ProfileManager.getInstance(getApplicationContext()).getProfile(true);
            databaseHelper.runSyncReplications(profile);
        }
        // Written on every launch after replication has been started.
        PreferencesUtil.setDatabaseVersion(this, DatabaseHelper.DATABASE_UPDATE_VERSION);
    }

    /**
     * Calls initDatabaseHelper even when initCouchdb returned null.
     */
    private void initDatabase() {
        Database database = ApplicationHelper.initCouchdb(this);
        ApplicationHelper.initDatabaseHelper(database, this);
    }

    public static boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The UI got hidden, so the application went to the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            wasBackground = true;
            LogUtil.logDebug(TAG, "Application is in BACKGROUND");
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single tracker. Name, version, id and
     * language are set only once, so a later locale change is not reflected.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
            mTracker.setAppName(getString(R.string.app_name));
            mTracker.setAppVersion(getAppVersion());
            mTracker.setAppId(PreferencesUtil.getDeviceId(this));
            mTracker.setLanguage(getLanguage());
        }

        return mTracker;
    }

    public static String getAppVersion() {
        // For example, version name 2.1 with code 62 gives "2.1(62)".
        return BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")";
    }

    public String getLanguage() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Reads the language code of the locale in the current resource configuration.
        return conf.locale.getLanguage();
    }
}
