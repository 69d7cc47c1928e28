package com.calvivel.eventor.activities;

import android.os.Bundle;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.LocationFragment;

/**
 * Drawer screen with the current event's location, as a map or a plan.
 */
public class MapsActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Opened from the event details there is no extra, so the MAP entry is assumed.
        int leftMenuPosition = getIntent().getIntExtra(LEFT_MENU_POSITION_EXTRA_KEY, NavigationDrawerMenu.MAP.ordinal());
        super.setupNavigationView(leftMenuPosition);

        setTitle(R.string.label_activity_map);

        // Skipped on recreation because the fragment manager restores the location fragment
        // itself.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putSerializable(LocationFragment.EVENT_EXTRA_KEY, getEvent());

            LocationFragment locationFragment = new LocationFragment();
            locationFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_container, locationFragment, LocationFragment.TAG)
                    .commit();
        }
    }
}
