/*
 * Robolectric tests of a build tied to one event: the launcher's first sync dialog, the warnings
 * shown without a network or without a reachable server, and the deferred feedback dialog. App
 * sets the single event id before the application starts, so each run gets its own event id, and
 * doc stamps that id as eventId and channel on every server document. Documents sent through
 * toServer are remembered in onServer as id and revision pairs, and deleteFromServer removes them
 * after each test. The feedback tests store the event locally with put, call settleSync, set the
 * feedback reminder time, build the schedule and then move the main looper's clock with idleFor.
 */
package com.calvivel.eventor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.dialogs.FeedbackForSingleEventAppDialog;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(application = SingleEventAppTest.App.class)
public class SingleEventAppTest extends DeviceTestBase {
    /**
     * Base of the server database; bulk appends _bulk_docs to it.
     */
    private static final String SERVER = "http://127.0.0.1:4984/production/";

    /** A build whose singleEventId names an event of its own. */
    public static class App extends EventorApplication {
        @Override
        public void onCreate() {
            try {
                // Runs before super.onCreate so the starting application already reads the new id;
                // the random suffix keeps each run's documents and channel apart from those of
                // other runs.
                setStatic(ApplicationHelper.class, "singleEventId", "dev-sea-" + UUID.randomUUID());
            } catch (Exception e) {
                // setStatic throws checked exceptions, which onCreate cannot declare, so they are
                // rethrown unchecked and the application fails to start.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * The event id used as the single event's document id, as the prefix of its other document
     * ids, and as the key for the stored app feedback.
     */
    private final String id = ApplicationHelper.getSingleEventId();
    /**
     * Holds only _id and the revision the server returned for each document toServer wrote;
     * deleteFromServer turns these into deletions.
     */
    private final List<Map<String, Object>> onServer = new ArrayList<>();
    /**
     * The activity whose fragment manager feedbackDialog searches; each test sets it before
     * calling feedbackDialog, and sets it again after a recreate.
     */
    private Activity shown;
    /**
     * Schedule controller built by feedbackAfterAMinute, kept so the tests can recreate, pause,
     * stop and restart the same screen.
     */
    private ActivityController<SchedulerActivity> screen;

    /**
     * Marks every remembered document _deleted and sends them all in one bulk request; the empty
     * check avoids a request for tests that only wrote local documents.
     */
    @After
    public void deleteFromServer() throws Exception {
        for (Map<String, Object> doc : onServer) {
            doc.put("_deleted", true);
        }
        if (!onServer.isEmpty()) {
            bulk(onServer);
        }
    }

    @Test
    public void launcherOpensTheScheduleBehindTheFirstSyncDialog() throws Exception {
        // The launcher opens the schedule; follow takes the test on to the SchedulerActivity it
        // starts.
        SchedulerActivity schedule = follow(launch(), SchedulerActivity.class);

        // Same yyyy-MM-dd form as the startDay, endDay and date fields, taken in UTC so it agrees
        // with the server's day strings.
        String today = utcDay(new Date());
        // At first only a stage is on the server, so there is no event yet and the first sync
        // dialog should stay up.
        toServer(doc(id + "-stage", "type", "Stage", "title", "Main hall", "orderPlace", 1));
        waitFor(() -> app().getString(R.string.synchronisation_title).equals(dialogText(R.id.alertTitle)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first sync dialog cannot be dismissed with back or an outside touch.
        assertFalse(shadowOf(dialog).isCancelable());

        // The event, its single day and a talk arrive in one bulk request.
        toServer(doc(id, "type", "Event", "title", "Single conf", "published", true, "startDay", today,
                        "endDay", today, "relatedObjects", flags("Speaker", true)),
                doc(id + "-day", "type", "Day", "date", today, "stageIds", Collections.singletonList(id + "-stage")),
                doc(id + "-talk", "type", "Talk", "title", "Opening", "start", today + "T09:00:00.000+0000",
                        "duration", 30, "stageId", id + "-stage", "talkTypeId", id + "-type"));
        TabLayout tabs = schedule.findViewById(R.id.schedulerTabLayout);
        // One Day document gives exactly one tab, and the dialog must be closed by then.
        waitFor(() -> !dialog.isShowing() && tabs.getTabCount() == 1);
        // The drawer follows the synced event (the pull may bring it after the days); a
        // single-event app always offers its schedule.
        waitFor(() -> Arrays.asList("Schedule", "Speakers", "About").equals(drawerTitles(schedule)));
    }

    @Test
    public void firstStartWarnsWithoutConnectionAndWithoutServer() throws Exception {
        // Waits for the start sync to finish so that the later screen restart does not overlap
        // with it.
        settleSync();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the no-connection case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The schedule is built by hand from the intent the launcher started, so this test holds
        // its controller.
        Intent intent = shadowOf(launch()).getNextStartedActivity();
        ActivityController<SchedulerActivity> schedule = Robolectric.buildActivity(SchedulerActivity.class, intent).setup();
        assertEquals(app().getString(R.string.dialog_message_internet_unavailable), dialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();

        // Connected again, but nothing answers through the network: the server cannot be reached.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 takes any free port; the thread accepts each connection and closes it at once, so
        // every request sent through it fails.
        try (ServerSocket dropsEverything = new ServerSocket(0)) {
            new Thread(() -> {
                while (true) {
                    try (Socket socket = dropsEverything.accept()) {
                        socket.close();
                    } catch (IOException e) {
                        // accept throws once the try block closes the server socket, which ends
                        // the thread.
                        return;
                    }
                }
            }).start();
            // Sends the app's default-routed requests to the closing socket; bulk opens its
            // connection with Proxy.NO_PROXY and is not affected.
            ProxySelector.setDefault(proxy(dropsEverything.getLocalPort()));
            // Stopping and starting the screen gives the app another chance to check the server,
            // this time through the closing socket.
            schedule.stop().start();
            waitFor(() -> app().getString(R.string.dialog_message_server_unreachable).equals(dialogText(android.R.id.message)));
        } finally {
            // Restored in finally so later tests get direct connections even if this one fails.
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void feedbackLaterComesBackAfterAnHourAndALowRatingAsksForText() throws Exception {
        AlertDialog dialog = feedbackAfterAMinute();
        // The negative button is "later", so later is 1 and a reminder is set for an hour.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, appFeedback().get("later"));
        // After 59 minutes the reminder is not yet due; the 60th minute below makes it due.
        idleFor(Duration.ofMinutes(59));
        assertNull(feedbackDialog());
        idleFor(Duration.ofMinutes(1));

        dialog = feedbackDialog();
        // Two stars counts as a low rating, which shows the text field.
        rate(dialog, 2);
        // The device is turned after rating: the dialog comes back with the rating.
        shown = screen.recreate().get();
        // Lets the recreated activity restore the dialog fragment before the test looks for it.
        shadowOf(getMainLooper()).idle();
        dialog = feedbackDialog();
        EditText text = dialog.findViewById(R.id.feedbackEditText);
        assertTrue(text.isShown());
        // The trailing space is trimmed: the stored text is "Too loud".
        text.setText("Too loud ");
        Button submit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.button_title_submit), submit.getText().toString());
        submit.performClick();
        Map<String, Object> feedback = appFeedback();
        // Expected: rate 2, the trimmed text, submitted, not sent to the store, and the earlier
        // "later" count of 1 unchanged.
        assertEquals(Arrays.asList(2, "Too loud", true, false, 1), Arrays.asList(feedback.get("rate"),
                feedback.get("text"), feedback.get("submit"), feedback.get("goToStore"), feedback.get("later")));
    }

    /** A reminder due while the app was away is set again when it comes back. */
    @Test
    public void feedbackLaterThatFiredWhileAwayCanBeSetAgain() throws Exception {
        AlertDialog dialog = feedbackAfterAMinute();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The screen leaves the foreground, so the reminder comes due while the app is away.
        screen.pause().stop();
        idleFor(Duration.ofMinutes(60));

        // A new reminder one minute ahead, set as the app comes back.
        PreferencesUtil.setFeedbackLaterTime(app(), System.currentTimeMillis() + 60000);
        // The memory callback the app gets when its UI is hidden, sent before the screen starts
        // again.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        screen.start().resume();
        // Nothing is shown at once; the dialog appears only when the new time is reached a minute
        // later.
        assertNull(feedbackDialog());
        idleFor(Duration.ofMinutes(1));
        assertNotNull(feedbackDialog());
    }

    @Test
    public void highRatingGoesToTheStore() throws Exception {
        AlertDialog dialog = feedbackAfterAMinute();
        // Four stars counts as a high rating and shows the store hint instead of the text field.
        rate(dialog, 4);
        assertTrue(dialog.findViewById(R.id.feedbackPlayStoreTextView).isShown());
        // With a high rating, the negative button sends the user to the store.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(Arrays.asList(4, true), Arrays.asList(appFeedback().get("rate"), appFeedback().get("goToStore")));
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data string is put in the assert message so a failure shows the URI.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.calvivel.eventor"));
    }

    /** Back from the background, the app asks on the event's last day once its talks are half done. */
    @Test
    public void feedbackIsAskedOnTheLastDayUnlessGiven() throws Exception {
        // The framework's clock starts in 1970 under Robolectric: the device is set to now, in UTC.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Saved so it can be restored in finally, because the test switches the default zone to
        // UTC.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            String today = utcDay(new Date());
            // 86400000 ms is 24 hours, so the event runs for two UTC days.
            String tomorrow = utcDay(new Date(System.currentTimeMillis() + 86400000L));
            put(id, "type", "Event", "title", "Single conf", "startDay", today, "endDay", tomorrow);
            for (String day : new String[]{today, tomorrow}) {
                // Each day gets a Day document and a 30-minute talk starting at midnight on the
                // same stage.
                put(id + day, "type", "Day", "eventId", id, "date", day, "stageIds", Collections.singletonList("s"));
                put(id + day + "-talk", "type", "Talk", "eventId", id, "title", "Talk", "talkTypeId", "t",
                        "start", day + "T00:00:00.000+0000", "duration", 30, "stageId", "s");
            }
            settleSync();
            // With the reminder time at 0, the screen that opens below does not ask for feedback.
            PreferencesUtil.setFeedbackLaterTime(app(), 0);
            ActivityController<SchedulerActivity> schedule = Robolectric.buildActivity(SchedulerActivity.class,
                    shadowOf(launch()).getNextStartedActivity()).setup();
            shown = schedule.get();
            idleFor(Duration.ofSeconds(1));
            assertNull(feedbackDialog());

            // A time one second in the past, so a reminder is due when the app next returns.
            PreferencesUtil.setFeedbackLaterTime(app(), System.currentTimeMillis() - 1000);
            // First pass: tomorrow's day still exists, today is not the last day, no dialog.
            // Second pass: tomorrow's Day document is deleted, today becomes the last day, and the
            // dialog shows.
            for (boolean lastDay : new boolean[]{false, true}) {
                if (lastDay) {
                    db().getDocument(id + tomorrow).delete();
                }
                // Stop, memory trim, settled sync, then start is the same way back from the
                // background as in the test above.
                schedule.stop();
                app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
                settleSync();
                schedule.start();
                idleFor(Duration.ofSeconds(1));
                assertEquals(lastDay, feedbackDialog() != null);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The event is there and no sync runs; the deferred feedback is due in a minute. */
    private AlertDialog feedbackAfterAMinute() throws Exception {
        // An event dated in the past, stored only in the local database.
        put(id, "type", "Event", "title", "Single conf", "startDay", "2017-05-10", "endDay", "2017-05-10");
        // Waits out the start sync so the screen opens with no sync running.
        settleSync();
        PreferencesUtil.setFeedbackLaterTime(app(), System.currentTimeMillis() + 60000);
        screen = Robolectric.buildActivity(SchedulerActivity.class, shadowOf(launch()).getNextStartedActivity()).setup();
        shown = screen.get();
        // The reminder is a minute away, so nothing is shown yet; idling one minute makes it due.
        assertNull(feedbackDialog());
        idleFor(Duration.ofMinutes(1));
        return feedbackDialog();
    }

    private AlertDialog feedbackDialog() {
        // The dialog is found through its fragment tag, so it is still found after a recreate.
        DialogFragment fragment = (DialogFragment) shown.getFragmentManager().findFragmentByTag(FeedbackForSingleEventAppDialog.TAG);
        // A fragment that is present but whose dialog is hidden counts as no dialog.
        return fragment != null && fragment.getDialog().isShowing() ? (AlertDialog) fragment.getDialog() : null;
    }

    /** Moves the stars with the arrow key, as a user does without touch. */
    private static void rate(AlertDialog dialog, int stars) {
        // The number of right-arrow presses equals stars; the tests then read that number back as
        // the stored rate.
        RatingBar bar = dialog.findViewById(R.id.feedbackRatingBar);
        for (int i = 0; i < stars; i++) {
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    private Map<String, Object> appFeedback() {
        // Runs pending main-looper work first so a save posted by a click is visible before the
        // properties are read.
        shadowOf(getMainLooper()).idle();
        return FeedbackManager.getInstance(app()).getAppFeedback(id).getProperties();
    }

    private static void idleFor(Duration duration) {
        // Moves the main looper's clock forward and runs everything that comes due in that time.
        shadowOf(getMainLooper()).idleFor(duration);
    }

    private static ProxySelector proxy(int port) {
        // Routes every URI through an HTTP proxy at the given local port.
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            // Failures are ignored; no other route is tried.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    /** Starts the launcher; one that finishes in onCreate is destroyed at once, as on a device. */
    private static Activity launch() throws Exception {
        // The same intent a device's home screen uses to start the app.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // A launcher that finishes in onCreate is destroyed instead of started; either way the
        // activity is returned so its started intent can be read.
        return (launcher.get().isFinishing() ? launcher.destroy() : launcher.start().resume().visible()).get();
    }

    /** Lets the sync of the app's start end, so a screen starts with no sync running. */
    private static void settleSync() throws Exception {
        // Done only when every pull replication is idle and the database helper reports no sync in
        // progress; push replications are not checked.
        waitFor(() -> {
            for (Replication replication : db().getAllReplications()) {
                if (replication.isPull() && replication.getStatus() != Replication.ReplicationStatus.REPLICATION_IDLE) {
                    return false;
                }
            }
            return !ApplicationHelper.getDatabaseHelper().isSyncInProgress();
        });
    }

    private static String dialogText(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, so conditions like
        // getString(...).equals(dialogText(...)) stay false rather than throwing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(viewId)).getText().toString() : null;
    }

    private static String utcDay(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Formats in UTC whatever the device's default zone is, so "today" matches the server's
        // day strings.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Adds the run's eventId and channel and a fixed createdDate, then the key and value pairs in
     * order; a pair with one of these keys replaces the default.
     */
    private Map<String, Object> doc(String docId, Object... keyValues) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", docId);
        doc.put("eventId", id);
        doc.put("channels", Collections.singletonList(id));
        doc.put("createdDate", "2017-01-01T10:00:00.000+0000");
        for (int i = 0; i < keyValues.length; i += 2) {
            doc.put((String) keyValues[i], keyValues[i + 1]);
        }
        return doc;
    }

    @SafeVarargs
    private final void toServer(Map<String, Object>... docs) throws Exception {
        // The bulk answer has one entry per document, in request order, so index i pairs each
        // document with its new revision.
        List<Map<String, Object>> saved = bulk(Arrays.asList(docs));
        for (int i = 0; i < docs.length; i++) {
            Map<String, Object> tombstone = new HashMap<>();
            tombstone.put("_id", docs[i].get("_id"));
            // The bulk answer names the revision "rev"; the tombstone stores it as "_rev", the
            // field the deletion request needs.
            tombstone.put("_rev", saved.get(i).get("rev"));
            onServer.add(tombstone);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bulk(List<Map<String, Object>> docs) throws Exception {
        // Proxy.NO_PROXY keeps setup and cleanup working while a test points the default proxy at
        // a socket that closes every connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "_bulk_docs").openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            Manager.getObjectMapper().writeValue(out, Collections.singletonMap("docs", docs));
        }
        try (InputStream in = connection.getInputStream()) {
            // The answer is a JSON array with one result object per document.
            return Manager.getObjectMapper().readValue(in, List.class);
        }
    }
}
