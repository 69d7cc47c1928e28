/*
 * Opens the map screen the way a user would and checks how it switches between the event's floor
 * plan and its map. openMap stores a Map document for the current event, starts the schedule and
 * follows the drawer's Map entry. shown reads the view now in the location container, which for
 * the map is a TextView describing type, camera and marker. A plan image id makes the plan the
 * first view; without one the map opens directly.
 */
package com.calvivel.eventor;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvivel.eventor.activities.MapsActivity;
import com.calvivel.eventor.activities.SchedulerActivity;

import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends DeviceTestBase {

    /**
     * Puts the fixed type, event id and address pairs first, then the caller's pairs. With
     * ("latitude", "52.52", "longitude", "13.405") the array holds 6 + 4 = 10 entries.
     */
    private MapsActivity openMap(Object... mapKeyValues) throws Exception {
        Object[] keyValues = new Object[mapKeyValues.length + 6];
        System.arraycopy(new Object[]{"type", "Map", "eventId", "dev-loc", "address", "Main street 1"}, 0, keyValues, 0, 6);
        System.arraycopy(mapKeyValues, 0, keyValues, 6, mapKeyValues.length);
        put("dev-loc-map", keyValues);
        currentEvent("dev-loc", "mapId", "dev-loc-map", "relatedObjects", flags("Talk", true));
        SchedulerActivity schedule = start(SchedulerActivity.class);
        tapDrawer(schedule, "Map");
        return follow(schedule, MapsActivity.class);
    }

    private static View shown(MapsActivity activity) {
        // The container holds one view at a time, and index 0 is the one shown.
        return ((android.view.ViewGroup) activity.findViewById(R.id.locationFragmentsContainer)).getChildAt(0);
    }

    @Test
    public void planAndMapAreSwitchedByTheButtons() throws Exception {
        imageOnHost("dev-loc-plan", 60, 40);
        MapsActivity activity = openMap("latitude", "52.52", "longitude", "13.405", "planImageId", "dev-loc-plan");
        View mapButton = activity.findViewById(R.id.mapButton);
        View planButton = activity.findViewById(R.id.planButton);

        // With a plan, the plan button starts activated and the map button is available alongside
        // it.
        assertTrue(planButton.isActivated());
        assertTrue(mapButton.isShown() && mapButton.isEnabled());
        TouchImageView plan = activity.findViewById(R.id.planTouchImageView);
        // The plan bitmap is 60 pixels wide once loaded, and by then the progress bar is gone.
        waitFor(() -> bitmapWidth(plan.getDrawable()) == 60);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        mapButton.performClick();
        waitFor(() -> shown(activity) instanceof TextView);
        // Coordinates come from the string fields, zoom is 14.0, and the marker carries the map's
        // address.
        assertEquals("Map type: normal\nCamera: 52.52, 13.405 zoom 14.0\nMarker: Main street 1 at 52.52, 13.405",
                ((TextView) shown(activity)).getText().toString());
        ((Spinner) activity.findViewById(R.id.mapTypeSpinner)).setSelection(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // a layout pass tells the listener
        assertTrue(((TextView) shown(activity)).getText().toString().startsWith("Map type: satellite"));

        planButton.performClick();
        waitFor(() -> shown(activity).findViewById(R.id.planTouchImageView) != null);
        // The map-type spinner goes with the map view and is hidden when the plan is shown.
        assertFalse(activity.findViewById(R.id.spinnerContainer).isShown());
    }

    /** Without a plan the map opens at once, its button enabled, and the plan button stays hidden and disabled. */
    @Test
    public void mapWithoutPlanOpensOnTheMap() throws Exception {
        MapsActivity activity = openMap("latitude", "52.52", "longitude", "13.405");

        assertTrue(activity.findViewById(R.id.mapButton).isActivated());
        assertTrue(activity.findViewById(R.id.mapButton).isEnabled());
        assertFalse(activity.findViewById(R.id.planButton).isShown() || activity.findViewById(R.id.planButton).isEnabled());
        waitFor(() -> shown(activity) instanceof TextView);
        assertTrue(((TextView) shown(activity)).getText().toString().contains("Marker: Main street 1"));
    }
}
