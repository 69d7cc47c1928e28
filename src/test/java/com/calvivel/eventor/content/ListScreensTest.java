/*
 * Tests each list screen the drawer opens (talks, speakers, sponsors, exhibitors and news) against
 * documents saved with the ContentTestBase helpers. Each test saves an event that lists the
 * related type, adds content, opens the screen with openList, which waits for an exact row count,
 * and compares the rows' first texts, section headers included, in order. Then it types a query
 * into the toolbar search, checks that only the matching item is left without headers, and taps
 * that item to read its details.
 */
package com.calvivel.eventor.content;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.fragments.ExhibitorsListFragment;
import com.calvivel.eventor.fragments.NewsListFragment;
import com.calvivel.eventor.fragments.SpeakerListFragment;
import com.calvivel.eventor.fragments.SponsorListFragment;
import com.calvivel.eventor.fragments.TalksListFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The list screens in UniversalActivity, their sections, search and details.
 */
public class ListScreensTest extends ContentTestBase {

    @Test
    public void talksByDaySearchAndDetails() throws Exception {
        event("Talk");
        // A talk type of its own, which Lunch uses below while the other talks name
        // content-talk-type.
        put("content-system", "type", "TalkType", "title", "System", "startColor", "#ffffff", "finishColor", "#ffffff");
        talk("content-t1", "Keynote", at(0, 9, 0), 60, "content-s1", "content-p1");
        speaker("content-p1", "Bob", "content-t1");
        talk("content-t2", "Android", at(1, 10, 0), 30, "content-s1");
        talk("content-t3", "Almond", at(1, 9, 0), 30, "content-s1");
        // Lunch has no stageId and uses the System type saved above.
        put("content-t4", "type", "Talk", "eventId", EVENT, "title", "Lunch", "start", at(0, 12, 0),
                "duration", 60, "talkTypeId", "content-system");
        put("content-t5", "type", "Talk", "eventId", EVENT, "title", "Open space", "start", at(1, 11, 0),
                "duration", 30, "talkTypeId", "content-talk-type");
        // Six rows: two day headers and four talks. Lunch is not among them, while Open space,
        // which also has no stage, is. Within a day the rows follow start time (Almond 9:00,
        // Android 10:00, Open space 11:00), not the order the talks were saved.
        ListView list = openList(TalksListFragment.class, R.id.base_list_view, 6);
        assertEquals(Arrays.asList(dayTitle(0), "Keynote", dayTitle(1), "Almond", "Android", "Open space"), rows(list));

        // A recycled row keeps nothing of the talk it showed before.
        View row = list.getAdapter().getView(1, null, list);
        // Both views are taken from the Keynote row before it is reused, so the asserts below read
        // the same view objects after they are rebound.
        TextView speakers = row.findViewById(R.id.speakersTextView), dates = row.findViewById(R.id.datesTextView);
        assertEquals("Bob", speakers.getText().toString());
        String keynoteTime = dates.getText().toString();
        // Reuses the Keynote row for row 5, Open space, which has no speakers and starts at
        // another time.
        list.getAdapter().getView(5, row, list);
        assertEquals(View.GONE, speakers.getVisibility());
        assertFalse(dates.getText().toString().equals(keynoteTime));

        // The query is upper case and "Android" matches, so matching ignores case; the result
        // keeps no day header.
        search(list, "DROID");
        assertEquals(Collections.singletonList("Android"), rows(list));
        // Position 0 of the filtered list opens Android, so the tap goes by the filtered rows and
        // not the full list.
        assertEquals("Android", tapAndRead(list, 0, R.id.titleTextView).getText().toString());
    }

