/*
 * Checks the navigation drawer built from the current event: its header title and image, which
 * entries appear, what they open, and the layout on a tall screen. Entries follow the event's
 * relatedObjects flags, its map document and its Twitter tag. They are rebuilt when a sync stops.
 */
package com.calvivel.eventor;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.fragments.SpeakerListFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationDrawerTest extends DeviceTestBase {

    @Test
    public void drawerShowsTheEventAndOpensItsScreens() throws Exception {
        // The header image is 37 pixels wide, so the wait below can tell it apart from an empty
        // drawable.
        imageOnHost("dev-nav-image", 37, 23);
        put("dev-nav-map", "type", "Map", "eventId", "dev-nav", "latitude", "52.5", "longitude", "13.4");
        currentEvent("dev-nav", "imageId", "dev-nav-image", "mapId", "dev-nav-map", "twitterTag", "#eventor",
                "relatedObjects", flags("Talk", true, "Speaker", true));
        SchedulerActivity activity = start(SchedulerActivity.class);

        assertEquals("Conf dev-nav", ((TextView) activity.findViewById(R.id.navTitleTextView)).getText().toString());
        ImageView image = activity.findViewById(R.id.eventImageView);
        waitFor(() -> bitmapWidth(image.getDrawable()) == 37);
        // On a screen of default height the menu is a list.
        assertTrue(drawerMenu(activity) instanceof ListView);
        // With Talk and Speaker flagged, coordinates on the map and a tag set, all seven entries
        // show, About last.
        assertEquals(Arrays.asList("Schedule", "My agenda", "Talks", "Speakers", "Map", "Twitter", "About"),
                drawerTitles(activity));

        tapDrawer(activity, "Twitter");
        // The tag's leading # is dropped to form the hashtag address.
        assertEquals("https://twitter.com/hashtag/eventor?src=tweets",
                shadowOf(activity).getNextStartedActivity().getDataString());
        tapDrawer(activity, "Speakers");
        UniversalActivity speakers = follow(activity, UniversalActivity.class);
        assertTrue(speakers.getSupportFragmentManager().findFragmentById(R.id.list_container) instanceof SpeakerListFragment);
    }

    /** Flags count only when they read as true; a map needs coordinates or a plan, Twitter a tag. */
    @Test
    @Config(qualifiers = "h720dp")
    public void tallDrawerIsAGridOfTheFlaggedItems() throws Exception {
        // A map with only an address, and an empty Twitter tag, add no entries.
        put("dev-nav-map", "type", "Map", "eventId", "dev-nav", "address", "Main street 1");
        currentEvent("dev-nav", "mapId", "dev-nav-map", "twitterTag", "",
                "relatedObjects", flags("Talk", false, "Exhibitor", "TRUE", "Sponsor", "yes", "NewsFeed", true));
        SchedulerActivity activity = start(SchedulerActivity.class);

        // The h720dp qualifier makes the drawer a grid.
        assertTrue(drawerMenu(activity) instanceof GridView);
        assertEquals(Arrays.asList("Exhibitors", "News", "About"), drawerTitles(activity));

        // After a sync the menu follows the event: without relatedObjects only the schedule is left.
        db().getDocument("dev-nav").update(revision -> {
            revision.getProperties().remove("relatedObjects");
            return true;
        });
        // Called directly, as a finished sync would be, so the drawer rereads the event.
        activity.onSyncStopped();
        waitFor(() -> drawerTitles(activity).equals(Collections.singletonList("Schedule")));
    }
}
