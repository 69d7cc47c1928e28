/*
 * Checks the toolbar share action on the About screen and on a news item's details. Each shares
 * the event name and its link, and the detail screen adds the item's title on a third line.
 */
package com.calvivel.eventor;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.UniversalActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends DeviceTestBase {
    /**
     * Link expected for the event dev-share; it ends in the event id.
     */
    private static final String LINK = "http://www.conference-app.example/ui/conference/dev-share";

    @Test
    public void eventAndDetailScreensShareTheEventLinkAndTheItem() throws Exception {
        // Only the NewsFeed flag is set, so the drawer offers News.
        currentEvent("dev-share", "relatedObjects", flags("NewsFeed", true));
        put("dev-share-news", "type", "NewsFeed", "eventId", "dev-share", "title", "Doors open at nine",
                "createDate", "2017-05-01T10:00:00.000+0000");
        AboutActivity about = start(AboutActivity.class);

        assertEquals("Conf dev-share\n" + LINK, sharedText(about));

        tapDrawer(about, "News");
        UniversalActivity news = follow(about, UniversalActivity.class);
        ListView list = news.findViewById(R.id.news_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Clicks row 0 through the list itself, which opens the item's details in the same
        // activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Conf dev-share\n" + LINK + "\nDoors open at nine", sharedText(news));
    }

    /** Taps the toolbar's share item and reads the text handed to the chooser. */
    private static String sharedText(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_share).isVisible());
        // performIdentifierAction runs the item's action as a tap would, and the chooser it starts
        // is then taken from the shadow's queue.
        menu.performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
