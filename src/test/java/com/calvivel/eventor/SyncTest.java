/*
 * Tests sync between the app and a local server reached over HTTP on the loopback address. http
 * returns the status code and the body as one string, and onServer and deleteOnServer are built on
 * that answer. The test writes a public event and two documents in the event's own channel to the
 * server, waits for the event to appear in the upcoming list, subscribes to it, and then checks
 * that the event's documents are pulled. After that it stores local documents and checks which
 * ones the push sends to the server. The server documents it wrote are deleted in finally.
 */
package com.calvivel.eventor;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Event;
import com.couchbase.lite.Manager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync against the Sync Gateway stand-in (shared: every id here is unique to the run and deleted
 * at the end).
 */
public class SyncTest extends AppTestBase {
    private static final String SERVER = "http://127.0.0.1:4984/production/";

    /** Answers "code body" for a request to the stand-in. */
    static String http(String method, String path, Map<String, Object> json) throws Exception {
        // Opened with the default proxy settings.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Manager.getObjectMapper().writeValueAsBytes(json));
            }
        }
        int code = connection.getResponseCode();
        // Status codes of 400 and above carry their body in the error stream.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The "\\A" delimiter makes next() return the whole stream as one token; a missing
            // stream gives an empty body, so the answer is then "code ".
            return code + " " + (in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    static boolean onServer(String id) throws Exception {
        // Only a 200 answer counts; 404 or any other status means the document is absent.
        return http("GET", id, null).startsWith("200");
    }

    static void deleteOnServer(String id) throws Exception {
        String answer = http("GET", id, null);
        if (answer.startsWith("200")) {
            // substring(4) skips the "200 " prefix; a delete needs the current revision, so the
            // document is read first.
            Object rev = Manager.getObjectMapper().readValue(answer.substring(4), Map.class).get("_rev");
            http("DELETE", id + "?rev=" + rev, null);
        }
    }

    static Map<String, Object> doc(Object... keyValues) {
        Map<String, Object> doc = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            doc.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Set after the pairs, so it replaces any createdDate given in keyValues.
        doc.put("createdDate", "2017-01-01T10:00:00.000+0000");
        return doc;
    }

    /** waitFor with the patience replication needs (it retries with a growing back-off). */
    static void waitLong(Callable<Boolean> condition) throws Exception {
        // 90000 ms.
        waitFor(condition, 90000);
    }

    @Test
    public void syncPullsPublicAndSubscribedChannelsAndPushesOnlyTheUsersDocuments() throws Exception {
        // Nanoseconds in base 36 make every id and the event title unique to this run.
        String run = Long.toString(System.nanoTime(), 36);
        final String eventId = "sync-event-" + run, talkId = "sync-talk-" + run, title = "Synced " + run;
        String speakerId = "sync-speaker-" + run, appFeedbackId = "sync-app-feedback-" + run;
        String feedbackId = "sync-feedback-" + run;
        ActivityController<AllEventsActivity> controller = Robolectric.buildActivity(AllEventsActivity.class).setup();
        final AllEventsActivity activity = controller.get();
        final View indicator = activity.findViewById(R.id.synchronisationIndicatorContent);
        try {
            http("PUT", eventId, doc("type", "Event", "title", title, "published", true,
                    "startDay", dayFromToday(30), "endDay", dayFromToday(31), "channels", Arrays.asList("public")));
            http("PUT", talkId, doc("type", "Talk", "eventId", eventId, "title", "Synced talk",
                    "channels", Arrays.asList(eventId)));
            http("PUT", speakerId, doc("type", "Speaker", "eventId", eventId, "name", "Synced speaker",
                    "imageId", "image-" + run, "channels", Arrays.asList(eventId)));
            // The sync indicator shows while the start sync runs.
            waitLong(() -> indicator.getVisibility() == View.VISIBLE);
            waitLong(() -> EventsTest.titles(activity, "upcoming").contains(title));
            // The talk is in the event's channel, which the app does not pull before subscribing,
            // so it is not in the local database yet.
            assertNull(db().getExistingDocument(talkId));

            ListView upcoming = EventsTest.list(activity, "upcoming");
            // Clicks the row whose event has this run's title, which opens that event so it can be
            // subscribed.
            for (int i = 0; i < upcoming.getCount(); i++) {
                if (title.equals(((Event) upcoming.getItemAtPosition(i)).getName())) {
                    shadowOf(upcoming).performItemClick(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.subscribeActionButton).performClick();
            // Subscribing adds the event's channel to the pull, so the talk arrives.
            waitLong(() -> db().getExistingDocument(talkId) != null);
            // A new speaker's image is preloaded: the image host answers (here with "not found").
            waitLong(() -> ShadowLog.getLogsForTag("ImageUtil").toString().contains("Speaker image-" + run));
            // The indicator hides once the sync has finished.
            waitLong(() -> indicator.getVisibility() == View.GONE);

            put("sync-agenda-" + run, "type", "AgendaTalk", "eventId", eventId, "talkId", talkId, "scheduled", true);
            put(appFeedbackId, "type", "AppFeedback", "rate", 5);
            put(feedbackId, "type", "FeedBack", "eventId", eventId, "talkId", talkId, "rate", 4);
            // App feedback and talk feedback are pushed; the agenda entry is checked next and
            // stays local.
            waitLong(() -> onServer(appFeedbackId) && onServer(feedbackId));
            assertFalse(onServer("sync-agenda-" + run));
            String profileId = ProfileManager.getInstance(activity).getProfileId();
            // open_revs=all returns every revision of the profile; the subscription shows up in it
            // as the event id.
            waitLong(() -> http("GET", profileId + "?open_revs=all", null).contains(eventId));

            // A stopped screen is no longer told of the sync.
            controller.pause().stop();
            // Stopping the screen clears the sync listener on the database helper.
            assertNull(ApplicationHelper.getDatabaseHelper().getDatabaseSyncListener());
        } finally {
            // Runs even on failure; the agenda document never reached the server, so it is not
            // deleted here.
            for (String id : Arrays.asList(eventId, talkId, speakerId, appFeedbackId, feedbackId)) {
                deleteOnServer(id);
            }
        }
    }
}
