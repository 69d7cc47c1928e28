/*
 * Shows one event day as a scrollable schedule inside a SchedulerActivity and opens talk details
 * when a talk is clicked. onCreate reads the EventDay and creates a Handler. onCreateView restores
 * the last scroll offsets and builds a SchedulerView marked with the activity's checked talk. A
 * talk click opens TalkDetailsFragment in detail_container, keeps the talk view's position as the
 * scroll offset, and moves the checked mark to the new talk through the activity. The Handler
 * holds at most one pending current-time refresh, cleared when the view is destroyed.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.scheduler.SchedulerBasicView;
import com.calvivel.eventor.views.scheduler.SchedulerView;
import com.calvivel.eventor.views.scheduler.SchedulerViewClickListener;
import com.calvivel.eventor.views.scheduler.UpdateCurrentTimeHandler;

public class SchedulerDayViewFragment extends Fragment implements SchedulerViewClickListener, UpdateCurrentTimeHandler {

    public static String TAG = SchedulerDayViewFragment.class.getSimpleName();

    public static final String EXTRA_KEY_EVENT_DAY = "SchedulerDayViewFragment.event_day";
    public static final String EXTRA_KEY_STATE_HORIZONTAL_SCROLL_POSITION = "SchedulerDayViewFragment.horizontal_scroll_position";
    public static final String EXTRA_KEY_STATE_VERTICAL_SCROLL_POSITION = "SchedulerDayViewFragment.vertical_scroll_position";

    /**
     * Host activity, set in onAttach; it holds the selection state shared by every day fragment:
     * checked talk id, whether an item is selected, and two-pane mode.
     */
    public SchedulerActivity schedulerActivity;

    private ViewGroup scheduleScrollContainer;
    private EventDay eventDay;
    private SchedulerView schedulerView;
    /**
     * Runs the delayed current-time refresh on the thread that created it in onCreate.
     */
    private Handler updateCurrentTimeHandler;

    /**
     * Scroll offsets of the last clicked talk, or restored from saved state; when both are zero,
     * no scroll is applied.
     */
    private int horizontalScrollPosition = 0;
    private int verticalScrollPosition = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a SchedulerActivity, so this
        // fragment works only inside one.
        schedulerActivity = (SchedulerActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the EventDay; a missing bundle throws here.
        this.eventDay = (EventDay) getArguments().getSerializable(EXTRA_KEY_EVENT_DAY);
        this.updateCurrentTimeHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scheduler_day_view, container, false);

        if (savedInstanceState != null) {
            // Restored before initComponents so that scrollToSavedPosition sees the saved offsets.
            horizontalScrollPosition = savedInstanceState.getInt(EXTRA_KEY_STATE_HORIZONTAL_SCROLL_POSITION, 0);
            verticalScrollPosition = savedInstanceState.getInt(EXTRA_KEY_STATE_VERTICAL_SCROLL_POSITION, 0);
        }

        initComponents(rootView, schedulerActivity.getCheckedTalkId());

        return rootView;
    }

    /**
     * The pending time update belongs to the view being destroyed; a new view schedules its own.
     */
    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback and message on this handler.
        updateCurrentTimeHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_KEY_STATE_HORIZONTAL_SCROLL_POSITION, horizontalScrollPosition);
        outState.putInt(EXTRA_KEY_STATE_VERTICAL_SCROLL_POSITION, verticalScrollPosition);
    }

    private void initComponents(View rootView, String selectedTalkId) {

        LogUtil.logTimeStart(TAG, "initComponents");

        scheduleScrollContainer = (ViewGroup) rootView.findViewById(R.id.schedulerViewContainer);

        loadUI(selectedTalkId);

        ViewTreeObserver vto = scheduleScrollContainer.getViewTreeObserver();
        // The listener stays registered, so it runs on each layout pass of the container and
        // scrolls again whenever the activity is two-pane with an item selected.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (schedulerActivity.isTwoPane() && schedulerActivity.isItemSelected()) {
                    scrollToSavedPosition();
                }
            }
        });

        // Also scrolls at once when an item is selected, whatever the pane mode.
        if (schedulerActivity.isItemSelected()) {
            scrollToSavedPosition();
        }

        LogUtil.logTimeStop(TAG, "initComponents");
    }

    private void scrollToSavedPosition() {
        // Skips the call when both offsets are zero, as happens before any talk was clicked when
        // there is no saved state.
        if (horizontalScrollPosition > 0 || verticalScrollPosition > 0) {
            schedulerView.schedulerScrollTo(horizontalScrollPosition, verticalScrollPosition);
        }
    }

    public void loadUI(String selectedTalkId) {
        // Each call builds a new SchedulerView and adds it to the container.
        schedulerView = new SchedulerView(getActivity());
        schedulerView.setUpdateCurrentTimeHandler(this);
        // The selected talk id lets the view draw that talk as checked.
        schedulerView.loadUI(eventDay, selectedTalkId);
        schedulerView.setSchedulerViewClickListener(this);
        scheduleScrollContainer.addView(schedulerView);
    }

    /**
     * sets checked state for talk if it is visible on the fragment
     *
     * @param checkedTalkId talk id which should be checked
     * @param checked       - whether the talk should be checked or not
     */
    public void setViewChecked(String checkedTalkId, boolean checked) {
        if (schedulerView != null) {
            schedulerView.setTalkChecked(checkedTalkId, checked);
        }
    }

    @Override
    public void onTalkClickAction(String talkId, View talkView) {
        // The talk is read from the database by its id; if no document exists, the click is
        // ignored.
        Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(talkId);

        if (document != null) {
            Talk talk = new Talk(document);

            Bundle args = new Bundle();
            args.putSerializable(TalkDetailsFragment.ARG_TALK, talk);

            Fragment talkDetailsFragment = new TalkDetailsFragment();
            talkDetailsFragment.setArguments(args);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Sets enter and exit animations, plus pop animations, for the detail change.
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            fragmentTransaction.replace(R.id.detail_container, talkDetailsFragment, TalkDetailsFragment.TAG)
                    .commit();

            schedulerActivity.setItemSelected(true);

            // The talk view's left and top edges, for example 240 and 600 pixels within its
            // parent, become the offsets that scrollToSavedPosition uses and onSaveInstanceState
            // stores.
            horizontalScrollPosition = talkView.getLeft();
            verticalScrollPosition = talkView.getTop();

            // Order matters: the old checked id is read from the activity before setCheckedTalkId
            // overwrites it, so SchedulerUtil receives both the previous id and the new talkId.
            SchedulerUtil.setTalkChecked(talkId, schedulerActivity.getViewPager(), schedulerActivity.getCheckedTalkId(), schedulerActivity.isTwoPane());
            schedulerActivity.setCheckedTalkId(talkId);
            schedulerActivity.openDetails();
        }
    }

    @Override
    public void startTaskForUpdatingCurrentTime(final Object currentDayViewTag, final SchedulerBasicView view, int delay) {

        // remove previous tasks
        updateCurrentTimeHandler.removeCallbacksAndMessages(null);

        // create task for updating current time
        updateCurrentTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.logDebug(TAG, "startTaskForUpdatingCurrentTime, run()");

                // Runs on the handler's thread once the delay has passed, unless a newer request
                // or onDestroyView removed it first.
                view.updateCurrentTimeViews();
            }
        }, delay);
    }
}
