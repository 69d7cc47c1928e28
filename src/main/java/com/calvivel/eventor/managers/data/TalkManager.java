/*
 * Reads talks, stages and feedback from a Couchbase Lite view and keeps one live query that pushes
 * talk changes for an event to registered listeners. All view queries use composite array keys of
 * the form query name, document type, event id, and then narrower parts such as a day string,
 * stage id or speaker id; a trailing empty map closes each key range. The live query and its
 * listener set are shared state: the first registration builds and starts the query, later ones
 * get its current rows at once, and removing the last listener stops and drops it. The one-shot
 * lookups run a query synchronously, log and swallow a CouchbaseLiteException, and return a
 * default value on failure.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Feedback;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

public class TalkManager implements LiveDataManager {
    private static final String TAG = TalkManager.class.getSimpleName();

    /**
     * Kept from the first getInstance call; contexts passed on later calls are ignored.
     */
    private Context context;

    /**
     * A copy-on-write set, so the change callback iterates a snapshot and listeners may be added
     * or removed during dispatch without a ConcurrentModificationException.
     */
    private Set<LiveDataListener> talksLiveDataListeners = new CopyOnWriteArraySet<>();
    /**
     * Null while no listener is registered; it is bound to the event id given when it was built.
     */
    private LiveQuery talksByEventLiveQuery;

    private static TalkManager instance;

    private TalkManager(Context context) {
        this.context = context;
    }

    public static TalkManager getInstance(Context context){
        if (instance == null) {
            instance = new TalkManager(context);
        }

        return instance;
    }

    /**
     * In view collation an object sorts after strings and arrays, so ending the range with an
     * empty map takes in every key that starts with the event prefix. Prefetch loads each row's
     * document with the query, which the live query's listeners need.
     */
    private Query getTalksByEventQuery(String eventId) {
        Query query =  Worker.getInstance(context).getView().createQuery();
        query.setStartKey(Arrays.asList("GET_BY_EVENT_QUERY", "Talk", eventId));
        query.setEndKey(Arrays.asList("GET_BY_EVENT_QUERY", "Talk", eventId, new HashMap<>()));
        query.setPrefetch(true);
        return query;
    }

    private Query getTalksByDayQuery(EventDay selectedDate) {
        return getTalksByDayQuery(selectedDate.getDay(), selectedDate.getEventId());
    }

    private Query getTalksByDayQuery(Date selectedDate, String eventId) {
        Query query =  Worker.getInstance(context).getView().createQuery();
        String dayString = FormatterUtil.formatCouchBaseDay(selectedDate);
        query.setStartKey(Arrays.asList("GET_TALKS_BY_DAY_QUERY", "Talk", eventId, dayString));
        query.setEndKey(Arrays.asList("GET_TALKS_BY_DAY_QUERY", "Talk", eventId, dayString, new HashMap<>()));
        return query;
    }

    /**
     * Descending order walks keys from high to low, so the start and end keys are swapped compared
     * with the ascending queries: the start key carries the empty-map bound and the end key is the
     * bare day prefix.
     */
    private Query getTalksByDaySortingByEndDateQuery(Date selectedDate, String eventId){
        Query query =  Worker.getInstance(context).getView().createQuery();
        String dayString = FormatterUtil.formatCouchBaseDay(selectedDate);
        query.setStartKey(Arrays.asList("GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY", "Talk", eventId, dayString, new HashMap<>()));
        query.setEndKey(Arrays.asList("GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY", "Talk", eventId, dayString));
        query.setDescending(true);
        return query;
    }

    /**
     * The TreeSet orders talks by Talk's natural ordering and keeps only one of any talks that
     * compare equal.
     */
    public Set<Talk> getAllTalksSetByRow(QueryEnumerator rowEnum) {
        LogUtil.logTimeStart(TAG, "getTalksSetByRow");
        Set<Talk> talks = new TreeSet<>();

        Talk talk;
        QueryRow row;
        while (rowEnum.hasNext()) {
            row = rowEnum.next();
            talk = new Talk(row.getDocument());
            talks.add(talk);
        }
        LogUtil.logTimeStop(TAG, "getTalksSetByRow");
        return talks;
    }

    /**
     * Keeps only talks whose isEvent() is true; the relative row order is preserved.
     */
    public List<Talk> getNotSystemTalksByRow(QueryEnumerator rowEnum) {
        LogUtil.logTimeStart(TAG, "getNotSystemTalksByRow");
        List<Talk> talks = new ArrayList<>();

        Talk talk;
        QueryRow row;
        while (rowEnum.hasNext()) {
            row = rowEnum.next();
            talk = new Talk(row.getDocument());
            if(talk.isEvent()) {
                talks.add(talk);
            }
        }
        LogUtil.logTimeStop(TAG, "getNotSystemTalksByRow");
        return talks;
    }

    /**
     * Each change event passes the whole current row set, not a difference, to every registered
     * listener.
     */
    private void initTalksByEventLiveQuery(String eventId) {
        Query query = getTalksByEventQuery(eventId);
        talksByEventLiveQuery = query.toLiveQuery();
        talksByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator rows = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Talks by event id (" + eventId + ") changed size " + rows.getCount());
                for (LiveDataListener liveDataListener : talksLiveDataListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    /**
     * The event id matters only when no live query exists yet; an existing one is restarted as it
     * is.
     */
    private void startTalksByEventLiveQuery(String eventId) {
        if (talksByEventLiveQuery == null) {
            initTalksByEventLiveQuery(eventId);
        }
        talksByEventLiveQuery.start();
    }

    /**
     * Returns null for an id with no stored document, for a deleted document, and for one with no
     * properties.
     */
    public Talk getTalkById(String talkId) {
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        Document doc = database.getExistingDocument(talkId);
        if(doc == null || doc.isDeleted() || doc.getProperties() == null){
            return null;
        }
        return new Talk(doc);
    }

    @Override
    public void registerLiveDataListener(LiveDataListener dataListener, String eventId) {
            talksLiveDataListeners.add(dataListener);
            if (talksByEventLiveQuery == null) {
                startTalksByEventLiveQuery(eventId);
            } else {
                dataListener.onDataChanged(talksByEventLiveQuery.getRows());
            }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener dataListener) {
        talksLiveDataListeners.remove(dataListener);
        // Stopping and clearing the query when the last listener leaves lets the next registration
        // build a fresh one for its own event id.
        if (talksLiveDataListeners.isEmpty() && talksByEventLiveQuery != null) {
            talksByEventLiveQuery.stop();
            talksByEventLiveQuery = null;
        }
    }

    /**
     * Stage ids that have no stored document are skipped. Stages with no talks on the day are also
     * left out, at the cost of one view query per stage. The result follows Stage's natural
     * ordering.
     */
    public List<Stage> getStagesByEventDay(EventDay eventDay) {
        LogUtil.logTimeStart(TAG, "getStagesByEventDay " + eventDay.getDay().toString());
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        List<Stage> stages = new ArrayList<>();
        for (String stageId : eventDay.getStageIds()) {
            Document document = database.getExistingDocument(stageId);
            if (document != null) {
                Stage stage = new Stage(document);
                if (!isStageEmpty(stage, eventDay)) {
                    stages.add(new Stage(document));
                }
            }
        }
        Collections.sort(stages);
        LogUtil.logInfo(TAG, "getStagesByEventDay size: " + stages.size());
        LogUtil.logTimeStop(TAG, "getStagesByEventDay " + eventDay.getDay().toString());
        return stages;
    }

    /**
     * A limit of one is enough to test whether any talk exists for the event, day and stage. The
     * result stays true when the query fails, so a failing stage counts as empty.
     */
    public boolean isStageEmpty(Stage stage, EventDay eventDay) {
        boolean result = true;
        Query query =  Worker.getInstance(context).getView().createQuery();
        String dayString = FormatterUtil.formatCouchBaseDay(eventDay.getDay());
        query.setStartKey(Arrays.asList("GET_TALKS_BY_STAGE_QUERY", "Talk", eventDay.getEventId(), dayString, stage.getId()));
        query.setEndKey(Arrays.asList("GET_TALKS_BY_STAGE_QUERY", "Talk", eventDay.getEventId(), dayString, stage.getId(), new HashMap<>()));
        query.setLimit(1);

        try {
            QueryEnumerator rows = query.run();
            result = rows.getCount() <= 0;
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "isStageEmpty failed", e);
        }

        return result;
    }

    public Talk getFirstTalkOnDate(EventDay selectedDate) {
       return getFirstTalkOnDate(selectedDate.getDay(), selectedDate.getEventId());
    }

    /**
     * Returns the lowest-keyed talk row for the event and day, or null when the day has none or
     * the query fails.
     */
    public Talk getFirstTalkOnDate(Date selectedDate, String eventId) {
        LogUtil.logTimeStart(TAG, "getFirstTalkOnDate " + selectedDate.toString());
        Talk talk = null;
        Query query = getTalksByDayQuery(selectedDate, eventId);
        query.setLimit(1);
        query.setPrefetch(true);

        try {
            QueryEnumerator rows = query.run();
            if (rows.getCount() > 0) {
                Document document = rows.getRow(0).getDocument();
                talk = new Talk(document);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getFirstTalkOnDate failed", e);
        }

        LogUtil.logInfo(TAG, "getFirstTalkOnDate: " + talk);
        LogUtil.logTimeStop(TAG, "getFirstTalkOnDate " + selectedDate.toString());
        return talk;
    }

    public Talk getLastTalkOnDate(EventDay selectedDate) {
        return getLastTalkOnDate(selectedDate.getDay(), selectedDate.getEventId());
    }

    /**
     * Uses the descending end-date query, so the single row returned is the highest-keyed one for
     * the day. It returns null when there is none or the query fails.
     */
    public Talk getLastTalkOnDate(Date selectedDate, String eventId) {
        LogUtil.logTimeStart(TAG, "getLastTalkOnDate " + selectedDate.toString());
        Talk talk = null;
        Query query = getTalksByDaySortingByEndDateQuery(selectedDate, eventId);
        query.setLimit(1);
        query.setPrefetch(true);

        try {
            QueryEnumerator rows = query.run();
            if (rows.getCount() > 0) {
                Document document = rows.getRow(0).getDocument();
                talk = new Talk(document);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getLastTalkOnDate failed", e);
        }

        LogUtil.logInfo(TAG, "getLastTalkOnDate: " + talk);
        LogUtil.logTimeStop(TAG, "getLastTalkOnDate " + selectedDate.toString());
        return talk;
    }

    /**
     * Rows are added in view key order and not sorted again; on a query failure the talks read so
     * far are returned.
     */
    public List<Talk> getTalksOnDate(EventDay selectedDate) {
        LogUtil.logTimeStart(TAG, "getTalksOnDate " + selectedDate.getDay().toString());
        List<Talk> talks = new ArrayList<>();
        Query query = getTalksByDayQuery(selectedDate);
        query.setPrefetch(true);

        try {
            QueryEnumerator rowEnum = query.run();
            while (rowEnum.hasNext()) {
                QueryRow row = rowEnum.next();
                Talk talk = new Talk(row.getDocument());
                talks.add(talk);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getTalksOnDate failed", e);
        }

        LogUtil.logInfo(TAG, "talks size: " + talks.size());
        LogUtil.logTimeStop(TAG, "getTalksOnDate " + selectedDate.getDay().toString());
        return talks;
    }

    /**
     * getInstance(context) returns this same singleton, so the query is the same as calling
     * getTalksByDayQuery directly. The method returns true when the query fails.
     */
    public boolean dayIsEmpty(EventDay eventDay) {
        boolean result = true;
        Query query = getInstance(context).getTalksByDayQuery(eventDay);
        query.setLimit(1);
        try {
            QueryEnumerator rowEnum = query.run();
            result = rowEnum.getCount() == 0;
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "dayIsEmpty failed", e);
        }

        return result;
    }

    /**
     * Same test as dayIsEmpty but over the whole event range. It also returns true on a failure.
     */
    public boolean isSchedulerEmpty(Event event) {
        boolean result = true;
        Query query = getInstance(context).getTalksByEventQuery(event.getId());
        query.setLimit(1);
        try {
            QueryEnumerator rowEnum = query.run();
            result = rowEnum.getCount() == 0;
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "dayIsEmpty failed", e);
        }

        return result;
    }

    /**
     * Rows whose document is null or deleted are skipped. The list is then sorted by Talk's
     * natural ordering and does not keep the view's order.
     */
    public List<Talk> getTalksListBySpeaker(Speaker speaker) {
        LogUtil.logTimeStart(TAG, "getTalksListBySpeaker");
        List<Talk> talks = new ArrayList<>();

        Query query =  Worker.getInstance(context).getView().createQuery();
        query.setStartKey(Arrays.asList("GET_TALKS_BY_SPEAKER_QUERY", "Talk", speaker.getEventId(), speaker.getId()));
        query.setEndKey(Arrays.asList("GET_TALKS_BY_SPEAKER_QUERY", "Talk", speaker.getEventId(), speaker.getId(), new HashMap<>()));
        query.setPrefetch(true);

        Talk talk;
        QueryRow row;
        Document doc;

        try {
            QueryEnumerator rowEnum = query.run();
            while (rowEnum.hasNext()) {
                row = rowEnum.next();
                doc = row.getDocument();
                if(doc == null || doc.isDeleted()){
                    continue;
                }
                talk = new Talk(doc);
                talks.add(talk);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getTalksListBySpeaker failed", e);
        }

        Collections.sort(talks);
        LogUtil.logInfo(TAG, "talks size: " + talks.size());
        LogUtil.logTimeStop(TAG, "getTalksListBySpeaker");
        return talks;
    }

    /**
     * Only the first feedback row in key order is read, so with several feedback documents for one
     * talk the others are not averaged in. Returns 0 when there is no feedback or the query fails.
     */
    public float getRateByTalk(Talk talk) {
        LogUtil.logTimeStart(TAG, "getRateByTalk");
        float rate = 0;
        Query query =  Worker.getInstance(context).getView().createQuery();
        query.setStartKey(Arrays.asList("GET_FEEDBACK_BY_TALK_QUERY", "FeedBack", talk.getEventId(), talk.getId()));
        query.setEndKey(Arrays.asList("GET_FEEDBACK_BY_TALK_QUERY", "FeedBack", talk.getEventId(), talk.getId(), new HashMap<>()));
        query.setLimit(1);

        QueryRow row;
        Document doc;
        Feedback feedback;
        try {
            QueryEnumerator result = query.run();
            if (result.getCount() > 0) {
                row = result.getRow(0);
                doc = row.getDocument();
                feedback = new Feedback(doc);
                rate = feedback.getRate();
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getRateByTalk", e);
        }
        LogUtil.logTimeStop(TAG, "getRateByTalk");
        return rate;
    }
}