    @Test
    public void searchIgnoresCaseAndEmptyTextRestoresSections() throws Exception {
        event("Talk");
        talk("content-t1", "Keynote", at(0, 9, 0), 60, "content-s1");
        talk("content-t2", "Android", at(1, 10, 0), 30, "content-s1");
        ListView list = openList(TalksListFragment.class, R.id.base_list_view, 4);

        // A mixed-case piece from the middle of "Keynote" is enough to match.
        search(list, "nOTe");
        assertEquals(Collections.singletonList("Keynote"), rows(list));
        // When nothing matches, no row is left, not even a section header.
        search(list, "Rust");
        assertEquals(Collections.emptyList(), rows(list));
        // An empty query brings back the full list with both day headers.
        search(list, "");
        assertEquals(Arrays.asList(dayTitle(0), "Keynote", dayTitle(1), "Android"), rows(list));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheFirstItemsDetailsShowBesideTheList() throws Exception {
        event("Talk");
        talk("content-t1", "Keynote", at(0, 9, 0), 60, "content-s1");
        talk("content-t2", "Android", at(1, 10, 0), 30, "content-s1");
        ListView list = openList(TalksListFragment.class, R.id.base_list_view, 4);
        View details = ((UniversalActivity) list.getContext()).findViewById(R.id.detail_container);
        // No row is tapped: in landscape the details container fills on its own with the first
        // talk, Keynote on day 0.
        waitFor(() -> details.findViewById(R.id.titleTextView) != null);
        assertEquals("Keynote", ((TextView) details.findViewById(R.id.titleTextView)).getText().toString());
        // The list stays visible next to the details.
        assertEquals(View.VISIBLE, ((UniversalActivity) list.getContext()).findViewById(R.id.list_container).getVisibility());
    }

    @Test
    public void speakersByFirstLetterSearchAndDetailsWithTalks() throws Exception {
        event("Speaker", "Talk");
        talk("content-t1", "Keynote", at(0, 9, 0), 60, "content-s1", "content-p1");
        speaker("content-p1", "bob", "content-t1");
        speaker("content-p2", "Anna");
        speaker("content-p3", "alex");
        speaker("content-p4", " ");
        // Seven rows. The blank-named speaker gives an empty header and an empty row ahead of the
        // letters. Names sort ignoring case (alex before Anna), and the headers are upper-case
        // letters, so bob falls under B.
        ListView list = openList(SpeakerListFragment.class, R.id.base_list_view, 7);
        assertEquals(Arrays.asList("", "", "A", "alex", "Anna", "B", "bob"), rows(list));

        search(list, "BO");
        assertEquals(Collections.singletonList("bob"), rows(list));
        assertEquals("bob", tapAndRead(list, 0, R.id.nameTextView).getText().toString());
        UniversalActivity activity = (UniversalActivity) list.getContext();
        LinearLayout talks = activity.findViewById(R.id.talk_list_container);
        // Child 1 of the speaker's talk list is the Keynote row, as firstText checks on the next
        // line.
        View keynote = talks.getChildAt(1);
        assertEquals("Keynote", firstText(keynote));
        keynote.performClick();
        View details = activity.findViewById(R.id.detail_container);
        // Waits for the agenda switch, which only the talk details have, so the speaker details in
        // the container have been replaced by the talk.
        waitFor(() -> details.findViewById(R.id.addToAgendaSwitchCompat) != null);
        assertEquals("Keynote", ((TextView) details.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void sponsorsByGroupPrioritySearchAndDetails() throws Exception {
        event("Sponsor");
        put("content-g1", "type", "Group", "eventId", EVENT, "title", "Gold", "priority", 1);
        put("content-g2", "type", "Group", "eventId", EVENT, "title", "Silver", "priority", 2);
        put("content-g10", "type", "Group", "eventId", EVENT, "title", "Bronze", "priority", 10);
        String[][] sponsors = {{"Zed", "content-g1"}, {"Acme", "content-g10"}, {"Mid", "content-g2"}, {"Beta", "content-g1"}};
        for (String[] sponsor : sponsors) {
            put("content-" + sponsor[0], "type", "Sponsor", "eventId", EVENT, "name", sponsor[0], "groupId", sponsor[1]);
        }
        // Groups follow numeric priority 1, 2, 10, so Bronze comes last, which a sort of the
        // numbers as text would not give. Sponsors sort by name within a group (Beta before Zed),
        // whatever order they were saved in.
        ListView list = openList(SponsorListFragment.class, R.id.base_list_view, 7);
        assertEquals(Arrays.asList("Gold", "Beta", "Zed", "Silver", "Mid", "Bronze", "Acme"), rows(list));

        search(list, "acm");
        assertEquals(Collections.singletonList("Acme"), rows(list));
        assertEquals("Acme", tapAndRead(list, 0, R.id.titleTextView).getText().toString());
    }

    @Test
    public void exhibitorsByFirstLetterSearchAndDetails() throws Exception {
        event("Exhibitor");
        for (String name : new String[]{"Zeta", "acme", "Beta"}) {
            put("content-" + name, "type", "Exhibitor", "eventId", EVENT, "name", name, "url", "http://" + name + ".example");
        }
        ListView list = openList(ExhibitorsListFragment.class, R.id.base_list_view, 6);
        // Headers are upper-case first letters, and lower-case "acme" sorts under A, before Beta.
        assertEquals(Arrays.asList("A", "acme", "B", "Beta", "Z", "Zeta"), rows(list));

        search(list, "ZET");
        assertEquals(Collections.singletonList("Zeta"), rows(list));
        assertEquals("Zeta", tapAndRead(list, 0, R.id.titleTextView).getText().toString());
    }

    @Test
    public void newsNewestFirstSearchAndDetails() throws Exception {
        event("NewsFeed");
        put("content-n1", "type", "NewsFeed", "eventId", EVENT, "title", "Doors open", "createDate", at(-1, 8, 0));
        put("content-n2", "type", "NewsFeed", "eventId", EVENT, "title", "Room change", "createDate", at(0, 8, 0),
                "link", "http://news.example/room");
        put("content-n3", "type", "NewsFeed", "eventId", EVENT, "title", "Welcome", "createDate", at(-2, 8, 0));
        // This item has no createDate.
        put("content-n15", "type", "NewsFeed", "eventId", EVENT, "title", "Undated"); // second in the query
        ListView list = openList(NewsListFragment.class, R.id.news_list_view, 4);
        // The undated item comes first, then the dated ones newest first: today, yesterday, two
        // days ago.
        assertEquals(Arrays.asList("Undated", "Room change", "Doors open", "Welcome"), rows(list));
        // Row 1, Room change, has a date, so its date view is visible.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.dateTextView).getVisibility());
        // Reusing that row for the undated item hides the date view again.
        list.getAdapter().getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.dateTextView).getVisibility());

        search(list, "room");
        assertEquals(Collections.singletonList("Room change"), rows(list));
        TextView title = tapAndRead(list, 0, R.id.titleTextView);
        assertEquals("Room change", title.getText().toString());
        // The link view is looked up next to the title, in the same details layout, and shows the
        // link stored on the document.
        TextView link = ((View) title.getParent()).findViewById(R.id.linkTextView);
        assertEquals("http://news.example/room", link.getText().toString());
    }
}
