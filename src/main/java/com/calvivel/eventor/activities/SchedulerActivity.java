/*
 * Shows the event schedule as one pager tab per event day, with a detail area for a selected talk.
 * When the layout contains a landscape container, details sit beside the pager (two-pane).
 * Otherwise the detail container replaces the pager. Loading runs from onCreate or, delayed, from
 * onResume depending on isSaveInstanceState, and again after each sync in single-event apps. The
 * selection flag, page position and checked talk id are saved and restored, and adding a talk to
 * the agenda updates the checked state on the current page.
 */
package com.calvivel.eventor.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.PagerAdapter;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.SchedulerDayViewFragment;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.CustomViewPager;
import com.calvivel.eventor.views.scheduler.AddTalkToAgendaListener;

import java.util.ArrayList;
import java.util.List;

public class SchedulerActivity extends NavigationActivity implements ListWithDetailsActivity, AddTalkToAgendaListener {

    private static final String TAG = SchedulerActivity.class.getSimpleName();

    public static final String EXTRA_KEY_STATE_IS_ITEM_SELECTED = "SchedulerActivity.is_item_selected";
    public static final String EXTRA_KEY_STATE_CURRENT_PAGE_POSITION = "SchedulerActivity.current_page_position";
    public static final String EXTRA_KEY_STATE_CHECKED_TALK_ID = "SchedulerActivity.EXTRA_KEY_STATE_CHECKED_TALK_ID";

