package com.calvivel.eventor.managers.data;

import com.couchbase.lite.QueryEnumerator;

public interface LiveDataListener {
    void onDataChanged(QueryEnumerator rows);
}
