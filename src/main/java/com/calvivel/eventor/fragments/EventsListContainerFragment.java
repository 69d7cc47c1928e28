/*
 * Hosts two EventsFragment tabs, "past" at index 0 and "upcoming" at index 1, in a swipeable
 * CustomViewPager linked to the activity's TabLayout. Switching tabs clears any search, closes the
 * host's search view, auto-selects the first event in the new tab and logs the list view with the
 * screen orientation. On start, an event passed in the activity intent picks which tab opens, by
 * comparing its end date with today's midnight. The host activity uses it to route search text,
 * data refreshes and selection clearing to the right tab fragment.
 */
package com.calvivel.eventor.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.EventsActivity;
import com.calvivel.eventor.adapters.PagerAdapter;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.views.CustomViewPager;

import java.util.Calendar;
import java.util.Date;

public class EventsListContainerFragment extends Fragment {
    public static final String TAG = EventsListContainerFragment.class.getSimpleName();

    /**
     * These indices must match the order of the addTab calls in initEventsTabsView.
     */
    private static final int PAST_TAB = 0;
    private static final int UPCOMING_TAB = 1;

    private PagerAdapter mTabsAdapter;
    private CustomViewPager mViewPager;

    /**
     * Reassigned from the activity intent on every onStart.
     */
    private Event subscribedEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_list_main, container, false);
        initEventsTabsView(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing extra leaves it null, and the tab then stays where it was.
        subscribedEvent = (Event) getActivity().getIntent().getSerializableExtra("MainActivity.subscribed_event");
        if (mViewPager != null) {
            mViewPager.setPagingEnabled(true);
            // open the tab that contains the subscribed event
            if (subscribedEvent != null) {
                // The event's end date is compared with midnight at the start of today. An end
                // yesterday at 18:00 is earlier, so the past tab opens. An end today at 10:00 is
                // not, so the upcoming tab opens.
                Date endDate = subscribedEvent.getEndDate();
                Calendar todayCalendar = Calendar.getInstance();
                todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                todayCalendar.set(Calendar.MINUTE, 0);
                todayCalendar.set(Calendar.SECOND, 0);
                todayCalendar.set(Calendar.MILLISECOND, 0);

                if (endDate.getTime() < todayCalendar.getTime().getTime()) {
                    mViewPager.setCurrentItem(PAST_TAB);
                } else {
                    mViewPager.setCurrentItem(UPCOMING_TAB);
                }
            }
        }
    }

    public void initEventsTabsView(View view) {
        mViewPager = (CustomViewPager) view.findViewById(R.id.pager);
        // The adapter uses the activity's fragment manager, and the TabLayout is looked up in the
        // activity rather than in this fragment's view.
        mTabsAdapter = new PagerAdapter(getActivity(), getActivity().getSupportFragmentManager());
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.eventsTabLayout);

        Bundle pastTabArgs = new Bundle();
        pastTabArgs.putString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE, "past");
        // Added first, so it becomes page 0 (PAST_TAB). Upcoming follows at page 1.
        mTabsAdapter.addTab(EventsFragment.class, pastTabArgs,
                getResources().getString(R.string.tab_title_past_events));

        Bundle upcomingTabArgs = new Bundle();
        upcomingTabArgs.putString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE, "upcoming");
        mTabsAdapter.addTab(EventsFragment.class, upcomingTabArgs,
                getResources().getString(R.string.tab_title_upcoming_events));


        // The adapter is attached only when both views are found. When it is, the pager starts on
        // the upcoming tab.
        if (mViewPager != null && tabLayout != null) {
            mViewPager.setAdapter(mTabsAdapter);
            tabLayout.setupWithViewPager(mViewPager);
            mViewPager.setCurrentItem(UPCOMING_TAB);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                searchInActiveFragment(""); // clean previous search when change tab
                ((EventsActivity)getActivity()).closeSearchView();
                // The result is null when that page's fragment isn't registered yet, and the rest
                // is then skipped.
                EventsFragment fragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(position);

                if(fragment != null) {
                    String listType = fragment.getArguments().getString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE);

                    if (listType != null) {
                        // The new tab's own list type is passed as the active type, so its first
                        // event is shown if nothing is selected.
                        fragment.setFirstEventToSecondColumn(listType);

                        // Only the orientation label differs between the two analytics calls.
                        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            AnalyticsLogUtil.logViewItemListEvent(listType, AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
                        } else {
                            AnalyticsLogUtil.logViewItemListEvent(listType, AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public boolean searchInActiveFragment(String newText) {
        boolean resultFound = false;
        // Searches only the current page. The result is false when it has no registered
        // EventsFragment.
        Fragment fragment = mTabsAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof EventsFragment) {
            resultFound = ((EventsFragment) fragment).searchByText(newText);
        }

        return resultFound;
    }

    public void setViewPagerPagingEnabled(boolean isEnabled) {
        // initEventsTabsView must have run first, or mViewPager is null.
        mViewPager.setPagingEnabled(isEnabled);
    }

    public void notifyUpcomingListFragment() {
        // Silently does nothing before the tabs exist or when the upcoming fragment isn't
        // registered.
        if (mTabsAdapter != null) {
            EventsFragment upcomingEventsFragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(UPCOMING_TAB);
            if (upcomingEventsFragment != null) {
                upcomingEventsFragment.updateList();
            }
        }
    }

    public void notifyPastListFragment() {
        // Same as the upcoming variant, for page 0.
        if (mTabsAdapter != null) {
            EventsFragment pastEventsFragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(PAST_TAB);
            if (pastEventsFragment != null) {
                pastEventsFragment.updateList();
            }
        }
    }

    public void setSubscribedEvent(Event subscribedEvent) {
        this.subscribedEvent = subscribedEvent;
    }


    public void cleanSelectionInNotActiveTab(String  activeTabType) {
        if (mTabsAdapter != null) {
            EventsFragment fragment = null;

            // Clears the selection in the tab opposite the given one. Any value other than "past"
            // or "upcoming" clears nothing.
            if (activeTabType.equals("past")) {
                fragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(UPCOMING_TAB);
            } else if (activeTabType.equals("upcoming")) {
                fragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(PAST_TAB);
            }

            if (fragment != null) {
                fragment.cleanSelection();
            }
        }

    }

    // Returns the events list type of the active tab
    public String getActiveListType() {
        // Also reports "upcoming" when there is no pager.
        return  mViewPager != null && mViewPager.getCurrentItem() == PAST_TAB ? "past" : "upcoming";
    }
}
