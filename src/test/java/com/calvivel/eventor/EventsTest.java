/*
 * Drives the event screens under Robolectric against the local database that the base class fills.
 * Each test seeds documents with putEvent, put and subscribe, builds an activity, then reads the
 * outcome through static helpers: they find a fragment's list, join its event names, take the next
 * started intent or confirm a dialog. Lists are filled by queries that finish after setup, so
 * tests either drain the main looper or poll with waitFor before asserting. Intents are consumed
 * one by one from the activity's shadow, so each nextStarted call sees only launches made after
 * the previous call.
 */
package com.calvivel.eventor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.activities.NavigationActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.EventsFragment;
import com.calvivel.eventor.fragments.TalkDetailsFragment;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.couchbase.lite.replicator.Replication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event screens as a user goes through them: app start, My events, All events, subscribing,
 * About and deleted content.
 */
public class EventsTest extends AppTestBase {

    /**
     * Picks the EventsFragment whose view is already inflated and whose list-type argument equals
     * type, such as "past" or "upcoming". It returns null when no such fragment exists yet, which
     * lets callers poll. type must not be null, and each EventsFragment is expected to carry
     * arguments.
     */
    static ListView list(FragmentActivity activity, String type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventsFragment && fragment.getView() != null
                    && type.equals(fragment.getArguments().getString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE))) {
                return (ListView) fragment.getView().findViewById(R.id.eventsListView);
            }
        }
        return null;
    }

    /**
     * Joins the adapter's event names in display order with commas and no spaces, so an ordering
     * can be asserted as one string. It yields "" both for an empty list and for a list that is
     * not there yet.
     */
    static String titles(FragmentActivity activity, String type) {
        ListView listView = list(activity, type);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; listView != null && i < listView.getAdapter().getCount(); i++) {
            titles.append(i > 0 ? "," : "").append(((Event) listView.getAdapter().getItem(i)).getName());
        }
        return titles.toString();
    }

    /**
     * Starts MainActivity from the package's launcher intent, so the manifest's launcher entry is
     * exercised too. setup runs the activity through create, start and resume, and idling the main
     * looper lets work posted during those steps finish.
     */
    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The search field is the action view of the toolbar's search menu item, so it exists only
     * once the options menu has been built.
     */
    static SearchView searchView(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue. A second call returns the
     * following launch or null, which is how assertNull checks that nothing else was started.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Presses the dialog's negative button, then drains the main looper so whatever the click
     * posts has run before the caller asserts.
     */
    static void clickOk(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> subscribed() {
        // Reads the subscribed event ids from the stored profile, in the order the profile keeps
        // them.
        return ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfile(true).getSubscribedEvents();
    }

    @Test
    public void appStartOpensTheDatabaseWithProfileAndStartsSync() throws Exception {
        assertEquals("eventor_cb", db().getName());
        assertNotNull(db().getExistingView("eventor_local/getItemsByType").getMap());
        String profileId = ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfileId();
        assertEquals("Profile", db().getExistingDocument(profileId).getProperty("type"));
        Replication pull = null, push = null;
        // Any replication that is not a pull is taken as the push one; with more than one of a
        // kind, the last one seen wins.
        for (Replication replication : db().getAllReplications()) {
            if (replication.isPull()) pull = replication; else push = replication;
        }
        assertTrue(pull.isRunning() && pull.isContinuous());
        // The pull starts on the public channel alone; subscribing later adds the event's id to
        // these channels, see pullChannels.
        assertEquals(Collections.singletonList("public"), pull.getChannels());
        assertTrue(push.isRunning() && push.isContinuous());
        assertEquals("pushReplicationFilter", push.getFilter());
    }

    @Test
    public void myEventsShowsSubscribedEventsByTabSearchesAndOpensTheTappedOne() throws Exception {
        // The last two numbers place each event relative to now; the negative pairs make the first
        // two events past ones.
        putEvent("ev-older", "Older Conf", true, -20, -19);
        putEvent("ev-old", "Old Conf", true, -10, -9);
        // ev-new gets a talk below while ev-next has none, and that decides which screen a tap on
        // each opens.
        putEvent("ev-new", "New Conf", true, 5, 6);
        putEvent("ev-next", "Next Summit", true, 1, 2);
        put("talk-1", "type", "Talk", "eventId", "ev-new", "title", "Keynote");
        subscribe("ev-older", "ev-old", "ev-new", "ev-next");
        MainActivity activity = launch().get();
        assertNull(nextStarted(activity));
        // Past events come newest first: Old Conf (-10) before Older Conf (-20). Upcoming ones
        // come soonest first: Next Summit (1) before New Conf (5).
        assertEquals("Old Conf,Older Conf", titles(activity, "past"));
        assertEquals("Next Summit,New Conf", titles(activity, "upcoming"));

        // Matching ignores case, so "SUMMIT" keeps only Next Summit. Clearing the query restores
        // both rows for the taps below.
        searchView(activity).setQuery("SUMMIT", false);
        assertEquals("Next Summit", titles(activity, "upcoming"));
        searchView(activity).setQuery("", false);

        // Row 1 is New Conf, which has a talk, so it opens the schedule; row 0, Next Summit, has
        // none and opens About instead. Either tap first stores the event as the current
        // subscribed one.
        shadowOf(list(activity, "upcoming")).performItemClick(1);
        assertEquals("ev-new", PreferencesUtil.getCurrentSubscribedEventID(activity));
        assertEquals(SchedulerActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        shadowOf(list(activity, "upcoming")).performItemClick(0);
        assertEquals("ev-next", PreferencesUtil.getCurrentSubscribedEventID(activity));
        assertEquals(AboutActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Even with subscriptions, this button leads to All events.
        activity.findViewById(R.id.allEventsButton).performClick();
        assertEquals(AllEventsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void myEventsWithoutSubscriptionLeadsToAllEventsAndClosesWhenLeftWithoutOne() throws Exception {
        // With no subscription, My events launches All events right away instead of showing empty
        // tabs.
        MainActivity activity = launch().get();
        Intent allEvents = nextStarted(activity);
        assertEquals(AllEventsActivity.class.getName(), allEvents.getComponent().getClassName());
        // Coming back with RESULT_OK while still unsubscribed closes My events.
        shadowOf(activity).receiveResult(allEvents, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allEventsShowsPublishedEventsLiveSearchesAndOpensDetails() throws Exception {
        putEvent("ev-a", "Alpha Past", true, -10, -9);
        putEvent("ev-b", "Beta Soon", true, 3, 4);
        // Passing false marks Gamma Draft unpublished, and the list must not show it.
        putEvent("ev-c", "Gamma Draft", false, 3, 4);
        final AllEventsActivity activity = Robolectric.buildActivity(AllEventsActivity.class).setup().get();
        // The lists fill asynchronously, so the test polls until both tabs show their events.
        waitFor(() -> titles(activity, "upcoming").contains("Beta Soon") && titles(activity, "past").equals("Alpha Past"));
        assertFalse(titles(activity, "upcoming").contains("Gamma"));

        // Added after the screen is up, it must appear without a reload, sorted after Beta Soon
        // (start 7 against 3).
        putEvent("ev-d", "Delta Later", true, 7, 8);
        waitFor(() -> titles(activity, "upcoming").endsWith("Beta Soon,Delta Later"));
        // Lower-case "delta" still finds Delta Later.
        searchView(activity).setQuery("delta", false);
        assertEquals("Delta Later", titles(activity, "upcoming"));

        // In portrait a tap swaps the list for the details: the detail pane becomes visible and
        // the list container invisible rather than gone.
        shadowOf(list(activity, "upcoming")).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_container).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.eventsContainer).getVisibility());
        assertEquals("Delta Later", detailTitle(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void allEventsInLandscapeShowsDetailsBesideTheListAndOpensAScannedEvent() throws Exception {
        // In landscape the first upcoming event, Beta Soon, fills the detail pane beside the list
        // without any tap.
        putEvent("ev-b", "Beta Soon", true, 3, 4);
        putEvent("ev-d", "Delta Later", true, 7, 8);
        final AllEventsActivity activity = Robolectric.buildActivity(AllEventsActivity.class).setup().get();
        waitFor(() -> "Beta Soon".equals(detailTitle(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eventsContainer).getVisibility());

        // The scan action starts a scanner for a result. Answering with a link whose last segment
        // is ev-d must switch the detail pane to that event.
        shadowOf(activity).clickMenuItem(R.id.action_scan_qr);
        Intent scan = nextStarted(activity);
        Intent result = new Intent().putExtra("SCAN_RESULT", "http://www.conference-app.example/ui/conference/ev-d");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delta Later", detailTitle(activity));
    }

    /**
     * Returns null while the detail pane holds no title view, so waitFor can poll it before the
     * details are inflated.
     */
    static String detailTitle(Activity activity) {
        TextView title = (TextView) activity.findViewById(R.id.detail_container).findViewById(R.id.titleTextView);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void subscribingShowsTheEventInMyEventsAndUnsubscribingDropsItsAgenda() throws Exception {
        // ev-a is past and has a talk, which later goes into the agenda so that unsubscribing has
        // something to drop.
        putEvent("ev-a", "Alpha Past", true, -10, -9);
        put("talk-a", "type", "Talk", "eventId", "ev-a", "title", "Opening");
        ActivityController<MainActivity> main = launch();
        // Without a subscription My events starts All events, and that intent is kept so its
        // result can be delivered back later.
        final Intent toAllEvents = nextStarted(main.get());
        // Pausing and stopping My events puts it in the background while All events is in front.
        main.pause().stop();
        final AllEventsActivity allEvents = Robolectric.buildActivity(AllEventsActivity.class, toAllEvents).setup().get();
        waitFor(() -> titles(allEvents, "past").equals("Alpha Past"));
        // Opens Alpha Past's details, whose subscribe button the next click presses.
        shadowOf(list(allEvents, "past")).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        allEvents.findViewById(R.id.subscribeActionButton).performClick();
        // peekNextStartedActivity leaves the intent queued, so nextStarted below still gets it.
        waitFor(() -> shadowOf(allEvents).peekNextStartedActivity() != null);
        Intent toMyEvents = nextStarted(allEvents);
        // A later profile update, as from a sync, does not open My events again.
        ProfileManager.getInstance(allEvents).notifyProfileChangesListeners(
                ProfileManager.getInstance(allEvents).getProfile(true));
        assertNull(nextStarted(allEvents));

        // My events is single-task: the subscription's intent comes back to the running one.
        ActivityInfo info = main.get().getPackageManager().getActivityInfo(main.get().getComponentName(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        // Order matters here. The new intent first reaches the running My events, then the All
        // events request is answered as cancelled, and only then does the screen restart and
        // resume.
        main.newIntent(toMyEvents);
        shadowOf(main.get()).receiveResult(toAllEvents, Activity.RESULT_CANCELED, null);
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ev-a"), subscribed());
        // Subscribing adds the event id to the running pull replication's channels.
        assertTrue(pullChannels().contains("ev-a"));
        assertEquals("Alpha Past", titles(main.get(), "past"));
        // The pager opens on its first tab.
        assertEquals(0, ((android.support.v4.view.ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());

        // Puts the event's talk into the agenda so that unsubscribing has an agenda entry to
        // remove.
        AgendaManager.getInstance(main.get()).updateOrCreateAgendaTalk(TalkManager.getInstance(main.get()).getTalkById("talk-a"), true);
        main.get().findViewById(R.id.allEventsButton).performClick();
        final AllEventsActivity again = Robolectric.buildActivity(AllEventsActivity.class, nextStarted(main.get())).setup().get();
        waitFor(() -> titles(again, "past").equals("Alpha Past"));
        shadowOf(list(again, "past")).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        View button = again.findViewById(R.id.subscribeActionButton);
        // ev-a is subscribed now, so this click unsubscribes, and the agenda entry for talk-a goes
        // with it.
        button.performClick();
        waitFor(() -> AgendaManager.getInstance(again).getExistingAgendaTalk("talk-a") == null);
        assertEquals(Collections.emptyList(), subscribed());
        // The screen stays, so the button is usable again.
        waitFor(button::isEnabled, 5000);
        // My events, still running behind, drops the event from its past tab without being
        // reopened.
        waitFor(() -> titles(main.get(), "past").isEmpty());
    }

    @Test
    public void aboutShowsTheCurrentEventSharesAndUnsubscribes() throws Exception {
        putEvent("ev-a", "Alpha Conf", true, 3, 4);
        subscribe("ev-a");
        // Setting the current event in preferences makes About open on ev-a.
        PreferencesUtil.setCurrentEventID(RuntimeEnvironment.getApplication(), "ev-a");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View details = about.findViewById(R.id.detail_container);
        assertEquals("Alpha Conf", ((TextView) details.findViewById(R.id.titleTextView)).getText().toString());

        // The share-app button shares the app's message resource, while the share menu item shares
        // the event name with its link on a second line.
        about.findViewById(R.id.buttonShareApp).performClick();
        assertEquals(about.getString(R.string.text_message_share), sharedText(nextStarted(about)));
        shadowOf(about).clickMenuItem(R.id.action_share);
        assertEquals("Alpha Conf\nhttp://www.conference-app.example/ui/conference/ev-a", sharedText(nextStarted(about)));

        View button = details.findViewById(R.id.subscribeActionButton);
        // Activated marks the subscribed state.
        assertTrue(button.isActivated());
        // Unsubscribing from About leads back to My events in a new task, with NEW_TASK as the
        // only flag set.
        button.performClick();
        waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent intent = nextStarted(about);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals(Collections.emptyList(), subscribed());
    }

    /**
     * Share actions start a chooser, and the actual send intent sits in its EXTRA_INTENT extra.
     */
    static String sharedText(Intent chooser) {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void deletedEventWarnsUnsubscribesAndReturnsToMyEvents() throws Exception {
        putEvent("ev-a", "Alpha Conf", true, 3, 4);
        subscribe("ev-a");
        PreferencesUtil.setCurrentEventID(RuntimeEnvironment.getApplication(), "ev-a");
        // The event is deleted while still subscribed and current, so the schedule finds it
        // missing as it is created.
        db().getDocument("ev-a").delete();
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        // The warning dialog is already up right after setup, before any user action.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming unsubscribes, which the test waits for, and returns to My events with
        // CLEAR_TOP as the only flag.
        clickOk(dialog);
        waitFor(() -> subscribed().isEmpty());
        Intent intent = nextStarted(scheduler);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    @Test
    public void deletedEventInAllEventsWarnsAndStaysAfterOk() throws Exception {
        putEvent("ev-a", "Alpha Conf", true, 3, 4);
        ActivityController<AllEventsActivity> controller = Robolectric.buildActivity(AllEventsActivity.class).setup();
        waitFor(() -> titles(controller.get(), "upcoming").equals("Alpha Conf"));
        shadowOf(list(controller.get(), "upcoming")).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Deleted after its details are shown, so only the subscribe click finds it gone.
        db().getDocument("ev-a").delete();
        controller.get().findViewById(R.id.subscribeActionButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        clickOk(dialog);
        // Unlike the schedule, All events stays open after the warning.
        assertNull(nextStarted(controller.get()));

        // The warning must not come back when the activity is recreated.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletedTalkOrSpeakerWarnsAndReturns() throws Exception {
        // The talk and the speaker refer to each other, so each details screen links to the other.
        putEvent("ev-a", "Alpha Conf", true, 0, 1);
        put("talk-a", "type", "Talk", "eventId", "ev-a", "title", "Opening", "talkTypeId", "tt",
                "start", "2030-01-01T09:00:00.000+0000", "duration", 30, "speakerIds", Arrays.asList("sp-a"));
        put("sp-a", "type", "Speaker", "eventId", "ev-a", "name", "Ann", "talkIds", Arrays.asList("talk-a"));
        subscribe("ev-a");
        PreferencesUtil.setCurrentEventID(RuntimeEnvironment.getApplication(), "ev-a");
        Intent talks = new Intent(RuntimeEnvironment.getApplication(), UniversalActivity.class)
                .putExtra(NavigationActivity.FRAGMENT_CLASS_EXTRA_KEY, NavigationDrawerMenu.TALKS.getFragmentClass())
                .putExtra(NavigationActivity.LEFT_MENU_POSITION_EXTRA_KEY, NavigationDrawerMenu.TALKS.ordinal());
        final UniversalActivity activity = Robolectric.buildActivity(UniversalActivity.class, talks).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.base_list_view);
        // The list holds two rows for the one talk, and row 1 opens its details.
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup speakers = (ViewGroup) activity.findViewById(R.id.speakersContainer);
        // Child 1 of the speakers container is the speaker entry; opening it pushes the speaker
        // details onto the back stack.
        speakers.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // With the talk deleted, tapping it in the speaker's talk list warns. Confirming pops the
        // speaker details and leaves the talk details in place.
        db().getDocument("talk-a").delete();
        ((ViewGroup) activity.findViewById(R.id.talk_list_container)).getChildAt(1).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.detail_container) instanceof TalkDetailsFragment);

        // On the deleted talk the agenda switch neither turns on nor stays enabled, and it raises
        // a warning too.
        CompoundButton agenda = (CompoundButton) activity.findViewById(R.id.addToAgendaSwitchCompat);
        agenda.performClick();
        assertFalse(agenda.isChecked() || agenda.isEnabled());
        clickOk(ShadowDialog.getLatestDialog());

        // A deleted speaker warns as well, and confirming just dismisses the dialog.
        db().getDocument("sp-a").delete();
        ((ViewGroup) activity.findViewById(R.id.speakersContainer)).getChildAt(1).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        clickOk(warning);
        assertFalse(warning.isShowing());
    }

    /**
     * Returns the channels of the first running pull replication, or null when no pull is running.
     */
    static List<String> pullChannels() {
        for (Replication replication : db().getAllReplications()) {
            if (replication.isPull() && replication.isRunning()) {
                return replication.getChannels();
            }
        }
        return null;
    }
}
