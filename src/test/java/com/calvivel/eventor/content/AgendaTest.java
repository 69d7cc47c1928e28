/*
 * Tests the agenda list of AgendaFragment, built from AgendaTalk documents of the current profile,
 * and the placement of talk views within a day. The list has a title row and then a day row for
 * each day with a scheduled talk, and only talks marked scheduled appear. The first test also
 * checks the current time line and that clicking a talk opens its details. The second test reads
 * the layout parameters of talk views to check column sharing for overlapping talks, full width
 * for talks that only touch, and vertical placement by start time.
 */
package com.calvivel.eventor.content;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.managers.data.ProfileManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The agenda in UniversalActivity, and how AgendaView lays out talks that share time.
 */
public class AgendaTest extends ContentTestBase {

    /**
     * One document per profile and talk; the id joins both, and the owner and eventId fields tie
     * it to the current profile and the event.
     */
    private static void agenda(String talkId, boolean scheduled) throws Exception {
        String profileId = ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfileId();
        put("agenda:" + profileId + ":" + talkId, "type", "AgendaTalk", "eventId", EVENT, "owner", profileId,
                "talkId", talkId, "scheduled", scheduled);
    }

    private static View agendaRow(ListView list, int position) {
        // Builds the row view straight from the adapter with no view to reuse, so rows off the
        // screen can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    /** The Agenda is the first screen to ask for the agenda's managers after the app starts. */
    @Test
    public void listsAddedTalksByDayWithTheCurrentTimeLineAndOpensThem() throws Exception {
        event("Talk");
        // 24 * 60 - 1 = 1439 minutes, one minute short of a full day.
        talk("content-t1", "All day", at(0, 0, 0), 24 * 60 - 1, "content-s1");
        talk("content-t2", "Tomorrow", at(1, 10, 0), 60, "content-s1");
        talk("content-t3", "Not added", at(1, 12, 0), 60, "content-s1");
        agenda("content-t1", true);
        agenda("content-t2", true);
        agenda("content-t3", false);
        // Two days with scheduled talks give four rows: a title row and a day row for each day.
        ListView list = openList(AgendaFragment.class, R.id.agendaListView, 4);
        assertEquals(dayTitle(0), firstText(agendaRow(list, 0)));
        assertEquals(dayTitle(1), firstText(agendaRow(list, 2)));

        View today = agendaRow(list, 1);
        View tomorrow = agendaRow(list, 3);
        assertEquals("All day", title(today.findViewWithTag("content-t1")));
        // content-t3 is not scheduled, so it has no view in tomorrow's row.
        assertEquals(null, tomorrow.findViewWithTag("content-t3"));
        assertEquals(View.VISIBLE, today.findViewById(R.id.currentTimeContainer).getVisibility());
        // The current time line is shown only in today's row.
        assertEquals(View.GONE, tomorrow.findViewById(R.id.currentTimeContainer).getVisibility());

        tomorrow.findViewWithTag("content-t2").performClick();
        // The details pane is looked up from the root view, not from inside the list.
        View details = ((View) list.getParent()).getRootView().findViewById(R.id.detail_container);
        waitFor(() -> details.findViewById(R.id.titleTextView) != null);
        assertEquals("Tomorrow", ((TextView) details.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void overlappingTalksShareTheWidthAndTouchingTalksDoNot() throws Exception {
        event("Talk");
        String[] ids = {"content-a", "content-b", "content-c", "content-d", "content-e"};
        // In minutes: a 10:00–11:00, b 10:30–11:30, c 11:00–12:00, d 13:00–14:00, e 14:00–15:00,
        // each 60 minutes long.
        int[] starts = {10 * 60, 10 * 60 + 30, 11 * 60, 13 * 60, 14 * 60};
        for (int i = 0; i < ids.length; i++) {
            talk(ids[i], ids[i], at(0, 0, starts[i]), 60, "content-s1");
            agenda(ids[i], true);
        }
        ListView list = openList(AgendaFragment.class, R.id.agendaListView, 2);
        View day = agendaRow(list, 1);
        RelativeLayout.LayoutParams a = params(day, "content-a"), b = params(day, "content-b"),
                c = params(day, "content-c"), d = params(day, "content-d"), e = params(day, "content-e");
        // d sits alone in a column, so its width is the full width.
        int full = d.width;
        int rowHeight = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.scheduler_time_row_height);

        // a and b overlap, c overlaps b and only touches a: two columns of half the width
        assertEquals(full / 2f, a.width, 1);
        assertEquals(full / 2f, b.width, 1);
        assertEquals(full / 2f, c.width, 1);
        assertEquals(0, a.leftMargin);
        assertEquals(full / 2f, b.leftMargin, 1);
        assertEquals(0, c.leftMargin);
        // d and e only touch: each alone, at full width
        assertEquals(full, e.width);
        assertEquals(0, d.leftMargin);
        assertEquals(0, e.leftMargin);
        // placed by time from the first talk's hour, an hour a row
        assertEquals(0, a.topMargin);
        assertEquals(rowHeight, c.topMargin);
        assertEquals(rowHeight, a.height);
    }

    private static RelativeLayout.LayoutParams params(View day, String talkId) {
        // Talk views are tagged with their talk id, which is how this and the tests find them.
        return (RelativeLayout.LayoutParams) day.findViewWithTag(talkId).getLayoutParams();
    }

    private static String title(View talkView) {
        return ((TextView) talkView.findViewById(R.id.talkTitle)).getText().toString();
    }
}
