/*
 * Holds process-wide static state: the Couchbase Lite Manager, the shared DatabaseHelper and the
 * single-event id. initCouchdb creates the Manager at most once and opens the database named by
 * DatabaseHelper.DATABASE_NAME, returning null on any failure. initDatabaseHelper must run after
 * it and before addSyncListener, removeSyncListener, restartSync or isFirstSynchronisation,
 * because those use databaseHelper without a null check. initSingleEventId reads the event id from
 * a string resource once, and single-event mode is on whenever that id is non-empty.
 */
package com.calvivel.eventor;

import android.app.Application;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.util.Log;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.LogUtil;

import java.io.IOException;

/**
 * Class for holds application objects as singletons.
 */

public class ApplicationHelper {
    private final static String TAG = ApplicationHelper.class.getSimpleName();

    /**
     * Stays null if construction threw IOException, and later initCouchdb calls will try again.
     */
    private static Manager manager;
    private static DatabaseHelper databaseHelper;
    private static String singleEventId;

    public static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public static Manager getManager() {
        return manager;
    }

    /**
     * Failures are logged rather than thrown, so callers get null when the manager cannot be
     * built, the name is rejected or getDatabase throws.
     */
    public static Database initCouchdb(Application application) {
        Database database = null;
        try {
            if (manager == null) {
                ManagerOptions options = new ManagerOptions();
                // Writable, so databases opened through this manager accept writes.
                options.setReadOnly(false);

                manager = new Manager(new AndroidContext(application), options);
            }
        } catch (IOException e) {
            LogUtil.logError(TAG, "Cannot create manager object", e);
        }

        // Still null if the constructor failed above, in which case null is returned without
        // opening anything.
        if (manager != null) {
// make sure the database name is legal
            if (!Manager.isValidDatabaseName(getDatabaseName())) {
                Log.e(TAG, "Bad database name");
            } else {
                try {
                    database = manager.getDatabase(getDatabaseName());
                } catch (CouchbaseLiteException e) {
                    LogUtil.logError(TAG, "Cannot get database", e);
                }
            }
        }
        return database;
    }

    /**
     * The database may be null when initCouchdb failed, and it is handed to init unchanged.
     */
    public static void initDatabaseHelper(Database database, Application application) {
        databaseHelper = DatabaseHelper.getInstance(application);
        databaseHelper.init(database);
    }

    public static String getDatabaseName() {
        return DatabaseHelper.DATABASE_NAME;
    }

    public static void addSyncListener(DatabaseHelper.DatabaseSyncListener databaseSyncListener) {
        databaseHelper.setDatabaseSyncListener(databaseSyncListener);
    }

    public static void removeSyncListener() {
        databaseHelper.removeDatabaseSyncListener();
    }

    public static void restartSync(Profile profile) {
        databaseHelper.restartSyncReplications(profile);
    }

    /**
     * The resource is read only on the first call and later calls reuse the cached value; the
     * result is true only for a non-empty id.
     */
    public static boolean initSingleEventId(Application application) {
        if (singleEventId == null) {
            singleEventId = application.getResources().getString(R.string.singleEventId);
        }
        return isSingleEventApp();
    }

    public static String getSingleEventId() {
        return singleEventId;
    }

    public static boolean isSingleEventApp() {
        return (singleEventId != null && !singleEventId.isEmpty());
    }

    /**
     * True only in single-event mode while no local document with the single event id exists yet.
     */
    public static boolean isFirstSynchronisation() {
        return (isSingleEventApp() && (databaseHelper.getDatabase().getExistingDocument(singleEventId) == null));
    }
}
