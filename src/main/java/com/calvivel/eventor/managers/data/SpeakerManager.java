/*
 * Reads speaker documents from the shared Couchbase Lite view in two ways: once for a single talk,
 * or through one live query per event whose changes are pushed to registered listeners. The first
 * registration creates and starts the live query. New listeners are handed the current rows. The
 * last removal stops the query and drops it. getSpeakersByRow converts a changed row set into
 * Speaker models.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SpeakerManager implements LiveDataManager {

    private static SpeakerManager instance;

    private static final String TAG = SpeakerManager.class.getSimpleName();

    private Context context;
    /**
     * Null while no listener is registered; otherwise it is the query for the event id of the
     * first registration.
     */
    private LiveQuery speakersByEventLiveQuery;
    private Set<LiveDataListener> speakersLiveDataListeners = new CopyOnWriteArraySet<>();

    private SpeakerManager(Context context) {
        this.context = context;
    }

    public static SpeakerManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpeakerManager(context);
        }
        return instance;
    }

    /**
     * The empty map ending the end key sorts after any value, so every key starting with these
     * three elements is in range.
     */
    private Query getSpeakersByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        List<Object> startKeys = Arrays.asList("GET_BY_EVENT_QUERY", "Speaker", eventId);
        List<Object> endKeys = Arrays.asList("GET_BY_EVENT_QUERY", "Speaker", eventId, new HashMap<>());

        query.setStartKey(startKeys);
        query.setEndKey(endKeys);
        query.setPrefetch(true);

        return query;
    }

    /**
     * Runs a one-off query keyed by event id and then talk id, using the same empty-map end key to
     * take every row with that four-element prefix. Missing or deleted documents are skipped, and
     * the result is sorted by Speaker's own ordering. If the query fails, the error is logged and
     * an empty list is returned.
     */
    public List<Speaker> getSpeakersListByTalk(Talk talk) {
        LogUtil.logTimeStart(TAG, "getSpeakersListByTalk");
        List<Speaker> speakers = new ArrayList<>();
        Query query = Worker.getInstance(context).getView().createQuery();

        List<Object> startKeys = Arrays.asList("GET_SPEAKERS_BY_TALK_QUERY", "Speaker", talk.getEventId(), talk.getId());
        List<Object> endKeys = Arrays.asList("GET_SPEAKERS_BY_TALK_QUERY", "Speaker", talk.getEventId(), talk.getId(), new HashMap<>());

        query.setStartKey(startKeys);
        query.setEndKey(endKeys);
        query.setPrefetch(true);

        try {
            QueryEnumerator enumerator = query.run();

            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();
                Document doc = row.getDocument();

                if (doc != null && !doc.isDeleted()) {
                    Speaker speaker = new Speaker(doc);
                    speakers.add(speaker);
                }
            }

        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getSpeakersListByTalk failed", e);
        }

        Collections.sort(speakers);

        LogUtil.logInfo(TAG, "speakers size: " + speakers.size());
        LogUtil.logTimeStop(TAG, "getSpeakersListByTalk");
        return speakers;
    }

    /**
     * Consumes the enumerator from its current position, one Speaker per row in view order; unlike
     * getSpeakersListByTalk, it neither skips deleted documents nor sorts.
     */
    public List<Speaker> getSpeakersByRow(QueryEnumerator rowEnum) {
        LogUtil.logTimeStart(TAG, "getSpeakersByRow");
        List<Speaker> speakers = new ArrayList<>();

        while (rowEnum.hasNext()) {
            QueryRow row = rowEnum.next();
            Speaker speaker = new Speaker(row.getDocument());
            speakers.add(speaker);
        }

        LogUtil.logTimeStop(TAG, "getSpeakersByRow");
        return speakers;
    }

    private void initSpeakersByEventLiveQuery(final String eventId) {
        Query query = getSpeakersByEventQuery(eventId);
        speakersByEventLiveQuery = query.toLiveQuery();
        speakersByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                QueryEnumerator queryEnumerator = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "Speakers by event id (" + eventId + ") changed size " + queryEnumerator.getCount());

                // The set is copied on write, so the set may change during the callback without
                // disturbing this loop.
                for (LiveDataListener liveDataListener : speakersLiveDataListeners) {
                    liveDataListener.onDataChanged(queryEnumerator);
                }
            }
        });
    }

    private void startSpeakersByEventLiveQuery(String eventId) {
        if (speakersByEventLiveQuery == null) {
            initSpeakersByEventLiveQuery(eventId);
        }

        speakersByEventLiveQuery.start();
    }

    @Override
    public void registerLiveDataListener(LiveDataListener dataListener, String eventId) {
        speakersLiveDataListeners.add(dataListener);

        if (speakersByEventLiveQuery == null) {
            startSpeakersByEventLiveQuery(eventId);
        } else {
            // return current result
            dataListener.onDataChanged(speakersByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener dataListener) {
        speakersLiveDataListeners.remove(dataListener);

        // The query is kept while any listener remains; clearing the field makes the next
        // registration build a query for its own event id.
        if (speakersLiveDataListeners.isEmpty() && speakersByEventLiveQuery != null) {
            speakersByEventLiveQuery.stop();
            speakersByEventLiveQuery = null;
        }
    }
}
