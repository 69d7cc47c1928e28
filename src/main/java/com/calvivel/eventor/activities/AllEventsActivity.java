/*
 * A list-and-detail screen of all published events, with past and upcoming lists fed by live data
 * listeners. twoPane depends on whether the layout has a landscapeContainer. In single-pane mode
 * the list and detail containers are swapped so only one shows, tracked by isItemSelected, which
 * is saved across recreation together with the detail title. Listeners are registered in onStart
 * and removed in onStop, and each change is posted to the UI thread before setEvents. Back returns
 * from the detail to the list in single-pane mode, or finishes with RESULT_OK when the list is
 * visible and there are no subscriptions.
 */
package com.calvivel.eventor.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.fragments.EventDetailsFragment;
import com.calvivel.eventor.managers.data.LiveDataListener;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

public class AllEventsActivity extends EventsActivity {
    public static final String TAG = AllEventsActivity.class.getSimpleName();
    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    public static String EXTRA_KEY_IS_ITEM_SELECTED = "AllEventsActivity.is_item_selected";
    public static String EXTRA_KEY_DETAIL_TITLE = "UniversalActivity.detail_title";

    private ViewGroup detailContainer;
    private ViewGroup eventsContainer;

    /**
     * True when the layout has a landscapeContainer, meaning list and detail show side by side.
     */
    private boolean twoPane = false;
    /**
     * True while a detail is chosen; in single-pane mode it decides which container onStart keeps
     * visible.
     */
    private boolean isItemSelected = false;
    /**
     * Toolbar text while the detail is visible; null falls back to the events label.
     */
    private String detailsTitle;

    private LiveDataListener pastEventsDataListener;
    private LiveDataListener upcomingEventsDataListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        detailContainer = (ViewGroup) findViewById(R.id.detail_container);
        eventsContainer = (ViewGroup) findViewById(R.id.eventsContainer);

        twoPane = findViewById(R.id.landscapeContainer) != null;

