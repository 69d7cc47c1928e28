/*
 * Stores a per-profile agenda of talks in the local Couchbase Lite database and turns those
 * entries into day-grouped lists for display. Entries are written by updateOrCreateAgendaTalk,
 * read back by talk id, or fetched through a view query limited to one event. One LiveQuery per
 * manager feeds every registered listener. The first registration starts it, later registrations
 * get the current rows at once, and removing the last listener stops and discards it. Query rows
 * become Talk objects through TalkManager, are grouped by day, and are flattened into alternating
 * separator and item entries.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.model.AgendaTalk;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AgendaManager implements LiveDataManager {

    /**
     * Created on the first getInstance call. Later calls return this object and ignore the context
     * they pass.
     */
    private static AgendaManager instance;
    private static final String TAG = AgendaManager.class.getSimpleName();
    /**
     * Null until a listener registers and set back to null when the last one leaves, so a non-null
     * value means a query is active.
     */
    private LiveQuery agendaTalksByEventLiveQuery;
    private Context context;

    /**
     * A copy-on-write set lets the change callback iterate while listeners are added or removed.
     * Adding the same listener twice keeps a single entry.
     */
    private Set<LiveDataListener> agendaTalksLiveDataListeners = new CopyOnWriteArraySet<>();

    private AgendaManager(Context context) {
        this.context = context;
    }

    public static AgendaManager getInstance(Context context) {
        if (instance == null) {
            instance = new AgendaManager(context);
        }
        return instance;
    }

    private Query getAgendaTalksByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        // Only rows whose emitted view key begins with these four components, including this event
        // id, fall inside the range.
        query.setStartKey(Arrays.asList("GET_AGENDA_TALKS_QUERY", "AgendaTalk", eventId, true));
        // The trailing empty map sorts after every other key, closing the range
        query.setEndKey(Arrays.asList("GET_AGENDA_TALKS_QUERY", "AgendaTalk", eventId, true, new HashMap<>()));
        query.setPrefetch(true);

        return query;
    }

    /**
     * Returns false when no entry exists or it has no "scheduled" property. The value is parsed
     * from its string form, so anything other than "true" (ignoring case) reads as false.
     */
    public boolean getAgendaTalkState(Talk talk) {
        boolean result = false;

        Document document = getExistingAgendaTalk(talk.getId());

        if (document != null) {
            if (document.getProperties().containsKey("scheduled")) {
                result = Boolean.valueOf(document.getProperties().get("scheduled").toString());
            }
        }

        return result;
    }

    public void updateOrCreateAgendaTalk(Talk talk, boolean scheduled) {
        // Analytics is logged before the write, so it is recorded even if the write then fails.
        if (scheduled) {
            AnalyticsLogUtil.logAddToAgendaEvent(talk.getEventId(), talk.getTitle());
        } else {
            AnalyticsLogUtil.logRemoveFromAgendaEvent(talk.getEventId(), talk.getTitle());
        }

        HashMap<String, Object> properties = new HashMap<>();
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();

        // Unlike getExistingDocument, getDocument returns a document object even when nothing is
        // stored under this id yet.
        Document document = database.getDocument(generateAgendaTalkId(talk.getId()));

        try {
            // A new document has null or empty properties, so the identifying fields are written
            // only once. An existing document has all its properties copied, including its current
            // revision, which putProperties needs to accept the update.
            if(document.getProperties() == null || document.getProperties().isEmpty()) {
                String createdDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());

                properties.put("type", "AgendaTalk");
                properties.put("createdDate", createdDate);
                properties.put("eventId", talk.getEventId());
                properties.put("owner", ProfileManager.getInstance(context).getProfileId());
                properties.put("talkId", talk.getId());
            } else {
                properties.putAll(document.getProperties());
            }

            properties.put("scheduled", scheduled);

            String updatedDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());
            properties.put("updatedDate", updatedDate);

            document.putProperties(properties);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create or update AgendaTalk", e);
        }

    }

    @NonNull
    private String generateAgendaTalkId(String talkId) {
        // Builds an id from the profile and talk, e.g. profile "p1" and talk "t9" give
        // "agenda:p1:t9". Each profile therefore has at most one entry per talk.
        return "agenda:" + ProfileManager.getInstance(context).getProfile(true).getId() + ":" + talkId;
    }

    @Nullable
    public Document getExistingAgendaTalk(String talkId) {
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();

        return database.getExistingDocument(generateAgendaTalkId(talkId));
    }

    /**
     * Deleted documents and entries whose talk TalkManager cannot resolve are skipped, so the list
     * can be shorter than the row count.
     */
    private List<Talk> getAgendaTalksListByRows(QueryEnumerator rowEnum) {
        LogUtil.logTimeStart(TAG, "getAgendaTalksListByRows");

        List<Talk> list = new ArrayList<>();

        TalkManager talkManager = TalkManager.getInstance(context);

        while (rowEnum.hasNext()) {
            QueryRow row = rowEnum.next();
            Document doc = row.getDocument();

            if (doc != null && !doc.isDeleted()) {
                AgendaTalk agendaTalk = new AgendaTalk(doc);

                Talk talk = talkManager.getTalkById(agendaTalk.getTalkId());

                if(talk != null) {
                    list.add(talk);
                }
            }
        }

        LogUtil.logInfo(TAG, "getAgendaTalksListByRows, size: " + list.size());
        LogUtil.logTimeStop(TAG, "getAgendaTalksListByRows");

        return list;
    }

    private TreeMap<Date, List<Talk>> generateTalkMapByTalksList(List<Talk> agendaTalks) {
        TreeMap<Date, List<Talk>> talksMap = new TreeMap<>();

        // Sorts the caller's list in place with Talk's natural order, so each day's list keeps
        // that order. The TreeMap then orders the days ascending.
        Collections.sort(agendaTalks);

        for (Talk talk : agendaTalks) {
            Date talkDay = talk.getTalkDay();

            if (talksMap.containsKey(talkDay)) {
                talksMap.get(talkDay).add(talk);
            } else {
                List<Talk> talks = new ArrayList<>();
                talks.add(talk);
                talksMap.put(talkDay, talks);
            }
        }

        return talksMap;
    }

    /**
     * Each day produces two entries: a SEPARATOR with the formatted day title, then an ITEM
     * holding that day's talks. For example, talks on two days yield four entries in the order
     * separator, item, separator, item.
     */
    public List<AgendaDay> getAgendaDaysListWithSectionHeadersByRows(QueryEnumerator rowEnum) {
        List<AgendaDay> agendaDays = new ArrayList<>();
        List<Talk> talks = getAgendaTalksListByRows(rowEnum);
        TreeMap<Date, List<Talk>> talksMap = generateTalkMapByTalksList(talks);

        for (Date day : talksMap.keySet()) {
            agendaDays.add(new AgendaDay(ItemType.SEPARATOR, generateSectionTitle(day), day));
            agendaDays.add(new AgendaDay(ItemType.ITEM, day, talksMap.get(day)));
        }

        return agendaDays;
    }

    private String generateSectionTitle(Date day) {
       return day != null ? FormatterUtil.formatEventDay(context, day) : "";
    }

    private void initAgendaTalksLiveQuery(final String eventId) {
        Query query = getAgendaTalksByEventQuery(eventId);

        agendaTalksByEventLiveQuery = query.toLiveQuery();
        // Fires on every change to the query result. The same rows object is handed to every
        // listener, and eventId is captured only for the log line.
        agendaTalksByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                QueryEnumerator rows = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "Agenda Talks by event id (" + eventId + ") changed size " + rows.getCount());

                for (LiveDataListener liveDataListener : agendaTalksLiveDataListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    @Nullable
    public QueryEnumerator getAgendaTalkRows() {
        QueryEnumerator agendaTalksRows = null;

        if (agendaTalksByEventLiveQuery != null) {
            agendaTalksRows = agendaTalksByEventLiveQuery.getRows();
        }
        return agendaTalksRows;
    }

    /**
     * Sorts a copy so the day's own list keeps its order. The last element is the talk with the
     * latest end date. An empty talk list throws IndexOutOfBoundsException.
     */
    public Talk getLastTalkFromAgendaDay(AgendaDay agendaDay) {
        List<Talk> talks = new ArrayList<>(agendaDay.getTalks());
        Collections.sort(talks, new Comparator<Talk>() {
            @Override
            public int compare(Talk lhs, Talk rhs) {
                return lhs.getEndDate().compareTo(rhs.getEndDate());
            }
        });

        return talks.get(talks.size() - 1);
    }

    private void startAgendaTalksByEventLiveQuery(String eventId) {
        // If a query already exists it is simply started, keeping the event it was built for and
        // ignoring this eventId.
        if(agendaTalksByEventLiveQuery == null) {
            initAgendaTalksLiveQuery(eventId);
        }
        agendaTalksByEventLiveQuery.start();
    }

    /**
     * Purging removes each matching document locally without leaving a deletion record.
     */
    public void removeAgendaTalks(String eventId) {
        Query query = getAgendaTalksByEventQuery(eventId);
        query.setPrefetch(true);

        try {
            QueryEnumerator rowEnum = query.run();
            while (rowEnum.hasNext()) {
                QueryRow row = rowEnum.next();
                Document doc = row.getDocument();
                doc.purge();
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "removeAgendaTalks failed", e);
        }
    }

    @Override
    public void registerLiveDataListener(LiveDataListener dataListener, String eventId) {
        agendaTalksLiveDataListeners.add(dataListener);

        if(agendaTalksByEventLiveQuery == null) {
            startAgendaTalksByEventLiveQuery(eventId);
        } else {
            dataListener.onDataChanged(agendaTalksByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener dataListener) {
        agendaTalksLiveDataListeners.remove(dataListener);

        // The query stops only once no listeners remain. Clearing the field makes the next
        // registration build a fresh query for its own event.
        if(agendaTalksLiveDataListeners.isEmpty() && agendaTalksByEventLiveQuery != null) {
            agendaTalksByEventLiveQuery.stop();
            agendaTalksByEventLiveQuery = null;
        }
    }
}