    /**
     * Filled by loadScheduler; it is empty until then, which gives a pager with no tabs.
     */
    private List<EventDay> eventDayList = new ArrayList<>();
    private CustomViewPager mViewPager;
    private PagerAdapter mTabsAdapter;
    private ProgressBar progressBar;
    private ViewGroup detailContainer;
    private View centerShim;
    private View shadow;
    /**
     * Set in loadScheduler from whether the current layout contains landscapeContainer.
     */
    private boolean twoPane = false;
    private boolean isItemSelected = false;
    /**
     * Id of the highlighted talk; cleanTalkViewSelection clears both the highlight and this id.
     */
    private String checkedTalkId;
    private int currentPagePosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);
        // Passes the SCHEDULE enum ordinal as this screen's menu position.
        super.setupNavigationView(NavigationDrawerMenu.SCHEDULE.ordinal());

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Restored before any loading, so the saved page position and open detail pane are applied
        // when loadScheduler runs.
        if (savedInstanceState != null) {
            isItemSelected = savedInstanceState.getBoolean(EXTRA_KEY_STATE_IS_ITEM_SELECTED);
            currentPagePosition = savedInstanceState.getInt(EXTRA_KEY_STATE_CURRENT_PAGE_POSITION);
            checkedTalkId = savedInstanceState.getString(EXTRA_KEY_STATE_CHECKED_TALK_ID);
        }

        setTitle(R.string.label_activity_schedule);

        // When the flag is set, the schedule loads right away. Otherwise only the progress bar is
        // shown, and onResume does the loading.
        if (isSaveInstanceState) {
            loadScheduler();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void syncStopped() {
        super.syncStopped();
        if (ApplicationHelper.isSingleEventApp()) {
            loadScheduler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isSaveInstanceState) {
            // Posted with a 50 ms delay on the main thread, so loading runs after onResume has
            // returned. This happens on every resume while the flag is false.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadScheduler();
                }
            }, 50);
        }
    }

    public void loadScheduler() {
        eventDayList = EventManager.getInstance(getApplicationContext()).getEventDays(getEventId());

        LogUtil.logInfo(TAG, "event days: " + eventDayList.size());

        detailContainer = (ViewGroup) findViewById(R.id.detail_container);
        // The pane mode follows the inflated layout, so it is worked out again on every load.
        twoPane = findViewById(R.id.landscapeContainer) != null;

        if (twoPane) {
            AnalyticsLogUtil.logViewSchedulerEvent(AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE, getEventId());
            centerShim = findViewById(R.id.centerShim);
            shadow = findViewById(R.id.shadow);
        } else {
            AnalyticsLogUtil.logViewSchedulerEvent(AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT, getEventId());
        }

        initEventsTabsView();

        // Reopens the detail area after a restore. Only the visibility is set here; the detail
        // content is not rebuilt.
        if (isItemSelected) {
            openDetails();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(EXTRA_KEY_STATE_IS_ITEM_SELECTED, isItemSelected);
        bundle.putInt(EXTRA_KEY_STATE_CURRENT_PAGE_POSITION, currentPagePosition);
        bundle.putString(EXTRA_KEY_STATE_CHECKED_TALK_ID, checkedTalkId);
    }

    public void initEventsTabsView() {
        mViewPager = (CustomViewPager) findViewById(R.id.schedulerViewPager);
        mTabsAdapter = new PagerAdapter(this, getSupportFragmentManager());

        TabLayout tabLayout = (TabLayout) findViewById(R.id.schedulerTabLayout);

        // Adds one tab per day. The tab arguments carry the serialized EventDay, and the title is
        // the short-formatted day.
        for (int i = 0; i < eventDayList.size(); i++) {
            EventDay eventDay = eventDayList.get(i);

            Bundle args = new Bundle();
            args.putSerializable(SchedulerDayViewFragment.EXTRA_KEY_EVENT_DAY, eventDay);

            mTabsAdapter.addTab(SchedulerDayViewFragment.class, args,
                    FormatterUtil.shortFormatEventDay(getApplicationContext(), eventDay.getDay()));

            // Example: for days Mon, Tue and Wed with today being Tue, the pager opens at position
            // 1.
            if (!isSaveInstanceState && SchedulerUtil.isCurrentDayEqualSelected(eventDay.getDay())) {
                // A first start opens today; a position restored from a saved state is kept, and
                // with neither the pager opens the first page.
                currentPagePosition = i;
            }
        }

        if (mViewPager != null && tabLayout != null) {
            mViewPager.setAdapter(mTabsAdapter);
            tabLayout.setupWithViewPager(mViewPager);

            // false switches to the page without the scroll animation.
            mViewPager.setCurrentItem(currentPagePosition, false);

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // In single-pane mode the detail view covers the pager, so moving to another
                    // day closes it. Re-selecting the same day leaves it open.
                    if (!twoPane && currentPagePosition != position) {
                        closeDetails();
                    }
                    currentPagePosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            mViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Hides the progress bar once the pager has been laid out.
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Clears the detail views and talk highlight first. With no fragment back-stack entries, back
     * is consumed in two cases: in two-pane mode it hides a visible shim, and in single-pane mode
     * it shows the pager again if it was hidden. Otherwise the parent's handling runs, which
     * closes an open drawer or leaves the screen.
     */
    @Override
    public void onBackPressed() {
        boolean isAllowedBackPress = true;

        FragmentManager fragmentManager = getSupportFragmentManager();

        detailContainer.removeAllViews();
        cleanTalkViewSelection();

        if (fragmentManager.getBackStackEntryCount() == 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            isItemSelected = false;

            if (twoPane && centerShim.getVisibility() != View.GONE) {
                centerShim.setVisibility(View.GONE);
                shadow.setVisibility(View.INVISIBLE);
                isAllowedBackPress = false;
            } else if (mViewPager.getVisibility() != View.VISIBLE) {
                mViewPager.setVisibility(View.VISIBLE);
                detailContainer.setVisibility(View.GONE);
                isAllowedBackPress = false;
            }
        }

        if (isAllowedBackPress) {
            super.onBackPressed();
        }
    }

    /**
     * Only changes visibility. In two-pane mode the shim becomes INVISIBLE, so it keeps its layout
     * space, while the shadow is shown.
     */
    public void openDetails() {
        detailContainer.setVisibility(View.VISIBLE);

        if (twoPane) {
            centerShim.setVisibility(View.INVISIBLE);
            shadow.setVisibility(View.VISIBLE);
        } else {
            mViewPager.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Undoes openDetails. It clears the selection and the detail views, and pops the whole
     * fragment back stack.
     */
    @Override
    public void closeDetails() {
        isItemSelected = false;
        cleanTalkViewSelection();
        detailContainer.setVisibility(View.GONE);
        detailContainer.removeAllViews();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (twoPane) {
            centerShim.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        } else {
            mViewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the stored id to clear the highlight in the pager before dropping it, so the two steps
     * cannot be swapped.
     */
    private void cleanTalkViewSelection() {
        SchedulerUtil.cleanTalkSelection(mViewPager, checkedTalkId);
        checkedTalkId = null;
    }

    public String getCheckedTalkId() {
        return checkedTalkId;
    }

    public void setCheckedTalkId(String checkedTalkId) {
        this.checkedTalkId = checkedTalkId;
    }

    public CustomViewPager getViewPager() {
        return mViewPager;
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    public void setItemSelected(boolean isItemSelected) {
        this.isItemSelected = isItemSelected;
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    /**
     * Updates only the page currently shown; nothing happens if that page's fragment is not
     * registered. The cast holds because initEventsTabsView adds only SchedulerDayViewFragment
     * tabs.
     */
    @Override
    public void onAddTalkToAgenda(boolean isInAgenda) {
        Fragment fragment = mTabsAdapter.getRegisteredFragment(currentPagePosition);

        if (fragment != null) {
            ((SchedulerDayViewFragment) fragment).setViewChecked(checkedTalkId, isInAgenda);
        }
    }
}