        // Each change is posted with runOnUiThread, so the row conversion and setEvents run on the
        // main thread whatever thread delivers the change.
        pastEventsDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEvents("past", eventManager.getEventsByRow(rows));
                    }
                });
            }
        };

        upcomingEventsDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEvents("upcoming", eventManager.getEventsByRow(rows));
                    }
                });
            }
        };

        // Only the selection flag and title are restored; the detail fragment itself comes back
        // through the fragment manager.
        if (savedInstanceState != null) {
            isItemSelected = savedInstanceState.getBoolean(EXTRA_KEY_IS_ITEM_SELECTED);
            detailsTitle = savedInstanceState.getString(EXTRA_KEY_DETAIL_TITLE);
		}
	}

    private boolean hasSubscribedEvents() {
        // A null profile counts as having no subscriptions.
        return (profile != null && profile.getSubscribedEvents().size() > 0);
    }

    /**
     * The navigation click always calls onBackPressed, so the up arrow behaves exactly like back.
     */
    private void enableToolbarHomeButton(boolean isEnabled) {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isEnabled);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered on every start and paired with removal in onStop, so the lists get no updates
        // while the activity is stopped.
        registerEventsListeners();

        if (hasSubscribedEvents()) {
            enableToolbarHomeButton(true);
        } else {
            enableToolbarHomeButton(false);
        }

        // In single-pane mode only one container stays shown. With a selection the list is hidden;
        // otherwise the detail is hidden, which also removes any detail fragment and clears
        // isItemSelected.
        if (!twoPane) {
            AnalyticsLogUtil.logViewItemListEvent(AnalyticsLogUtil.EventAction.ALL_EVENTS.list_action, AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
            if (isItemSelected) {
                setListFragmentVisible(false);
            } else {
                setDetailFragmentVisible(false);
            }
        } else {
            AnalyticsLogUtil.logViewItemListEvent(AnalyticsLogUtil.EventAction.ALL_EVENTS.list_action, AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
        }

        // A restored detail fragment needs its subscribe button lifted above the sync progress
        // bar.
        if (isItemSelected) {
            EventDetailsFragment eventDetailsFragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentByTag(EventDetailsFragment.TAG);
            if (eventDetailsFragment != null) {
                eventDetailsFragment.setBottomMarginForSubscribeButton(getHeightOfSynchronisationProgress());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        removeEventsListeners();
    }

    protected void registerEventsListeners() {
        eventManager.registerPublishedUpcomingEventsListener(upcomingEventsDataListener);
        eventManager.registerPublishedPastEventsListener(pastEventsDataListener);
        LogUtil.logDebug(TAG, "registerPublishedEventsListeners");
    }

    protected void removeEventsListeners() {
        eventManager.removePublishedPastEventsListener(pastEventsDataListener);
        eventManager.removePublishedUpcomingEventsListener(upcomingEventsDataListener);
        LogUtil.logDebug(TAG, "removePublishedEventsListeners");
    }

    @Override
    public void onBackPressed() {
        // There are three cases. In single-pane mode with an empty back stack and the list hidden,
        // the detail gives way to the list. With the list visible and no subscriptions, the
        // activity finishes with RESULT_OK. Otherwise default back handling runs. For example, in
        // portrait a first back on a detail shows the list, and a second back without
        // subscriptions finishes.
        if (!twoPane && getSupportFragmentManager().getBackStackEntryCount() == 0 && !isFragmentListVisible()) {
            setDetailFragmentVisible(false);
            setListFragmentVisible(true);
        } else if(isFragmentListVisible() && (profile == null || profile.getSubscribedEvents().size() == 0)) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_KEY_IS_ITEM_SELECTED, isItemSelected);
        outState.putString(EXTRA_KEY_DETAIL_TITLE, detailsTitle);
    }

    @Override
    protected void setTitle(Toolbar toolbar) {
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.label_activity_events);
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    private boolean isFragmentListVisible() {
        // Only VISIBLE counts, so the INVISIBLE state that setListFragmentVisible uses reads as
        // hidden.
        return eventsContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    private void setActivityTitle() {
        if (toolbar != null) {
            TextView titleToolbar = (TextView) toolbar.findViewById(R.id.toolbarTitle);
            if (titleToolbar != null) {
                // Uses the generic label while the list shows or no detail title has been set.
                if (isFragmentListVisible() || detailsTitle == null) {
                    titleToolbar.setText(R.string.label_activity_events);
                } else {
                    titleToolbar.setText(detailsTitle);
                }
            }
        }
    }

    private void setListFragmentVisible(boolean isVisible) {
        if (eventsContainer != null) {
            // INVISIBLE rather than GONE keeps the list's layout space while it is hidden.
            eventsContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            setActivityTitle();
        }
        // The query is saved before hiding so restoreSearchViewWithQuery can bring it back when
        // the list shows again.
        if (!isVisible) {
            saveSearchQuery();
        }
        setQrCodeScanVisible(isVisible);
        setSearchVisible(isVisible);
        setTabTitlesVisible(isVisible);
        setBackButtonVisibilityOnDetails(isVisible);
    }

    private void setDetailFragmentVisible(boolean isVisible) {
        if (detailContainer != null) {
            detailContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            setActivityTitle();
        }
        // Hiding the detail removes its fragment and clears the selection, so the next onStart
        // keeps the list.
        if (!isVisible) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            isItemSelected = false;
        }
    }

    private void setBackButtonVisibilityOnDetails(boolean isListVisible) {
        // Enables the up arrow for a single-pane detail. Otherwise it is only switched off when
        // there are no subscriptions, and left unchanged when there are.
        if (!isListVisible && !twoPane) {
            enableToolbarHomeButton(true);
        } else {
           if (!hasSubscribedEvents()) {
               enableToolbarHomeButton(false);
           }
        }
    }

    private void setTabTitlesVisible(boolean isEnable) {
        View eventsTabLayout = findViewById(R.id.eventsTabLayout);
        if (eventsTabLayout != null) {
            eventsTabLayout.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        }
    }

    public void setDetailTitle(String detailTitle) {
        this.detailsTitle = detailTitle;
        setActivityTitle();
    }

    private void setSearchVisible(boolean isEnabled) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(isEnabled);
            if (isEnabled) {
                restoreSearchViewWithQuery();
            } else {
                saveSearchQuery();
                closeSearchView();
            }
        }
    }

    private void setQrCodeScanVisible(boolean isEnabled) {
        if (this.scanQrCodeMenu != null) {
            this.scanQrCodeMenu.setVisible(isEnabled);
        }
    }

    public void setItemSelected(boolean isItemSelected) {
        this.isItemSelected = isItemSelected;
        // In two-pane mode only the flag changes, since both panes are already visible; the list
        // is hidden before the detail is shown.
        if (!twoPane && isItemSelected) {
            setListFragmentVisible(false);
            setDetailFragmentVisible(true);
        }
    }

    /**
     * Clean all details fragments
     */
    public void cleanDetail() {
        // Pops every back-stack entry, and clearing the container's views removes what is left in
        // it.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        detailContainer.removeAllViews();
    }

    public void showEventDetailsFragment(Event event) {
        LogUtil.logDebug(TAG, getClass().getSimpleName() + " - initEventDetailsFragment");
        Bundle bundle = new Bundle();
        bundle.putSerializable(EventDetailsFragment.EVENT_PARAM, event);
        EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
        eventDetailsFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Not added to the back stack, which keeps the back-stack count at zero as onBackPressed
        // expects for single-pane details.
        fragmentTransaction.replace(R.id.detail_container, eventDetailsFragment, EventDetailsFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void showSyncProgress(boolean show) {
        super.showSyncProgress(show);
        // Showing or hiding the sync progress changes its height, so the detail's button margin is
        // set again.
        if (isItemSelected) {
            EventDetailsFragment eventDetailsFragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentByTag(EventDetailsFragment.TAG);
            if (eventDetailsFragment != null) {
                eventDetailsFragment.setBottomMarginForSubscribeButton(getHeightOfSynchronisationProgress());
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_all_events);
    }

    @Override
    protected void inflateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        // Search and scan are enabled here, but onCreateOptionsMenu hides them again while a
        // single-pane detail is visible.
        menu.findItem(R.id.action_scan_qr).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_my_events).setVisible(false);
        menu.findItem(R.id.sync_icon).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);

    }

    @Override
    protected boolean optionItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Both actions are visible only in two-pane mode or while the list shows.
        setSearchVisible(twoPane || isFragmentListVisible());
        setQrCodeScanVisible(twoPane || isFragmentListVisible());
        return result;
    }

    @Override
    protected void initEventsList() {
        LogUtil.logDebug(TAG, "initEventsList");
    }
}
