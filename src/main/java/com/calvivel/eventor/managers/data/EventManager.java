/*
 * Keeps event lists in sync with the local Couchbase Lite database through one shared view.
 * getEventsByTypeQuery builds key-range queries that split published events at today's local
 * midnight, or cover all events. The three live queries are each built and started by the first
 * registered listener, forward every change to their listener set, and are stopped and discarded
 * when the last listener leaves. The subscribe and unsubscribe methods edit the current profile
 * document; getEventsMap later reads the events it lists back by id.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;
import android.text.format.DateUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.comparators.EventsComparator;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Single shared instance; the context passed on first use is kept for every later call.
 */
public class EventManager {
    private static final String TAG = EventManager.class.getSimpleName();
    private static EventManager instance;
    private Context context;
    /**
     * Each live query is null until its first listener registers and is reset to null when its
     * last listener is removed, so the next registration rebuilds it with a fresh midnight
     * boundary.
     */
    private LiveQuery allEventsLiveQuery;
    private LiveQuery pastPublishedEventsLiveQuery;
    private LiveQuery upcomingPublishedEventsLiveQuery;
    /**
     * Sets copied on write, so registering the same listener twice still delivers each change only
     * once, and screens may register while a live query's callback iterates them.
     */
    private Set<LiveDataListener> allEventsUpdatesListeners = new CopyOnWriteArraySet<>();
    private Set<LiveDataListener> pastPublishedEventsUpdatesListeners = new CopyOnWriteArraySet<>();
    private Set<LiveDataListener> upcomingPublishedEventsUpdatesListeners = new CopyOnWriteArraySet<>();

