package com.calvivel.eventor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.Profile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher screen with the user's subscribed events in "past" and "upcoming" tabs. A single-event
 * app goes straight to the event's schedule instead. Without any subscription the user is sent to
 * the list of all events first.
 */
public class MainActivity extends EventsActivity {
    private static final int REQUEST_CODE_ALL_EVENTS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided before anything is set up, so this screen is never shown in a single-event app.
        if (ApplicationHelper.isSingleEventApp()) {
            openSingleEventActivity();
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Button allEventsButton = (Button) findViewById(R.id.allEventsButton);
        if (allEventsButton != null) {
            allEventsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, AllEventsActivity.class));
                }
            });
        }

        // Only on first creation: after recreation AllEventsActivity may already be open.
        if (savedInstanceState == null && !hasSubscribedEvents()) {
            startActivityForResult(new Intent(this, AllEventsActivity.class), REQUEST_CODE_ALL_EVENTS);
        }
    }

    /**
     * EventsListContainerFragment reads the subscribed event extra from the current intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * AllEventsActivity returns RESULT_OK when left from its list without any subscription; the
     * app then closes instead of showing an empty screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ALL_EVENTS) {
            profile = ProfileManager.getInstance(getApplicationContext()).getProfile(true);
            if (resultCode == RESULT_OK && !hasSubscribedEvents()) {
                finish();
            } else {
                initEventsList();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean hasSubscribedEvents() {
        return profile != null && profile.getSubscribedEvents().size() > 0;
    }

    @Override
    public void profileUpdated(Profile updatedProfile) {
        super.profileUpdated(updatedProfile);
        profile = ProfileManager.getInstance(getApplicationContext()).getProfile(true);
        initEventsList();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void inflateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_scan_qr).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_my_events).setVisible(false);
        // The layout has its own sync panel, so the menu indicator stays hidden.
        menu.findItem(R.id.sync_icon).setVisible(false);
    }

    @Override
    protected boolean optionItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Fills both tabs with the profile's subscribed events.
     */
    @Override
    protected void initEventsList() {
        if (profile != null) {
            HashMap<String, ArrayList<Event>> eventsMap = eventManager.getEventsMap(profile);
            setEvents("upcoming", eventsMap.get("upcoming"));
            setEvents("past", eventsMap.get("past"));
        }
    }
}
