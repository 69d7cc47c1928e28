/*
 * Stand-in for couchbase-lite-android's AndroidSQLiteStorageEngineFactory: hands java-core a new
 * AndroidSQLiteStorageEngine (SQLite over sqlite-jdbc) for each database it opens.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

public class AndroidSQLiteStorageEngineFactory implements SQLiteStorageEngineFactory {
    @Override
    public SQLiteStorageEngine createStorageEngine() {
        return new AndroidSQLiteStorageEngine();
    }
}
