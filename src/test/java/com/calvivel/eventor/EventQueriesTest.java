/*
 * Tests run against the database the app opens. Each test saves documents with put and checks what
 * the managers' one-off and live queries return for them; the last test drives the search on the
 * events screen. Live results come through liveRows, which registers a listener and runs the main
 * looper until rows arrive.
 */
package com.calvivel.eventor;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.fragments.EventsFragment;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.LiveDataListener;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.CouchbaseEntity;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.FormatterUtil;
import com.couchbase.lite.QueryEnumerator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the event screens rest on: the key ranges of the view queries, the split of events at
 * today's midnight and the events search.
 */
public class EventQueriesTest extends AppTestBase {
    /**
     * The application context; each manager is fetched from it as a singleton.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Keeps list order, so the assertions check both which items come back and their order.
     */
    static List<String> ids(List<? extends CouchbaseEntity> items) {
        List<String> ids = new ArrayList<>();
        for (CouchbaseEntity item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    /** The first rows a live query hands to a listener registered through the given method. */
    static QueryEnumerator liveRows(Consumer<LiveDataListener> register) throws Exception {
        // The listener overwrites this on each update, and waitFor returns once any value has
        // arrived.
        final AtomicReference<QueryEnumerator> rows = new AtomicReference<>();
        register.accept(rows::set);
        waitFor(() -> rows.get() != null);
        return rows.get();
    }

    @Test
    public void publishedAndSubscribedEventsSplitAtTodaysMidnight() throws Exception {
        // Event days are read as UTC dates and split at local midnight: with the zone pinned to
        // UTC "today" is the same day for both.
        TimeZone zone = TimeZone.getDefault();
        // Restored in finally so that later tests keep the machine's default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Offsets are days from today: this event ended yesterday, the next one ends today,
            // the third starts 400 days on, and the draft is unpublished.
            putEvent("yesterday", "Ended Yesterday", true, -3, -1);
            putEvent("today", "Ends Today", true, -2, 0);
            putEvent("future", "Far Future", true, 400, 401);
            putEvent("draft", "Draft", false, 0, 0);
            EventManager manager = EventManager.getInstance(app);
            // Before any live query runs, a one-off query answers.
            assertEquals(Arrays.asList("yesterday"), ids(manager.getEventsByType("past")));
            // The upcoming list keeps the event ending today and leaves out the draft, while only
            // the event that ended yesterday counts as past.
            assertEquals(Arrays.asList("today", "future"),
                    ids(manager.getEventsByRow(liveRows(manager::registerPublishedUpcomingEventsListener))));
            assertEquals(Arrays.asList("yesterday"),
                    ids(manager.getEventsByRow(liveRows(manager::registerPublishedPastEventsListener))));

            // The subscription lists the draft and an id with no document. The map puts the draft
            // under upcoming and leaves the missing id out.
            Map<String, ArrayList<Event>> mine = manager.getEventsMap(subscribe("yesterday", "today", "draft", "missing"));
            assertEquals(Arrays.asList("today", "draft"), ids(mine.get("upcoming")));
            assertEquals(Arrays.asList("yesterday"), ids(mine.get("past")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    static void talk(String id, String eventId, String start, int minutes) throws Exception {
        // Duration is stored in minutes next to an ISO start that carries an offset.
        put(id, "type", "Talk", "eventId", eventId, "title", id, "start", start, "duration", minutes);
    }

    @Test
    public void firstAndLastTalkOfADayAreByStartAndByEnd() throws Exception {
        talk("early", "ev", "2030-01-01T09:00:00.000+0000", 30);
        // This talk starts after early but runs until 18:00, later than late's 16:30 end, so the
        // last talk is chosen by end time, not by start.
        talk("long", "ev", "2030-01-01T10:00:00.000+0000", 480);
        talk("late", "ev", "2030-01-01T16:00:00.000+0000", 30);
        // Starts on the following day, so it falls outside 2030-01-01 despite its length.
        talk("next-day", "ev", "2030-01-02T08:00:00.000+0000", 900);
        // Same day but a different event, and it ends at 21:00, later than any talk of ev, so the
        // result shows the event id filters it out.
        talk("other-event", "ev-2", "2030-01-01T20:00:00.000+0000", 60);
        Date day = FormatterUtil.parseCouchBaseEventDay("2030-01-01");
        TalkManager talks = TalkManager.getInstance(app);
        assertEquals("early", talks.getFirstTalkOnDate(day, "ev").getId());
        assertEquals("long", talks.getLastTalkOnDate(day, "ev").getId());
        assertEquals(9, EventManager.getInstance(app).getAverageTalksHour(day, "ev"));
        // A day with no talk for the event returns null.
        assertNull(talks.getLastTalkOnDate(FormatterUtil.parseCouchBaseEventDay("2030-01-03"), "ev"));
    }

    @Test
    public void eventDaysComeInDateOrderAndOnlyWithTalksAndStages() throws Exception {
        List<String> stages = Arrays.asList("stage");
        // Days are saved out of date order. day-d has no stages and day-e belongs to another
        // event.
        put("day-a", "type", "Day", "eventId", "ev", "date", "2030-01-03", "stageIds", stages);
        put("day-b", "type", "Day", "eventId", "ev", "date", "2030-01-01", "stageIds", stages);
        put("day-c", "type", "Day", "eventId", "ev", "date", "2030-01-02", "stageIds", stages);
        put("day-d", "type", "Day", "eventId", "ev", "date", "2030-01-04", "stageIds", new ArrayList<>());
        put("day-e", "type", "Day", "eventId", "ev-2", "date", "2030-01-01", "stageIds", stages);
        // There are talks on the 1st, 3rd and 4th. day-c (the 2nd) has no talk and day-d has no
        // stages, so only day-b and day-a remain, sorted by date.
        talk("t1", "ev", "2030-01-01T09:00:00.000+0000", 30);
        talk("t3", "ev", "2030-01-03T09:00:00.000+0000", 30);
        talk("t4", "ev", "2030-01-04T09:00:00.000+0000", 30);
        assertEquals(Arrays.asList("day-b", "day-a"), ids(EventManager.getInstance(app).getEventDays("ev")));
    }

    @Test
    public void agendaTakesTheEventsScheduledTalksAndUnsubscribingPurgesThem() throws Exception {
        // Only agenda-1 is both in ev and scheduled.
        put("agenda-1", "type", "AgendaTalk", "eventId", "ev", "talkId", "t1", "scheduled", true);
        put("agenda-2", "type", "AgendaTalk", "eventId", "ev", "talkId", "t2", "scheduled", false);
        put("agenda-3", "type", "AgendaTalk", "eventId", "ev-2", "talkId", "t3", "scheduled", true);
        AgendaManager agenda = AgendaManager.getInstance(app);
        QueryEnumerator rows = liveRows(listener -> agenda.registerLiveDataListener(listener, "ev"));
        assertEquals(1, rows.getCount());
        assertEquals("agenda-1", rows.getRow(0).getDocumentId());

        // The removal applies only to the given event, so the entry for ev-2 survives.
        agenda.removeAgendaTalks("ev");
        assertNull(db().getExistingDocument("agenda-1"));
        assertNotNull(db().getExistingDocument("agenda-3"));
    }

    @Test
    public void eventSearchMatchesPartOfTheNameInAnyCaseAndBlankShowsAll() throws Exception {
        putEvent("ev-1", "DroidConf", true, 3, 4);
        putEvent("ev-2", "Kotlin Days", true, 5, 6);
        subscribe("ev-1", "ev-2");
        // The subscribed events appear in the main screen's upcoming list, which is what the
        // search filters.
        MainActivity activity = EventsTest.launch().get();
        EventsFragment upcoming = null;
        // The upcoming list is the EventsFragment whose list-type argument is "upcoming".
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventsFragment && "upcoming".equals(
                    fragment.getArguments().getString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE))) {
                upcoming = (EventsFragment) fragment;
            }
        }
        // Matching is a substring match in any case, and the method returns true when something
        // matched.
        assertTrue(upcoming.searchByText("CONF"));
        assertEquals("DroidConf", EventsTest.titles(activity, "upcoming"));
        // When nothing matches, the method returns false and the list is left empty.
        assertFalse(upcoming.searchByText("conference"));
        assertEquals("", EventsTest.titles(activity, "upcoming"));
        // Text that is only whitespace counts as blank and brings both events back.
        assertTrue(upcoming.searchByText("  "));
        assertEquals("DroidConf,Kotlin Days", EventsTest.titles(activity, "upcoming"));
    }
}
