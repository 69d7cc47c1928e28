/*
 * Keeps one Couchbase Lite live query over an event's news feed rows and passes each changed
 * result to the registered listeners. The first listener to register causes the query to be built
 * and started. Later listeners get the current rows at once. Removing the last listener stops and
 * discards the query, so the next registration builds a fresh one. getNewsByRow turns a row set
 * into News models.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NewsManager implements LiveDataManager {

    private static NewsManager instance;

    private static final String TAG = NewsManager.class.getSimpleName();

    private Context context;


    /**
     * Null while no listener is registered; otherwise it is the query for the event id given by
     * the first registration.
     */
    private LiveQuery newsByEventLiveQuery;
    private Set<LiveDataListener> newsLiveDataListeners = new CopyOnWriteArraySet<>();

    private NewsManager(Context context) {
        this.context = context;
    }

    public static NewsManager getInstance(Context context) {
        if (instance == null) {
            instance = new NewsManager(context);
        }

        return instance;
    }

    private Query getNewsByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        List<Object> startKeys = Arrays.asList("GET_BY_EVENT_QUERY", "NewsFeed", eventId);
        List<Object> endKeys = Arrays.asList("GET_BY_EVENT_QUERY", "NewsFeed", eventId, new HashMap<>());

        query.setStartKey(startKeys);
        query.setEndKey(endKeys);
        query.setPrefetch(true);

        return query;
    }

    /**
     * Reads the enumerator from its current position to its end, one News per row in view order,
     * so an enumerator that has already been read yields an empty list.
     */
    public List<News> getNewsByRow(QueryEnumerator rowEnum) {
        LogUtil.logTimeStart(TAG, "getNewsByEvent");
        List<News> newsList = new ArrayList<>();

        while (rowEnum.hasNext()) {
            QueryRow row = rowEnum.next();
            News news = new News(row.getDocument());
            newsList.add(news);
        }

        LogUtil.logTimeStop(TAG, "getNewsByEvent");
        return newsList;
    }

    private void initNewsByEventLiveQuery(final String eventId) {
        Query query = getNewsByEventQuery(eventId);
        newsByEventLiveQuery = query.toLiveQuery();
        newsByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                QueryEnumerator queryEnumerator = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "News by event id (" + eventId + ") changed size " + queryEnumerator.getCount());

                // The set is copied on write, so a listener may register or remove itself, or a
                // screen on another thread, while this loop runs.
                for (LiveDataListener liveDataListener : newsLiveDataListeners) {
                    liveDataListener.onDataChanged(queryEnumerator);
                }
            }
        });
    }

    private void startNewsByEventLiveQuery(String eventId) {
        if (newsByEventLiveQuery == null) {
            initNewsByEventLiveQuery(eventId);
        }

        newsByEventLiveQuery.start();
    }

    @Override
    public void registerLiveDataListener(LiveDataListener dataListener, String eventId) {
        newsLiveDataListeners.add(dataListener);

        if (newsByEventLiveQuery == null) {
            startNewsByEventLiveQuery(eventId);
        } else {
            // return current result
            dataListener.onDataChanged(newsByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener dataListener) {
        newsLiveDataListeners.remove(dataListener);

        // The query is kept alive while any listener remains; clearing the field lets the next
        // registration build a query for a possibly different event.
        if (newsLiveDataListeners.isEmpty() && newsByEventLiveQuery != null) {
            newsByEventLiveQuery.stop();
            newsByEventLiveQuery = null;
        }
    }
}
