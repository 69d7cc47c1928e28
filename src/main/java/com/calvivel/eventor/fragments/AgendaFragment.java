/*
 * Shows the subscribed event's agenda as a list of days, driven by two live-data listeners that
 * are built in initFragment, registered in onStart and removed in onStop. Agenda changes rebuild
 * the day list on the UI thread. Talk changes re-read the agenda rows and replay them through the
 * agenda listener, skipping the first talk callback. Each rebuild updates the empty label,
 * restores the highlighted talk, scrolls to today, checks whether the event document was deleted,
 * and in two-pane mode opens the first talk's details when nothing is selected. Tapping a talk
 * replaces the detail container with a TalkDetailsFragment; scroll and selection state are kept in
 * the saved-instance bundle.
 */
package com.calvivel.eventor.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.adapters.AgendaDaysAdapter;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.LiveDataListener;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.scheduler.AgendaTalkClickListener;
import com.calvivel.eventor.views.scheduler.SchedulerBasicView;
import com.calvivel.eventor.views.scheduler.UpdateCurrentTimeHandler;

import java.util.List;

public class AgendaFragment extends Fragment implements AgendaTalkClickListener, AgendaDaysAdapter.CurrentDayLoadListener, UpdateCurrentTimeHandler {
    public final String TAG = getClass().getSimpleName();

    public static String EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE = "AgendaFragment.EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE";
    public static String EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID = "AgendaFragment.EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID";

