/*
 * Shows one tab's events ("past" or "upcoming") in a ListView and keeps a full list alongside a
 * search-filtered list that the adapter shows. The host context must implement EventsListListener:
 * it says when data is ready and supplies each tab's events, which updateList sorts and hands to
 * setEvents. setEvents then either re-applies the host's current search through searchByText or
 * shows everything. Inside AllEventsActivity the fragment also tracks a selected event id across
 * recreation, re-checks that row after every list change, and can auto-open the first event in the
 * detail pane. In other hosts a click opens a separate screen instead.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.EventsActivity;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.adapters.EventsAdapter;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends Fragment {
    /**
     * Key for the selected event id in the saved-state bundle.
     */
    public static String EXTRA_KEY_SELECTED_ITEM_ID = "EventsFragment.selected_item_id";

    /**
     * Argument key for the list type. The container passes "past" or "upcoming".
     */
    public static final String EXTRA_KEY_EVENTS_LIST_TYPE = "EventsFragment.events_list_type";
    private EventsAdapter eventsAdapter;
    private ListView listView;
    private String eventListType;    // list type passed in the arguments: "past" or "upcoming"
    private String selectedItemId = null; // selected item is kept across fragment recreation
    private EventsListListener eventsListListener;
    private TalkManager talkManager;

    private List<Event> displayedList = new ArrayList<>(); // list (maybe filtered by search) that is passed to the adapter
    private List<Event> fullList = new ArrayList<>();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach so that onCreateView can bind the adapter to the ListView.
        eventsAdapter = new EventsAdapter(context);
        eventsListListener = (EventsListListener) context; // exception could be thrown if not implemented
        talkManager = TalkManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. A missing key falls back to "upcoming".
        eventListType = getArguments().getString(EXTRA_KEY_EVENTS_LIST_TYPE, "upcoming");
        if (savedInstanceState != null) {
            // Only the id is restored here. The row itself is re-checked by setListToAdapter once
            // a list arrives.
            selectedItemId = savedInstanceState.getString(EXTRA_KEY_SELECTED_ITEM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        listView = (ListView) rootView.findViewById(R.id.eventsListView);
        // Choice mode is set only in AllEventsActivity. Single choice in two-pane layout keeps the
        // clicked row highlighted beside the detail pane.
        if (getActivity() instanceof AllEventsActivity) {
            enableSelectionItem(((AllEventsActivity) getActivity()).isTwoPane(), listView);
        }

        listView.setAdapter(eventsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Event event = (Event) eventsAdapter.getItem(position);
                saveSelectedEvent(event);

                if (getActivity() instanceof AllEventsActivity) {
                    AllEventsActivity activity = ((AllEventsActivity) getActivity());
                    // Marking the activity as having a selection stops setFirstEventToSecondColumn
                    // from later replacing the user's choice with the first event.
                    activity.setItemSelected(true);
                    activity.cleanDetail();
                    selectedItemId = event.getId();
                    eventsListListener.onEventSelect(eventListType);
                    activity.showEventDetailsFragment(event);
                } else {
                    Intent intent;

                    // The intent carries no extras. It goes to AboutActivity when the event's
                    // scheduler is empty, otherwise to SchedulerActivity.
                    if (talkManager.isSchedulerEmpty(event)) {
                        intent = new Intent(getActivity(), AboutActivity.class);
                    } else {
                        intent = new Intent(getActivity(), SchedulerActivity.class);
                    }

                    startActivity(intent);
                }
            }
        });

        // The list is filled now only if the host reports its data ready. Otherwise it waits for a
        // later updateList call, such as from the container's notify methods.
        if (eventsListListener.onListIsReady(eventListType)) {
            updateList();
        }

        return rootView;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_SELECTED_ITEM_ID, selectedItemId);
    }

    // returns true if something is found
    // performs search by name
    public boolean searchByText(String text) {
        // Null or blank text restores the full list. Otherwise it keeps events whose name contains
        // the text, ignoring case: "conf" matches "DroidConf". Trimming is used only for the blank
        // test, so matching uses the text as given.
        displayedList.clear();

        if (text == null || text.trim().length() <= 0) {
            displayedList.addAll(fullList);
        } else {
            // search string is not empty
            for (Event event : fullList) {
                if (event.getName().toLowerCase().contains(text.toLowerCase())) {
                    displayedList.add(event);
                }
            }
        }
        // The adapter receives displayedList itself, and the selected row is re-checked
        // afterwards.
        setListToAdapter(displayedList);
        return !displayedList.isEmpty(); // return true if list is not empty

    }

    /**
     * Replaces the full list. When the host has non-null search text, the filter is re-applied, so
     * a refresh keeps the current search result instead of showing everything.
     */
    public void setEvents(List<Event> events) {
        fullList.clear();
        displayedList.clear();
        fullList.addAll(events);

        if (!isSearchEmpty()) {
            searchByText(((EventsActivity) getActivity()).getSearchText());
        } else {
            displayedList.addAll(events);
            setListToAdapter(events);
        }
    }

    private boolean isSearchEmpty() {
        // A detached fragment counts as having no search. The host must be an EventsActivity, or
        // the cast throws.
        return getActivity() == null || ((EventsActivity) getActivity()).getSearchText() == null;
    }

    private void setListToAdapter(List<Event> events) {
        eventsAdapter.setList(events);

        // Selection is restored only in AllEventsActivity, where single choice mode may be on.
        if (getActivity() instanceof AllEventsActivity) {
            if (selectedItemId != null) {
                setSelectedItemChecked();
            }
        }

    }

    private void saveSelectedEvent(Event event) {
        // Only MainActivity persists the clicked event id in preferences.
        if (getActivity() instanceof MainActivity) {
            PreferencesUtil.setCurrentEventID(getActivity(), event.getId());
        }
    }


    /**
     * Auto-opens the first event of this tab in the detail pane. This happens only in
     * AllEventsActivity, only for the tab whose type equals activeListType, only when nothing was
     * selected and only with no search. Example: the "upcoming" tab is active and has events A,B,
     * so A is shown and its row is checked.
     */
    public void setFirstEventToSecondColumn(String activeListType) {

        if (getActivity() instanceof AllEventsActivity) {
            if (eventListType.equals(activeListType)) {
                AllEventsActivity eventsActivity = (AllEventsActivity) getActivity();
                if (!eventsActivity.isItemSelected()) {
                    if (isSearchEmpty()) {
                        // The first event comes from the listener's list. The row to check is then
                        // located by id in displayedList.
                        List<Event> list = eventsListListener.getEvents(eventListType);
                        if (list != null && list.size() > 0) {
                            Event event = list.get(0);
                            ((AllEventsActivity) getActivity()).showEventDetailsFragment(event);
                            selectedItemId = event.getId();
                            setSelectedItemChecked();
                        }
                    }
                }
            }
        }
    }

    // returns -1 if not found
    private int findSelectedItemPosition() {
        // Linear scan by id over the displayed rows, taking the first match. The result is -1 when
        // no id is stored or the event is filtered out.
        int selectedItemPosition = -1;
        if (selectedItemId == null) {
            return selectedItemPosition;
        }
        for (int i = 0; i < displayedList.size(); i++) {
            Event item = displayedList.get(i);

            if (item.getId().equals(selectedItemId)) {
                selectedItemPosition = i;
                break;
            }
        }
        return selectedItemPosition;
    }


    public void enableSelectionItem(boolean isTwoPane, ListView listView) {
        if (isTwoPane) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    public void updateList() {
        // Does nothing while detached. It fetches this tab's events, sorts them through
        // EventManager by list type, then may auto-select the first event.
        if (getActivity() != null) {
            List<Event> list = eventsListListener.getEvents(eventListType);
            EventManager.getInstance(getActivity()).sortEvents(list, eventListType);
            setEvents(list);

            setFirstEventToSecondColumn(((EventsActivity) getActivity()).getActiveListType());
        }
    }

    public void cleanSelection() {
        // Unchecks whatever row is checked and forgets the id, so the next setListToAdapter won't
        // restore it.
        listView.setItemChecked(listView.getCheckedItemPosition(), false);
        selectedItemId = null;
    }

    private void setSelectedItemChecked() {
        int selectedPosition = findSelectedItemPosition();
        // Checks the row and scrolls to it. The position is -1 when the selected event isn't
        // displayed.
        listView.setItemChecked(selectedPosition, true);
        scrollToSelectedPosition(selectedPosition);
    }

    private void scrollToSelectedPosition(int selectedPosition) {
        listView.setSelection(selectedPosition);
    }


    /**
     * Implemented by the host context. onListIsReady gates the first fill, getEvents supplies each
     * list type, and onEventSelect is told the clicked row's list type.
     */
    public interface EventsListListener {
        boolean onListIsReady(String eventListType);
        List<Event> getEvents(String eventListType);
        void onEventSelect(String eventListType);
    }

}