    private EventManager(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the instance; any context passed after the first call is ignored.
     */
    public static EventManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventManager(context);
        }
        return instance;
    }

    /**
     * Any type other than "past" is treated as upcoming.
     */
    public ArrayList<Event> getEventsByType(final String eventsListType) {
        ArrayList<Event> events = new ArrayList<>();

        try {
            QueryEnumerator rowEnum;

            if ("past".equals(eventsListType)) {
                rowEnum = pastPublishedEventsLiveQuery != null ? pastPublishedEventsLiveQuery.getRows() : null;
            } else {
                rowEnum = upcomingPublishedEventsLiveQuery != null ? upcomingPublishedEventsLiveQuery.getRows() : null;
            }

            // A live query that is not running, or has started but has not produced results yet,
            // gives no rows, so a one-off query with the same key range is run instead.
            if (rowEnum == null) { // live query rows were not loaded yet
                rowEnum = getEventsByTypeQuery(eventsListType, true).run();
            }

            events = getEventsByRow(rowEnum);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to get past events", e);
        }

        return events;
    }

    /**
     * Returns an empty list for a null enumerator. Otherwise it consumes the enumerator, so the
     * rows cannot be read a second time.
     */
    public ArrayList<Event> getEventsByRow(QueryEnumerator rowEnum) {
        ArrayList<Event> events = new ArrayList<>();
        if (rowEnum == null) {
            return events;
        }

        while (rowEnum.hasNext()) {
            final QueryRow row = rowEnum.next();
            Event event = new Event(row.getDocument());
            events.add(event);
        }

        return events;
    }

    /**
     * View keys are arrays whose first elements are a query name and a type, followed by a
     * published flag and a date. The end keys add an empty map: in CouchDB collation an object
     * sorts after every other value, so the range takes in all keys with that prefix.
     */
    private Query getEventsByTypeQuery(String eventsListType, boolean onlyPublished) {
        Worker worker = Worker.getInstance(context);
        LogUtil.logTimeStart(TAG, "getEventsByTypeQuery " + eventsListType);
        Query query = worker.getView().createQuery();

        // Truncates the current local time to midnight. For example, 15:30 on any day becomes
        // 00:00:00.000 of the same day, so every query built today uses the same boundary.
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.set(Calendar.HOUR_OF_DAY, 0);
        calendarDate.set(Calendar.MINUTE, 0);
        calendarDate.set(Calendar.SECOND, 0);
        calendarDate.set(Calendar.MILLISECOND, 0);

        if (onlyPublished) {
            // Upcoming covers dates from today's midnight up to the largest possible Date. Past
            // covers dates from the epoch up to today's midnight.
            if ("upcoming".equals(eventsListType)) {
                query.setStartKey(Arrays.asList("GET_EVENTS_QUERY", "Event",
                        onlyPublished, calendarDate.getTime()));
                query.setEndKey(Arrays.asList("GET_EVENTS_QUERY", "Event",
                        onlyPublished, new Date(Long.MAX_VALUE), new HashMap<String, Object>()));
            } else {
                query.setStartKey(Arrays.asList("GET_EVENTS_QUERY", "Event",
                        onlyPublished, new Date(0)));
                query.setEndKey(Arrays.asList("GET_EVENTS_QUERY", "Event",
                        onlyPublished, calendarDate.getTime(), new HashMap<String, Object>()));
            }
        } else {
            // When onlyPublished is false, eventsListType is ignored and every key under the
            // prefix matches, published or not.
            query.setStartKey(Arrays.asList("GET_EVENTS_QUERY", "Event"));
            query.setEndKey(Arrays.asList("GET_EVENTS_QUERY", "Event", new HashMap<String, Object>()));
        }

        // Prefetch loads each row's document, so getEventsByRow can build Event objects from
        // row.getDocument().
        query.setPrefetch(true);
        LogUtil.logTimeStop(TAG, "getEventsByTypeQuery " + eventsListType);

        return query;
    }

    /**
     * Runs on a new thread and returns at once, so callers are not told of success or failure.
     * Errors are only logged.
     */
    public void subscribeEvent(final String eventId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final Profile profile = ProfileManager.getInstance(context).getProfile(true);
                Database database;
                Document profileDocument;

                try {
                    database = ApplicationHelper.getDatabaseHelper().getDatabase();
                    profileDocument = database.getExistingDocument(profile.getId());

                    // The profile is changed inside the updater, and the revision takes the whole
                    // property map of the profile.
                    profileDocument.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            profile.subscribeEvent(eventId);
                            newRevision.setProperties(profile.getProperties());
                            return true;
                        }
                    });
                    // Sync is restarted with the updated profile only after the save succeeds.
                    // Listeners are then notified, and the event's images are preloaded last.
                    ApplicationHelper.restartSync(profile);
                    ProfileManager.getInstance(context).notifyProfileChangesListeners(profile);

                    loadSubscribedEventImages(eventId);
                } catch (CouchbaseLiteException e) {
                    LogUtil.logError(TAG, "Failed to subscribe event", e);
                }
            }
        };
        thread.start();
    }

    /**
     * Runs synchronously on the caller's thread against the profile it is given. It only saves the
     * document: it neither restarts sync nor notifies profile listeners.
     */
    public void subscribeSingleEvent(final String singleEventId, final Profile profile) {
        Database database;
        Document profileDocument;
        try {
            database = ApplicationHelper.getDatabaseHelper().getDatabase();
            profileDocument = database.getExistingDocument(profile.getId());
            // The profile is changed before the update, so the in-memory profile already lists the
            // event even if the save fails.
            profile.subscribeEvent(singleEventId);
            profileDocument.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    newRevision.setProperties(profile.getProperties());
                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to subscribe SINGLE event " + singleEventId, e);
        }

    }

    /**
     * Background counterpart of subscribeEvent. Once the profile is saved, it also removes the
     * agenda talks stored for the event.
     */
    public void unsubscribeEvent(final String eventId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final Profile profile = ProfileManager.getInstance(context).getProfile(true);
                Database database;
                Document profileDocument;

                try {
                    database = ApplicationHelper.getDatabaseHelper().getDatabase();
                    profileDocument = database.getExistingDocument(profile.getId());

                    profileDocument.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            profile.unsubscribeEvent(eventId);
                            newRevision.setProperties(profile.getProperties());
                            return true;
                        }
                    });
                    ApplicationHelper.restartSync(profile);
                    ProfileManager.getInstance(context).notifyProfileChangesListeners(profile);

                    AgendaManager.getInstance(context).removeAgendaTalks(eventId);
                } catch (CouchbaseLiteException e) {
                    LogUtil.logError(TAG, "Failed to unsubscribe event", e);
                }
            }
        };
        thread.start();
    }

    /**
     * Images are requested with category "Event" for the event picture and "Map" for the floor
     * plan. Missing ids are skipped.
     */
    private void loadSubscribedEventImages(String eventId) {
        // preloading of event image and maps
        ImageUtil imageUtil = ImageUtil.getInstance(context);
        Event event = getEventById(eventId);

        if (event != null) {
            String eventImageId = event.getImageId();

            if (eventImageId != null) {
                imageUtil.loadImageInBackground(eventImageId, "Event");
            }

            Map map = getInstance(context).getMapByEventId(event.getId());

            if (map != null && map.getPlanImageId() != null) {
                imageUtil.loadImageInBackground(map.getPlanImageId(), "Map");
            }
        }
    }

    /**
     * Splits the profile's subscribed events into "upcoming" and "past" lists, each sorted. Ids
     * whose documents are missing, deleted or without properties are left out.
     */
    public HashMap<String, ArrayList<Event>> getEventsMap(Profile profile) {
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();

        HashMap<String, ArrayList<Event>> eventsMap = new HashMap<>();
        ArrayList<Event> upcomingEvents = new ArrayList<>();
        ArrayList<Event> pastEvents = new ArrayList<>();

        Document doc;

        List<String> subscribedEvents = profile.getSubscribedEvents();
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);

        for (String eventId : subscribedEvents) {
            doc = database.getExistingDocument(eventId);

            if (doc != null && !doc.isDeleted() && doc.getProperties() != null) {
                Event event = new Event(doc);

                // The comparison is strict against today's midnight. An event ending yesterday at
                // 23:59 is past, while one ending today at 00:00 or later is upcoming.
                if (event.getEndDate().getTime() < todayCalendar.getTime().getTime()) {
                    pastEvents.add(event);
                } else {
                    upcomingEvents.add(event);
                }
            }
        }

        sortEvents(upcomingEvents, "upcoming");
        sortEvents(pastEvents, "past");

        eventsMap.put("upcoming", upcomingEvents);
        eventsMap.put("past", pastEvents);

        return eventsMap;
    }

    /**
     * Only the exact string "past" selects the comparator built with true. Any other value, null
     * excluded, gets the one built with false.
     */
    public void sortEvents(List<Event> list, String eventListType) {
        if (eventListType.equals("past")) {
            Collections.sort(list, new EventsComparator(true));
        } else {
            Collections.sort(list, new EventsComparator(false));
        }
    }

    /**
     * Looks up the event, then the document named by its map id. Returns null when the event has
     * no map id.
     */
    public Map getMapByEventId(String eventId) {
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        Document docEvent = database.getDocument(eventId);
        if (docEvent != null) {
            Event event = new Event(docEvent);
            String mapId = event.getMapId();
            if (mapId != null) {
                Document docMap = database.getDocument(mapId);
                if (docMap != null) {
                    return new Map(docMap);
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an id with no document or a deleted one.
     */
    public Event getEventById(String eventId) {
        Event event = null;
        Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(eventId);
        if (doc != null && !doc.isDeleted()) {
            event = new Event(doc);
        }
        return event;
    }

    /**
     * A missing document counts as deleted.
     */
    public boolean isEventDeleted(String eventId) {
        Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(eventId);
        return doc == null || doc.isDeleted();
    }

    private void initAllEventsLiveQuery() {
        // The "past" argument has no effect here, because onlyPublished is false and the query
        // matches all events.
        Query query = getEventsByTypeQuery("past", false);
        allEventsLiveQuery = query.toLiveQuery();
        allEventsLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                // Every listener receives the same enumerator. A listener that consumes it leaves
                // no rows for the listeners after it in the set.
                QueryEnumerator rows = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "all events changed size " + rows.getCount());
                for (LiveDataListener liveDataListener : allEventsUpdatesListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    private void initPublishedPastEventsLiveQuery() {
        Query query = getEventsByTypeQuery("past", true);
        pastPublishedEventsLiveQuery = query.toLiveQuery();
        pastPublishedEventsLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                QueryEnumerator rows = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "Past Published events changed size " + rows.getCount());
                for (LiveDataListener liveDataListener : pastPublishedEventsUpdatesListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    private void initPublishedUpcomingEventsLiveQuery() {
        Query query = getEventsByTypeQuery("upcoming", true);
        upcomingPublishedEventsLiveQuery = query.toLiveQuery();
        upcomingPublishedEventsLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent changeEvent) {
                QueryEnumerator rows = changeEvent.getRows();
                LogUtil.logInfo("couchbaseevents", "Upcoming Published events changed size " + rows.getCount());
                for (LiveDataListener liveDataListener : upcomingPublishedEventsUpdatesListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    /**
     * Builds the query only when none exists. The start call then runs whether the query is new or
     * was already there.
     */
    private void startPublishedPastEventsLiveQuery() {
        if (pastPublishedEventsLiveQuery == null) {
            initPublishedPastEventsLiveQuery();
        }
        pastPublishedEventsLiveQuery.start();
    }

    private void startAllEventsLiveQuery() {
        if (allEventsLiveQuery == null) {
            initAllEventsLiveQuery();
        }
        allEventsLiveQuery.start();
    }

    private void startPublishedUpcomingEventsLiveQuery() {
        if (upcomingPublishedEventsLiveQuery == null) {
            initPublishedUpcomingEventsLiveQuery();
        }
        upcomingPublishedEventsLiveQuery.start();
    }

    /**
     * The first listener creates and starts the query and gets data through the change listener.
     * Later listeners are called at once with the current rows, which may be null if results have
     * not arrived yet.
     */
    public void registerPublishedUpcomingEventsListener(LiveDataListener dataListener) {
        LogUtil.logTimeStart(TAG, "registerPublishedUpcomingEventsListener");
        upcomingPublishedEventsUpdatesListeners.add(dataListener);
        if (upcomingPublishedEventsLiveQuery == null) {
            startPublishedUpcomingEventsLiveQuery();
        } else {
            dataListener.onDataChanged(upcomingPublishedEventsLiveQuery.getRows());
        }
        LogUtil.logTimeStop(TAG, "registerPublishedUpcomingEventsListener");
    }

    public void registerPublishedPastEventsListener(LiveDataListener dataListener) {
        LogUtil.logTimeStart(TAG, "registerPublishedPastEventsListener");
        pastPublishedEventsUpdatesListeners.add(dataListener);
        if (pastPublishedEventsLiveQuery == null) {
            startPublishedPastEventsLiveQuery();
        } else {
            dataListener.onDataChanged(pastPublishedEventsLiveQuery.getRows());
        }
        LogUtil.logTimeStop(TAG, "registerPublishedPastEventsListener");
    }

    public void registerAllEventsListener(LiveDataListener dataListener) {
        LogUtil.logTimeStart(TAG, "registerPastEventsListener");
        allEventsUpdatesListeners.add(dataListener);
        if (allEventsLiveQuery == null) {
            startAllEventsLiveQuery();
        } else {
            dataListener.onDataChanged(allEventsLiveQuery.getRows());
        }
        LogUtil.logTimeStop(TAG, "registerPastEventsListener");
    }

    /**
     * The query is torn down only when the set becomes empty, so removing a listener that was
     * never added still stops a query that has no listeners.
     */
    public void removePublishedUpcomingEventsListener(LiveDataListener dataListener) {
        upcomingPublishedEventsUpdatesListeners.remove(dataListener);
        if (upcomingPublishedEventsUpdatesListeners.isEmpty() && upcomingPublishedEventsLiveQuery != null) {
            upcomingPublishedEventsLiveQuery.stop();
            upcomingPublishedEventsLiveQuery = null;
        }
    }

    public void removePublishedPastEventsListener(LiveDataListener dataListener) {
        pastPublishedEventsUpdatesListeners.remove(dataListener);
        if (pastPublishedEventsUpdatesListeners.isEmpty() && pastPublishedEventsLiveQuery != null) {
            pastPublishedEventsLiveQuery.stop();
            pastPublishedEventsLiveQuery = null;
        }
    }

    public void removeAllEventsListener(LiveDataListener dataListener) {
        allEventsUpdatesListeners.remove(dataListener);
        if (allEventsUpdatesListeners.isEmpty() && allEventsLiveQuery != null) {
            allEventsLiveQuery.stop();
            allEventsLiveQuery = null;
        }
    }

    /**
     * Days are returned in view key order. A day is kept only if it has at least one talk and a
     * non-empty list of stage ids.
     */
    public List<EventDay> getEventDays(String eventId) {
        LogUtil.logTimeStart(TAG, "getEventDays");
        TalkManager talkManager = TalkManager.getInstance(context);
        List<EventDay> eventDays = new ArrayList<>();
        Worker worker = Worker.getInstance(context);
        Query query = worker.getView().createQuery();
        // The key range covers every key beginning with the query name, "Day" and this event id.
        // The trailing empty map sorts after any further key element.
        query.setStartKey(Arrays.asList("GET_DAYS_QUERY", "Day", eventId));
        query.setEndKey(Arrays.asList("GET_DAYS_QUERY", "Day", eventId, new HashMap<String, Object>()));
        query.setPrefetch(true);
        try {
            QueryEnumerator rowEnum = query.run();
            while (rowEnum.hasNext()) {
                final QueryRow row = rowEnum.next();
                EventDay eventDay = new EventDay(row.getDocument());
                if (!talkManager.dayIsEmpty(eventDay) && eventDay.getStageIds() != null && !eventDay.getStageIds().isEmpty()) {
                    eventDays.add(eventDay);
                }
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getEventDays failed", e);
        }
        LogUtil.logTimeStop(TAG, "getEventDays");
        return eventDays;
    }

    /**
     * Reads the subscription list from the current profile each time it is called.
     */
    public boolean isEventSubscribed(String eventId) {
        Profile profile = ProfileManager.getInstance(context).getProfile(true);
        List<String> subscribed = profile.getSubscribedEvents();
        return subscribed.contains(eventId);
    }

    /**
     * Depends on getEventDays returning days in order, so the last element is the final day.
     * DateUtils.isToday compares that day with today in the device's local time zone.
     */
    public boolean isCurrentDayTheLast(String eventId) {
        boolean result = false;
        List<EventDay> list = getEventDays(eventId);
        if (!list.isEmpty()) {
            EventDay lastDay = list.get(list.size() - 1);
            result = DateUtils.isToday(lastDay.getDay().getTime());
        }
        return result;
    }

    /**
     * Returns 12 when no talks are found for the date. Otherwise it returns the integer mean of
     * the UTC start hours of the first and last talks. For example, talks starting at 9 and 16
     * give (9 + 16) / 2 = 12.
     */
    public int getAverageTalksHour(Date date, String eventId) {
        int averageHour = 12;
        TalkManager talkManager = TalkManager.getInstance(context.getApplicationContext());
        Talk firstTalk = talkManager.getFirstTalkOnDate(date, eventId);
        Talk lastTalk = talkManager.getLastTalkOnDate(date, eventId);
        if (firstTalk != null && lastTalk != null) {
            Calendar firstCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            firstCalendar.setTime(firstTalk.getStartDate());
            Calendar lastCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastCalendar.setTime(lastTalk.getStartDate());
            averageHour = (firstCalendar.get(Calendar.HOUR_OF_DAY) + lastCalendar.get(Calendar.HOUR_OF_DAY)) / 2;
        }
        return averageHour;
    }
}
