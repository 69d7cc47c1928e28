/*
 * Stand-in for couchbase-lite-android's AndroidContext: adapts an android.content.Context to
 * java-core's com.couchbase.lite.Context. Databases live under the app's files directory, temporary
 * files under its cache directory, storage goes through AndroidSQLiteStorageEngine (sqlite-jdbc)
 * and reachability through AndroidNetworkReachabilityManager (ConnectivityManager).
 */
package com.couchbase.lite.android;

import android.os.Build;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;
import com.couchbase.lite.support.Version;

import java.io.File;

public class AndroidContext implements Context {
    private final android.content.Context wrappedContext;
    private NetworkReachabilityManager networkReachabilityManager;
    private SQLiteStorageEngineFactory storageEngineFactory;

    public AndroidContext(android.content.Context wrappedContext) {
        if (wrappedContext == null) {
            throw new IllegalArgumentException("wrappedContext is null");
        }
        this.wrappedContext = wrappedContext;
    }

    public android.content.Context getWrappedContext() {
        return wrappedContext;
    }

    @Override
    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return wrappedContext.getCacheDir();
    }

    @Override
    public synchronized void setNetworkReachabilityManager(NetworkReachabilityManager manager) {
        networkReachabilityManager = manager;
    }

    @Override
    public synchronized NetworkReachabilityManager getNetworkReachabilityManager() {
        if (networkReachabilityManager == null) {
            networkReachabilityManager = new AndroidNetworkReachabilityManager(wrappedContext);
        }
        return networkReachabilityManager;
    }

    @Override
    public synchronized SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        if (storageEngineFactory == null) {
            storageEngineFactory = new AndroidSQLiteStorageEngineFactory();
        }
        return storageEngineFactory;
    }

    @Override
    public String getUserAgent() {
        return String.format("CouchbaseLite/%s (Android %s; %s)",
                Version.getVersionName(), Build.VERSION.RELEASE, Build.MODEL);
    }
}
