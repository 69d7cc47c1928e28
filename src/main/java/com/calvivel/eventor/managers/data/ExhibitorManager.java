/*
 * Keeps the exhibitors of one event in step with the local Couchbase Lite database through a
 * single shared live query. The first registered listener builds and starts the query for the
 * event id it passes. Every change in the result set is then forwarded to all registered
 * listeners. Removing the last listener stops the query and discards it, so the next registration
 * builds a new one.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Exhibitor;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ExhibitorManager implements LiveDataManager{
    private static final String TAG = ExhibitorManager.class.getSimpleName();
    /**
     * Single shared instance holding the context from its first creation.
     */
    private static ExhibitorManager instance;
    private Context context;
    private Set<LiveDataListener> exhibitorsLiveDataListeners = new CopyOnWriteArraySet<>();
    /**
     * Null while no listener is registered. Only one event's exhibitors are watched at a time.
     */
    private LiveQuery exhibitorsByEventLiveQuery;

    private ExhibitorManager(Context context) {
        this.context = context;
    }

    public static ExhibitorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExhibitorManager(context);
        }
        return instance;
    }

    /**
     * Matches every view key that begins with the query name, "Exhibitor" and the event id. The
     * trailing empty map sorts after any further key element. Prefetch attaches each row's
     * document.
     */
    private Query getExhibitorsByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        query.setStartKey(Arrays.asList("GET_BY_EVENT_QUERY", "Exhibitor", eventId));
        query.setEndKey(Arrays.asList("GET_BY_EVENT_QUERY", "Exhibitor", eventId, new HashMap<String, Object>()));
        query.setPrefetch(true);
        return query;
    }

    /**
     * Expects a non-null enumerator and consumes it while building Exhibitor objects from the
     * prefetched documents.
     */
    public List<Exhibitor> getExhibitorsByRow(QueryEnumerator rowEnum) {
        LogUtil.logTimeStart(TAG, "getExhibitorsByEvent");
        List<Exhibitor> exhibitors = new ArrayList<>();
        while (rowEnum.hasNext()) {
            final QueryRow row = rowEnum.next();
            Exhibitor exhibitor = new Exhibitor(row.getDocument());
            exhibitors.add(exhibitor);
        }
        LogUtil.logTimeStop(TAG, "getExhibitorsByEvent");
        return exhibitors;
    }

    private void initExhibitorsByEventLiveQuery(final String eventId) {
        Query query = getExhibitorsByEventQuery(eventId);
        exhibitorsByEventLiveQuery = query.toLiveQuery();
        exhibitorsByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                QueryEnumerator rows = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "Exhibitors by event id (" + eventId + ") changed size " + rows.getCount());
                // Every listener receives the same enumerator object.
                for (LiveDataListener liveDataListener : exhibitorsLiveDataListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    private void startExhibitorsByEventLiveQuery(String eventId) {
        if (exhibitorsByEventLiveQuery == null) {
            initExhibitorsByEventLiveQuery(eventId);
        }
        exhibitorsByEventLiveQuery.start();
    }

    @Override
    public void registerLiveDataListener(LiveDataListener dataListener, String eventId) {
        exhibitorsLiveDataListeners.add(dataListener);
        if (exhibitorsByEventLiveQuery == null) {
            startExhibitorsByEventLiveQuery(eventId);
        } else {
            dataListener.onDataChanged(exhibitorsByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener dataListener) {
        exhibitorsLiveDataListeners.remove(dataListener);
        if (exhibitorsLiveDataListeners.isEmpty() && exhibitorsByEventLiveQuery != null) {
            exhibitorsByEventLiveQuery.stop();
            exhibitorsByEventLiveQuery = null;
        }
    }
}
