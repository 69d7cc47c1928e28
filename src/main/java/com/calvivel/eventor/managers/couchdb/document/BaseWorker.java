package com.calvivel.eventor.managers.couchdb.document;

import android.content.Context;

import com.couchbase.lite.Database;
import com.calvivel.eventor.ApplicationHelper;

/**
 * Base of the classes that define the database's views.
 */
public abstract class BaseWorker {
    protected Context context;

    public BaseWorker(Context context) {
        this.context = context;
    }

    public Database getDatabase() {
        return ApplicationHelper.getDatabaseHelper().getDatabase();
    }

    public abstract void initViews();
}
