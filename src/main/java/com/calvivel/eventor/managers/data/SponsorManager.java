/*
 * Maintains one Couchbase Lite live query over an event's sponsor rows and forwards each changed
 * result to registered listeners. The first registration builds and starts the query for its event
 * id. Later registrations get the current rows straight away. Removing the last listener stops the
 * query and clears it, so the next registration starts over. getSponsorsByRow turns a row set into
 * Sponsor models.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Sponsor;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SponsorManager implements LiveDataManager {

    private static SponsorManager instance;

    private static final String TAG = SponsorManager.class.getSimpleName();

    private Context context;

    private LiveQuery sponsorsByEventLiveQuery;
    /**
     * A copy-on-write set ignores duplicates, and the live query's loop over it is unaffected by
     * adds or removals made at the same time.
     */
    private Set<LiveDataListener> sponsorsLiveDataListeners = new CopyOnWriteArraySet<>();

    private SponsorManager(Context context) {
        this.context = context;
    }

    public static SponsorManager getInstance(Context context) {
        if (instance == null) {
            instance = new SponsorManager(context);
        }
        return instance;
    }

    /**
     * The end key's trailing empty map collates after any other value, so the range covers every
     * view key starting with these three elements.
     */
    private Query getSponsorsByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        List<Object> startKeys = Arrays.asList("GET_BY_EVENT_QUERY", "Sponsor", eventId);
        List<Object> endKeys = Arrays.asList("GET_BY_EVENT_QUERY", "Sponsor", eventId, new HashMap<>());

        query.setStartKey(startKeys);
        query.setEndKey(endKeys);
        query.setPrefetch(true);

        return query;
    }

    /**
     * Reads rows from the enumerator's current position to its end, one Sponsor per row in view
     * order; an exhausted enumerator yields an empty list.
     */
    public List<Sponsor> getSponsorsByRow(QueryEnumerator rowEnum) {
        LogUtil.logTimeStart(TAG, "getSponsorsByRow");
        List<Sponsor> sponsors = new ArrayList<>();

        while (rowEnum.hasNext()) {
            QueryRow row = rowEnum.next();
            Sponsor sponsor = new Sponsor(row.getDocument());
            sponsors.add(sponsor);
        }

        LogUtil.logTimeStop(TAG, "getSponsorsByRow");
        return sponsors;
    }

    private void initSponsorsByEventLiveQuery(final String eventId) {
        Query query = getSponsorsByEventQuery(eventId);
        sponsorsByEventLiveQuery = query.toLiveQuery();
        sponsorsByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                QueryEnumerator queryEnumerator = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "Sponsors by event id (" + eventId + ") changed size " + queryEnumerator.getCount());

                // Listeners are called straight from the live query's change callback, in
                // registration order.
                for (LiveDataListener liveDataListener : sponsorsLiveDataListeners) {
                    liveDataListener.onDataChanged(queryEnumerator);
                }
            }
        });
    }

    private void startSponsorsByEventLiveQuery(String eventId) {
        if (sponsorsByEventLiveQuery == null) {
            initSponsorsByEventLiveQuery(eventId);
        }

        sponsorsByEventLiveQuery.start();
    }

    @Override
    public void registerLiveDataListener(LiveDataListener dataListener, String eventId) {
        sponsorsLiveDataListeners.add(dataListener);

        if (sponsorsByEventLiveQuery == null) {
            startSponsorsByEventLiveQuery(eventId);
        } else {
            // return current result
            dataListener.onDataChanged(sponsorsByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener dataListener) {
        sponsorsLiveDataListeners.remove(dataListener);

        // Only the last removal stops the query; clearing the field lets a later registration
        // build one for another event.
        if (sponsorsLiveDataListeners.isEmpty() && sponsorsByEventLiveQuery != null) {
            sponsorsByEventLiveQuery.stop();
            sponsorsByEventLiveQuery = null;
        }
    }
}
