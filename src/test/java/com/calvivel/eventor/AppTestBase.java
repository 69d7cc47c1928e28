package com.calvivel.eventor;

import android.os.Looper;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Manager;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Profile;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the app as a device does (Robolectric runs EventorApplication.onCreate from the
 * manifest); the app's singletons outlive a test, so they are closed and forgotten after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String[] SINGLETONS = {
            "managers.couchdb.DatabaseHelper", "managers.couchdb.document.Worker",
            "managers.data.EventManager", "managers.data.ProfileManager", "managers.data.AgendaManager",
            "managers.data.TalkManager", "managers.data.SpeakerManager", "managers.data.SponsorManager",
            "managers.data.NewsManager", "managers.data.ExhibitorManager", "managers.data.FeedbackManager",
            "utils.ImageUtil"};

    /**
     * A live query still updating the index while the database closes can block the close, so the
     * managers' live queries are stopped and Couchbase's worker is let finish first. Before that,
     * the screens a test left started hear of no more syncs, the app's own threads (a subscription
     * being saved, the wait after a sync stop) are let finish, and what they posted to the main
     * thread runs, so none of it reaches a closed database or the next test.
     */
    @After
    public void forgetApp() throws Exception {
        if (ApplicationHelper.getDatabaseHelper() != null) {
            ApplicationHelper.removeSyncListener();
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread()
                        && frame.getClassName().startsWith("com.calvivel.eventor.")) {
                    thread.getKey().join(10000);
                    break;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Manager manager = ApplicationHelper.getManager();
        for (String singleton : SINGLETONS) {
            Field instance = Class.forName("com.calvivel.eventor." + singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            Object value = instance.get(null);
            for (Field field : instance.getType().getDeclaredFields()) {
                field.setAccessible(true);
                if (value != null && field.getType() == LiveQuery.class && field.get(value) != null) {
                    ((LiveQuery) field.get(value)).stop();
                }
            }
            instance.set(null, null);
        }
        if (manager != null) {
            manager.getWorkExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
            manager.close();
        }
        for (String name : new String[]{"manager", "databaseHelper", "singleEventId"}) {
            setStatic(ApplicationHelper.class, name, null);
        }
        EventorApplication.wasBackground = true;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Database db() {
        return ApplicationHelper.getDatabaseHelper().getDatabase();
    }

    /**
     * Saves a document with the given id and property pairs, as the sync would bring it.
     */
    protected static Document put(String id, Object... keyValues) throws Exception {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put((String) keyValues[i], keyValues[i + 1]);
        }
        properties.putIfAbsent("createdDate", "2017-01-01T10:00:00.000+0000");
        Document document = db().getDocument(id);
        document.putProperties(properties);
        return document;
    }

    protected static Profile subscribe(String... eventIds) throws Exception {
        Profile profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfile(true);
        Map<String, Object> properties = new HashMap<>(profile.getProperties());
        properties.put("subscribed", Arrays.asList(eventIds));
        db().getExistingDocument(profile.getId()).putProperties(properties);
        return ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfile(true);
    }

    /**
     * Runs the main looper until the condition holds: live queries and the sync answer on other
     * threads and post their results to it.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The local date the given number of days from today, as events store it ("yyyy-MM-dd"). */
    protected static String dayFromToday(int offset) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.DAY_OF_MONTH, offset);
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(calendar.getTime());
    }

    /** Saves an Event running from startOffset to endOffset days from today. */
    protected static Document putEvent(String id, String title, boolean published, int startOffset,
                                       int endOffset) throws Exception {
        return put(id, "type", "Event", "title", title, "published", published,
                "startDay", dayFromToday(startOffset), "endDay", dayFromToday(endOffset));
    }
}