    private ListView listView;
    private TextView emptyAgendaTextView;
    private AgendaManager agendaManager;
    private TalkManager talkManager;
    private LiveDataListener agendaTalksLiveDataListener;
    private LiveDataListener talksLiveDataListener;
    private BaseListAdapter<AgendaDay> baseListAdapter;
    private UniversalActivity activity;
    private String lastSelectedTalkId;
    private String eventId;
    private Handler updateCurrentTimeHandler;
    /**
     * Starts true and is cleared by the first onCurrentDayLoaded callback. The automatic scroll to
     * today therefore happens once, and because the flag is saved, it does not repeat after
     * rotation.
     */
    private boolean needScrollToCurrentDay = true;
    /**
     * Makes talksLiveDataListener ignore its first callback. Every later talk change triggers an
     * agenda rebuild.
     */
    private boolean disableFirstTimeUpdateFlag = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agendaManager = AgendaManager.getInstance(getActivity());
        talkManager = TalkManager.getInstance(getActivity());
        eventId = PreferencesUtil.getCurrentSubscribedEventID(getActivity().getApplicationContext());
        // A plain Handler created in onCreate binds to the main looper, so the runnables posted in
        // startTaskForUpdatingCurrentTime run on the UI thread.
        updateCurrentTimeHandler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG,  "onCreateView");
        int orientation = getResources().getConfiguration().orientation;

        // Analytics records the orientation on every view creation, so each rotation logs another
        // agenda event.
        boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == orientation;

        if (isLandscape) {
            AnalyticsLogUtil.logAgendaEvent(eventId, AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
        } else {
            AnalyticsLogUtil.logAgendaEvent(eventId, AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_agenda, container, false);

        listView = (ListView) rootView.findViewById(R.id.agendaListView);
        emptyAgendaTextView = (TextView) rootView.findViewById(R.id.emptyAgendaTextView);

        // Restores the scroll flag and the selected talk. A fresh start keeps the field defaults:
        // scroll enabled and no selection.
        if (savedInstanceState != null) {
            needScrollToCurrentDay = savedInstanceState.getBoolean(EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE);
            lastSelectedTalkId = savedInstanceState.getString(EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID);
        }

        activity = (UniversalActivity) getActivity();

        // Must run before onStart, because onStart registers the listeners that initFragment
        // creates.
        initFragment();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UniversalActivity activity = ((UniversalActivity) getActivity());

        activity.setMainTitle(activity.getString(R.string.label_activity_agenda));
    }

    @Override
    public void onStart() {
        super.onStart();
        agendaManager.registerLiveDataListener(agendaTalksLiveDataListener, eventId);
        talkManager.registerLiveDataListener(talksLiveDataListener, eventId);
    }

    @Override
    public void onStop() {
        super.onStop();
        agendaManager.removeLiveDataListener(agendaTalksLiveDataListener);
        talkManager.removeLiveDataListener(talksLiveDataListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE, needScrollToCurrentDay);
        outState.putString(EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID, lastSelectedTalkId);
    }

    protected void initFragment() {
        activity = ((UniversalActivity) getActivity());

        // The fragment passes itself as the callback target and tells the adapter whether the host
        // is in two-pane mode.
        baseListAdapter = new AgendaDaysAdapter(this, activity.isTwoPane());
        listView.setAdapter(baseListAdapter);

        agendaTalksLiveDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                // onDataChanged can arrive off the main thread, so the rows are converted and
                // pushed into the views on the UI thread.
                AgendaFragment.this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LogUtil.logDebug(TAG, "agendaTalksLiveDataListener, onDataChanged(), + rows count: " + rows.getCount());
                        List<AgendaDay> agendaDayList = agendaManager.getAgendaDaysListWithSectionHeadersByRows(rows);
                        updateAgenda(agendaDayList);
                    }
                });
            }
        };

        talksLiveDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(QueryEnumerator rows) {
                // update agenda when talk was changed
                if (!disableFirstTimeUpdateFlag) {
                    // Re-queries the current agenda rows instead of using the talk rows. When the
                    // query returns null, no rebuild happens.
                    QueryEnumerator agendaTalkRows = agendaManager.getAgendaTalkRows();

                    if (agendaTalkRows != null) {
                        // Reuses the agenda listener directly, so talk edits go through the same
                        // UI-thread rebuild path.
                        agendaTalksLiveDataListener.onDataChanged(agendaTalkRows);
                        LogUtil.logDebug(TAG, "talksLiveDataListener, onDataChanged()");
                    }
                }

                // Cleared after every call, so only the very first callback is skipped.
                disableFirstTimeUpdateFlag = false;
            }
        };
    }

    private void updateAgenda(List<AgendaDay> agendaDayList) {
        if (agendaDayList.size() > 0) {
            emptyAgendaTextView.setVisibility(View.GONE);
        } else {
            emptyAgendaTextView.setVisibility(View.VISIBLE);
        }

        // The list must be set first, because initLastSelectedTalk and showDefaultDetails read
        // talks back out of the adapter.
        baseListAdapter.setList(agendaDayList);

        initLastSelectedTalk();

        setSelectedTalkToAdapter(lastSelectedTalkId);

        checkCurrentDayContains(agendaDayList);

        // An empty agenda prompts a check of the event's own document. If that document is
        // deleted, the host shows its event-deleted dialog instead of only the empty label.
        if (agendaDayList.size() == 0) {
            Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(eventId);

            if (doc.isDeleted()) {
                activity.showEventDeletedDialog(eventId);
            }
        }

        // In two-pane mode with no user selection, the detail pane falls back to the first talk.
        if (activity.isTwoPane() && !activity.isItemSelected()) {
            showDefaultDetails();
        }
    }

    private void initLastSelectedTalk() {
        // Keeps an existing selection, whether restored or clicked, and falls back to the first
        // talk only when none is set.
        if (lastSelectedTalkId == null) {
            Talk talk = getFirstTalk();
            if (talk != null) {
                this.lastSelectedTalkId = talk.getId();
            }
        }
    }

    private void checkCurrentDayContains(List<AgendaDay> agendaDayList) {
        // Scrolls to the first day that matches today, then stops. If no day matches, nothing
        // scrolls.
        for (int i = 0; i < agendaDayList.size(); i++) {
            AgendaDay agendaDay = agendaDayList.get(i);

            if (SchedulerUtil.isCurrentDayEqualSelected(agendaDay.getDay())) {
                scrollToCurrentDay(i);
                break;
            }
        }
    }

    private void showDefaultDetails() {
        Talk firstTalk = getFirstTalk();
        if (firstTalk != null) {
            showDetailsFragment(firstTalk);
        }
    }

    /**
     * Returns null when the adapter is empty. Otherwise it reads the item at position 1, skipping
     * position 0, and returns that day's first talk.
     */
    private Talk getFirstTalk() {
        Talk firstTalk = null;
        if (baseListAdapter.getCount() > 0) {
            AgendaDay agendaDay = baseListAdapter.getItem(1);
            firstTalk = agendaDay.getTalks().get(0);
        }
        return firstTalk;
    }

    private void setSelectedTalkToAdapter(String talkId) {
        // Highlighting applies only in two-pane mode, with a non-null id and an AgendaDaysAdapter.
        if (talkId != null && baseListAdapter instanceof AgendaDaysAdapter && activity.isTwoPane()) {
            ((AgendaDaysAdapter) baseListAdapter).setSelectedTalkId(talkId);
        }
    }

    protected void showDetailsFragment(Talk talk) {

        // display details fragment
        Bundle arguments = new Bundle();
        arguments.putSerializable(TalkDetailsFragment.ARG_TALK, talk);
        TalkDetailsFragment fragment = new TalkDetailsFragment();
        fragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        // The transaction is not added to the back stack, so each call swaps out the previous
        // details fragment under the same tag.
        fragmentTransaction.replace(R.id.detail_container, fragment, TalkDetailsFragment.TAG).commit();
    }

    public void cleanFragmentBackStack() {
        // Passing a null name together with POP_BACK_STACK_INCLUSIVE pops every entry on the back
        // stack.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void cleanSelectedItem() {
        lastSelectedTalkId = null;
    }

    @Override
    public void onTalkClickAction(String talkId) {
        // An id with no matching talk does nothing, leaving both the selection and the detail pane
        // unchanged.
        Talk talk = TalkManager.getInstance(getContext()).getTalkById(talkId);

        if (talk != null) {
            activity.setItemSelected(true);
            cleanFragmentBackStack();
            ViewGroup detailContainer = (ViewGroup) getActivity().findViewById(R.id.detail_container);
            detailContainer.removeAllViews();
            showDetailsFragment(talk);
            // Runs before lastSelectedTalkId is overwritten, so it still receives the previously
            // checked talk to uncheck.
            SchedulerUtil.setTalkChecked(talkId, getView(), lastSelectedTalkId, activity.isTwoPane());
            lastSelectedTalkId = talkId;
            setSelectedTalkToAdapter(talkId);
        }
    }

    private int calculateTopOffsetForRedLine(int paddingTopToCurrentTimeLine) {
        // Uses the full display height, not the list height. For example, 1920 px with a padding
        // of 200 gives 960 - 200 = 760.
        int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels; //2 for places red line in center
        return displayHeight / 2 - paddingTopToCurrentTimeLine;
    }


    private void scrollToCurrentDay(int position) {
        // Before the first onCurrentDayLoaded, the list jumps straight to the day row. Afterwards,
        // data refreshes keep the user's scroll position.
        if (needScrollToCurrentDay) {
            listView.setSelection(position);
        }
    }

    @Override
    public void onCurrentDayLoaded(int position, int paddingTop, boolean hasTalkInCurrentTime) {

        // A smooth scroll that centres the current-time line runs only when a talk is in progress.
        // The flag is cleared either way, so this is tried once.
        if (needScrollToCurrentDay && hasTalkInCurrentTime) {
            listView.smoothScrollToPositionFromTop(position, calculateTopOffsetForRedLine(paddingTop));
        }
        needScrollToCurrentDay = false;
    }

    @Override
    public void startTaskForUpdatingCurrentTime(final Object currentDayViewTag, SchedulerBasicView view, int delay) {
        // Clears every pending callback, so at most one current-time update is queued at a time.
        updateCurrentTimeHandler.removeCallbacksAndMessages(null);
        updateCurrentTimeHandler.postDelayed(new Runnable(){
            public void run(){
                // The view may be gone by the time the delay expires. It is looked up again by
                // tag, and the update is skipped if either lookup fails.
                if (getView() != null) {
                    SchedulerBasicView schedulerBasicView = (SchedulerBasicView)getView().findViewWithTag(currentDayViewTag);
                    if (schedulerBasicView != null) {
                        LogUtil.logDebug(TAG, "startTaskForUpdatingCurrentTime, run() view id: " + schedulerBasicView.getId());
                        schedulerBasicView.updateCurrentTimeViews();
                    }
                }
            }
        }, delay);
    }

}
