/*
 * Shows a sorted, searchable list of database entities for the currently subscribed event. In
 * two-pane layouts it also keeps one row checked and that row's details open. A subclass supplies
 * the adapter, the live data source, the conversion of query rows into items and the way details
 * are shown. Live query results arrive through a listener that is registered in onStart and
 * removed in onStop, and they replace itemsList. displayedList is then rebuilt either as the full
 * list (grouped when the fragment implements Sections) or as the matches for the activity's
 * current search text. The displayed list and the selected id are kept across recreation in the
 * saved state bundle.
 */
package com.calvivel.eventor.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.managers.data.LiveDataListener;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.model.CouchbaseEntity;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base fragment for showing list
 */
public abstract class BaseListFragment<T extends CouchbaseEntity & Comparable> extends Fragment {
    /**
     * Bundle keys that onSaveInstanceState writes and initFragment reads back.
     */
    public static String SAVED_STATE_SERIALIZABLE_DISPLAYING = "BaseListFragment.SAVED_STATE_SERIALIZABLE_DISPLAYING";
    public static String EXTRA_KEY_SELECTED_ITEM_ID = "BaseListFragment.selected_item_id";

    public final String TAG = getClass().getSimpleName();

    public LiveDataManager liveDataManager;

    private ListView listView;
    public UniversalActivity activity;
    public BaseListAdapter<T> baseListAdapter;
    private LiveDataListener liveDataListener;
    private String eventId;

    /**
     * Every item from the latest live query, sorted. displayedList is what the adapter shows:
     * either the full list, possibly grouped, or the search matches taken from it.
     */
    private ArrayList<T> itemsList = new ArrayList<>();
    private ArrayList<T> displayedList = new ArrayList<>();
    /**
     * Id of the item whose details were last opened, used to re-check its row each time the
     * adapter list is replaced. It stays null until a row is tapped or a default item is shown.
     */
    private String selectedItemId = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");

