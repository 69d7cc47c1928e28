/*
 * Tests the schedule screen: a SchedulerActivity whose ViewPager holds a page per day, each with
 * stage columns and talks placed by time. The helpers send touches through the root view's
 * dispatchTouchEvent and run the main looper between steps, so a tap, the pressed state and a drag
 * behave as they would on a device. page waits for the pager adapter to register a fragment and
 * for that fragment's view. twoDays saves the fixture that the first three tests share, including
 * an agenda document that marks one talk as chosen.
 */
package com.calvivel.eventor.content;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.adapters.PagerAdapter;
import com.calvivel.eventor.managers.data.ProfileManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule, a tab per day with a grid of stage columns.
 */
public class SchedulerTest extends ContentTestBase {

    /**
     * The inner day(days) is ContentTestBase's day(int), which gives the yyyy-MM-dd date string.
     */
    private static void day(String id, int days, String... stageIds) throws Exception {
        put(id, "type", "Day", "eventId", EVENT, "date", day(days), "stageIds", Arrays.asList(stageIds));
    }

    private static SchedulerActivity openSchedule() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class);
        SchedulerActivity activity = start(SchedulerActivity.class, intent);
        // Runs the main-thread work queued in the first 100 ms after setup, before the tests read
        // the pager.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** Lays the window out and gives the point where a finger touches the view. */
    private static float[] fingerOn(View view) {
        // Requests a layout and runs the looper so the view has a size and a screen position
        // before they are read.
        view.getRootView().requestLayout();
        shadowOf(getMainLooper()).idle();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The horizontal middle of the view, 20 px below its top edge.
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + 20};
    }

    /** Gives the window one touch event, as the device gives it. */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        // Sent to the root, so every parent between the window and the view gets the chance to
        // intercept the event, as with a real finger.
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap on the view. */
    private static void tap(View view) {
        float[] at = fingerOn(view);
        long now = SystemClock.uptimeMillis();
        touch(view, now, now, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Down and up share one timestamp, so the gesture is a tap and never a long press.
        touch(view, now, now, MotionEvent.ACTION_UP, at[0], at[1]);
        shadowOf(getMainLooper()).idle();
    }

    /** A finger put on the view, held till it shows pressed, then moved down the grid. */
    private static void drag(View view) {
        float[] at = fingerOn(view);
        long now = SystemClock.uptimeMillis();
        touch(view, now, now, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Holds the finger 200 ms before moving, long enough for the delayed pressed state to
        // appear, which the next line requires.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(view.isPressed());
        // Twenty moves, 10 px and 10 ms apart, take the finger 200 px down the grid.
        for (int step = 1; step <= 20; step++) {
            touch(view, now, now + step * 10, MotionEvent.ACTION_MOVE, at[0], at[1] + step * 10);
        }
        touch(view, now, now + 300, MotionEvent.ACTION_UP, at[0], at[1] + 200);
        shadowOf(getMainLooper()).idle();
    }

    private static View page(SchedulerActivity activity, int position) throws Exception {
        PagerAdapter adapter = (PagerAdapter) activity.getViewPager().getAdapter();
        // The adapter only registers a page's fragment once the pager creates it, and the view
        // comes later still, so both are awaited.
        waitFor(() -> adapter.getRegisteredFragment(position) != null && adapter.getRegisteredFragment(position).getView() != null);
        return adapter.getRegisteredFragment(position).getView();
    }

    /** Yesterday and today, with an all-day talk today that the user has put on the agenda. */
    private static void twoDays() throws Exception {
        event("Talk");
        // The main stage carries its own colours, while the side stage, saved through stage(), has
        // none.
        put("content-s1", "type", "Stage", "eventId", EVENT, "title", "Main", "orderPlace", 1,
                "startColor", "#336699", "finishColor", "#6699cc");
        stage("content-s2", "Side", 2);
        // Today uses both stages and yesterday only Main. Today is saved first, yet the tabs below
        // put yesterday first.
        day("content-d0", 0, "content-s1", "content-s2");
        day("content-d1", -1, "content-s1");
        // Starts at midnight and lasts 1439 minutes, so it fills today up to 23:59.
        talk("content-t1", "All day", at(0, 0, 0), 24 * 60 - 1, "content-s1");
        talk("content-t2", "Workshop", at(0, 10, 0), 60, "content-s2");
        talk("content-t3", "Yesterday", at(-1, 10, 0), 60, "content-s1");
        String profileId = ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfileId();
        // The agenda document's id joins "agenda", the profile id and the talk id; scheduled true
        // marks the talk as chosen.
        put("agenda:" + profileId + ":content-t1", "type", "AgendaTalk", "eventId", EVENT, "owner", profileId,
                "talkId", "content-t1", "scheduled", true);
    }

    @Test
    public void showsTodaysGridAndOpensATappedTalk() throws Exception {
        twoDays();
        SchedulerActivity activity = openSchedule();
        TabLayout tabs = activity.findViewById(R.id.schedulerTabLayout);
        assertEquals(2, tabs.getTabCount());
        // Item 1, today, is selected on opening, after yesterday's tab.
        assertEquals(1, activity.getViewPager().getCurrentItem());

        View today = page(activity, 1);
        ViewGroup stageTitles = today.findViewById(R.id.stageTitlesBar);
        assertEquals("Main", ((TextView) stageTitles.getChildAt(0)).getText().toString());
        assertEquals("Side", ((TextView) stageTitles.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, today.findViewById(R.id.currentTimeContainer).getVisibility());
        ViewGroup talks = today.findViewById(R.id.talkViewsLayout);
        // The last child of the talk layout is taken as the current-time line.
        View line = talks.getChildAt(talks.getChildCount() - 1);
        Calendar now = Calendar.getInstance();
        // One time row per hour, so one minute is a sixtieth of the row height.
        float minute = activity.getResources().getDimension(R.dimen.scheduler_time_row_height) / 60;
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // At 14:30, for example, minutes is 870 and the line's top margin should be 870 minute
        // heights. The tolerance of two minutes plus a pixel allows for the clock moving on while
        // the test runs.
        assertEquals(minutes * minute, ((RelativeLayout.LayoutParams) line.getLayoutParams()).topMargin, 2 * minute + 1);
        View allDay = today.findViewWithTag("content-t1");
        View workshop = today.findViewWithTag("content-t2");
        // Only the talk on the agenda shows the check mark.
        assertEquals(View.VISIBLE, allDay.findViewById(R.id.checkedImageView).getVisibility());
        assertEquals(View.GONE, workshop.findViewById(R.id.checkedImageView).getVisibility());

        // A drag that starts on a talk leaves it neither pressed nor opened.
        drag(allDay);
        assertFalse(allDay.isPressed());
        // The pager stays visible, so no details were opened. Opening them in portrait hides it,
        // as the tap below shows.
        assertEquals(View.VISIBLE, activity.getViewPager().getVisibility());

        tap(allDay);
        View details = activity.findViewById(R.id.detail_container);
        waitFor(() -> details.findViewById(R.id.titleTextView) != null);
        assertEquals("All day", ((TextView) details.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.VISIBLE, details.getVisibility());
        // In portrait the details take the place of the grid, and the pager becomes INVISIBLE.
        assertEquals(View.INVISIBLE, activity.getViewPager().getVisibility());

        SwitchCompat agendaSwitch = details.findViewById(R.id.addToAgendaSwitchCompat);
        assertTrue(agendaSwitch.isChecked());
        agendaSwitch.performClick();
        // Turning the switch off hides the check on the grid view at once, without the page being
        // rebuilt.
        assertEquals(View.GONE, allDay.findViewById(R.id.checkedImageView).getVisibility());
    }

    @Test
    public void aRotationKeepsTheDayAndTheTalkTheUserChose() throws Exception {
        twoDays();
        SchedulerActivity activity = openSchedule();
        // Moves to yesterday without animation, so page 0 is current at once.
        activity.getViewPager().setCurrentItem(0, false);
        tap(page(activity, 0).findViewWithTag("content-t3"));
        // Recreates the activity through its Robolectric controller, as a rotation would.
        activity = recreate(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, activity.getViewPager().getCurrentItem());
        // Both the chosen day and the open details come back after recreation.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheDetailsOpenBesideTheGrid() throws Exception {
        twoDays();
        SchedulerActivity activity = openSchedule();
        // Clicks directly rather than through a touch sequence.
        page(activity, 1).findViewWithTag("content-t2").performClick();
        View details = activity.findViewById(R.id.detail_container);
        waitFor(() -> details.findViewById(R.id.titleTextView) != null);
        assertEquals(View.VISIBLE, details.getVisibility());
        // In landscape the details open and the pager stays visible.
        assertEquals(View.VISIBLE, activity.getViewPager().getVisibility());
    }

    /** Today, with its talks in the half of the day that does not hold the current time. */
    @Test
    public void placesTalksByTimeAndStageOrderWithoutALineOutsideTheTalks() throws Exception {
        // If the hour is 12 or later the talks sit from 1:00, otherwise from 14:00.
        int base = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12 ? 1 : 14;
        event("Talk");
        stage("content-s1", "Zeta", 1);
        stage("content-s2", "Alpha", 2);
        // The day lists Alpha's stage first, but the titles below start with Zeta, which has
        // orderPlace 1, so the columns follow orderPlace.
        day("content-d0", 0, "content-s2", "content-s1");
        talk("content-t1", "Late", at(0, base + 2, 0), 60, "content-s2");
        talk("content-t2", "Early", at(0, base, 30), 30, "content-s1");
        SchedulerActivity activity = openSchedule();
        View grid = page(activity, 0);

        ViewGroup stageTitles = grid.findViewById(R.id.stageTitlesBar);
        assertEquals("Zeta", ((TextView) stageTitles.getChildAt(0)).getText().toString());
        int rowHeight = activity.getResources().getDimensionPixelSize(R.dimen.scheduler_time_row_height);
        int stageWidth = activity.getResources().getDimensionPixelSize(R.dimen.scheduler_stage_width);
        RelativeLayout.LayoutParams early = (RelativeLayout.LayoutParams) grid.findViewWithTag("content-t2").getLayoutParams();
        RelativeLayout.LayoutParams late = (RelativeLayout.LayoutParams) grid.findViewWithTag("content-t1").getLayoutParams();
        // Early is on the first column.
        assertEquals(0, early.leftMargin);
        assertEquals(rowHeight / 2, early.topMargin);
        assertEquals(stageWidth, late.leftMargin);
        // The grid starts at Early's hour, base. With base 14, Early at 14:30 sits half a row down
        // and Late at 16:00 two rows down.
        assertEquals(2 * rowHeight, late.topMargin);
        // Sixty minutes make one row.
        assertEquals(rowHeight, late.height);
        // The span runs from base to base+3, where Late ends, and the time bar holds four children
        // for it.
        assertEquals(4, ((ViewGroup) grid.findViewById(R.id.timeBar)).getChildCount());
        assertEquals(View.GONE, grid.findViewById(R.id.currentTimeContainer).getVisibility());
    }
}