        // Logs a list-view analytics event tagged with the orientation in effect when the view is
        // created.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AnalyticsLogUtil.logViewItemListEvent(getItemCategory(), AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
        } else {
            AnalyticsLogUtil.logViewItemListEvent(getItemCategory(), AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
        }

        View rootView = inflater.inflate(R.layout.fragment_base_list, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.base_list_view);
        initFragment(listView, savedInstanceState);

        return rootView;
    }

    /**
     * Must run before onStart, because it creates the adapter, liveDataManager and the listener
     * that onStart registers. eventId is read once here and is used both for registration and for
     * the deletion check.
     */
    protected void initFragment(ListView listView, Bundle savedInstanceState) {
        this.listView = listView;
        activity = (UniversalActivity) getActivity();

        eventId = PreferencesUtil.getCurrentSubscribedEventID(getActivity().getApplicationContext());

        // Single choice mode is used only in two-pane layouts, where the checked row marks the
        // item shown in the detail pane.
        enableSelectionItem(activity.isTwoPane(), listView);

        baseListAdapter = initializeAdapter();
        listView.setAdapter(baseListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped id and flags the activity as having a selection, which stops
                // setItems from auto-opening a default item. It then pops the back stack and
                // empties the detail container before the subclass adds the new details.
                T item = baseListAdapter.getItem(position);
                selectedItemId = item.getId();
                activity.setItemSelected(true);

                cleanFragmentBackStack();
                ((ViewGroup) getActivity().findViewById(R.id.detail_container)).removeAllViews();

                showDetailsFragment(item);
            }
        });

        liveDataManager = getLiveDataManager();
        liveDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                // Views may only be touched on the UI thread, so applying the rows is posted
                // there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setItems(getItemsByRows(rows));

                        // An empty result is checked against the event's own document; if that
                        // document is marked deleted, the activity shows the deletion dialog.
                        if (rows.getCount() == 0) {
                            Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(eventId);

                            if (doc.isDeleted()) {
                                activity.showEventDeletedDialog(eventId);
                            }
                        }
                    }
                });
            }
        };

        // On recreation the saved list is shown at once, before live data arrives, and the saved
        // selection is re-checked.
        if (savedInstanceState != null) {
            displayedList = (ArrayList<T>) savedInstanceState.getSerializable(SAVED_STATE_SERIALIZABLE_DISPLAYING);
            selectedItemId = savedInstanceState.getString(EXTRA_KEY_SELECTED_ITEM_ID);
            setListToAdapter(displayedList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so updates reach the fragment only while it is
        // started.
        liveDataManager.registerLiveDataListener(liveDataListener, eventId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_STATE_SERIALIZABLE_DISPLAYING, displayedList);
        outState.putString(EXTRA_KEY_SELECTED_ITEM_ID, selectedItemId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after initFragment has set activity, so the subclass title can be applied to it.
        activity.setMainTitle(getActivityTitle());
    }

    @Override
    public void onStop() {
        super.onStop();
        liveDataManager.removeLiveDataListener(liveDataListener);
    }

    protected abstract BaseListAdapter<T> initializeAdapter();

    protected abstract LiveDataManager getLiveDataManager();

    protected abstract String getActivityTitle();

    protected abstract String getStringForSearch(T item);

    protected abstract void showDetailsFragment(T item);

    protected abstract List<T> getItemsByRows(QueryEnumerator rows);

    protected abstract String getItemCategory();

    public void enableSelectionItem(boolean twoPane, ListView listView) {
        if (twoPane) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * Rebuilds displayedList from the ungrouped itemsList using a case-insensitive substring
     * match, and returns whether anything is shown. For example, the text "OPEN" matches the
     * search string "Opening talk". Null or empty text restores the full list.
     */
    public boolean searchByText(String text) {
        displayedList.clear();

        if (text != null && text.length() > 0) {
            for (T item : itemsList) {
                String itemName = getStringForSearch(item);

                if (itemName.toLowerCase().contains(text.toLowerCase())) {
                    displayedList.add(item);
                }
            }
        } else {
            displayedList.addAll(getFullListForDisplaying());
        }

        setListToAdapter(displayedList);

        return !displayedList.isEmpty();
    }

    private void setListToAdapter(List<T> list) {
        baseListAdapter.setList(list);

        // A row is re-checked only when an id is known and either the activity reports a selection
        // or a search is active. When the id is not displayed, the -1 from
        // findSelectedItemPosition is passed on unchanged.
        if (selectedItemId != null && (((UniversalActivity) getActivity()).isItemSelected() || !isSearchEmpty())) {
            int position = findSelectedItemPosition();
            setItemChecked(position);
        }
    }

    /**
     * Linear scan of displayedList by id. The first match wins, and -1 is returned when nothing
     * matches.
     */
    private int findSelectedItemPosition() {
        int position = -1;
        if (selectedItemId != null) {
            for (int i = 0; i < displayedList.size(); i++) {
                T item = displayedList.get(i);
                if (item.getId().equals(selectedItemId)) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * In two-pane mode, opens the details of a default row and checks it. That row is position 0,
     * or position 1 for fragments implementing Sections.
     */
    private void showDefaultItemDetail() {
        if (activity.isTwoPane()) {
            int itemPosition = 0;

            if (this instanceof Sections) {
                itemPosition = 1;
            }

            T item = (T) listView.getItemAtPosition(itemPosition);

            showDetailsFragment(item);

            selectedItemId = item.getId();

            setItemChecked(itemPosition);
        }
    }

    /**
     * Handles each live query result. The caller's list is sorted in place by the items' natural
     * order, and then both lists are rebuilt.
     */
    public void setItems(List<T> items) {
        itemsList.clear();
        displayedList.clear();
        Collections.sort(items);
        itemsList.addAll(items);
        displayedList.addAll(getFullListForDisplaying());

        // An active search re-filters the new items; otherwise the full list is shown.
        if (!isSearchEmpty()) {
            searchByText(activity.getSearchText());

        } else {
            setListToAdapter(displayedList);
        }

        // The default item is opened only when items exist, nothing has been picked yet and no
        // search is active.
        if (!itemsList.isEmpty() && !((UniversalActivity) getActivity()).isItemSelected() && isSearchEmpty()) {
            showDefaultItemDetail();
        }
    }

    /**
     * Any non-null search text, even an empty one, counts as an active search; searchByText then
     * falls back to the full list.
     */
    private boolean isSearchEmpty() {
        return activity.getSearchText() == null;
    }

    private List<T> getFullListForDisplaying() {
        // Fragments implementing Sections show the list from groupBySections; all others show
        // itemsList's items directly.
        return this instanceof Sections ? ((Sections<T>) this).groupBySections(itemsList) : itemsList;
    }

    private void setItemChecked(int position) {
        listView.setItemChecked(position, true);
        scrollToSelectedPosition(position);
    }

    private void scrollToSelectedPosition(int position) {
        // Scrolls so that the checked row sits the top_offset dimension below the list top instead
        // of flush with it.
        int offset = (int) getResources().getDimension(R.dimen.top_offset_scrolling_to_selected_item);
        listView.smoothScrollToPositionFromTop(position, offset);
    }

    public void cleanFragmentBackStack() {
        // A null name combined with the inclusive flag pops every back-stack entry.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Once cleared, later list updates no longer re-check any row.
     */
    public void cleanSelectedItem() {
        selectedItemId = null;
    }
}
