/*
 * Renders agenda days in a pinned-section list: separator rows show a day's title, and each other
 * row is a new AgendaView built for its day. The fragment passed in serves as the talk-click
 * listener, the current-time handler and the current-day listener. When the row for today is
 * built, the fragment is told its list position, a top padding and whether a talk is running now.
 * A talk id given through setSelectedTalkId reaches only AgendaViews built after the call.
 */
package com.calvivel.eventor.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.scheduler.AgendaView;

public class AgendaDaysAdapter extends BaseSectionListAdapter<AgendaDay> {
    private AgendaFragment agendaFragment;
    private CurrentDayLoadListener currentDayLoadListener;
    private boolean isTwoPane;
    private String selectedTalkId;

    public AgendaDaysAdapter(AgendaFragment agendaFragment, boolean isTwoPane) {
        super(agendaFragment.getContext());
        this.agendaFragment = agendaFragment;
        this.isTwoPane = isTwoPane;

        // This assignment compiles only because AgendaFragment implements CurrentDayLoadListener.
        currentDayLoadListener = agendaFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        AgendaDay agendaDay = getItem(position);

        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);

            TextView separatorTextView = (TextView) rowView.findViewById(R.id.separatorTextView);

            String separatorText = agendaDay.getSectionTitle();

            // A missing section title is shown as empty text.
            if (separatorText == null) {
                separatorText = "";
            }

            separatorTextView.setText(separatorText);

            boolean isEqualToSelectedDay = SchedulerUtil.isCurrentDayEqualSelected(agendaDay.getDay());

            // Red is only ever set, never reset, which is enough because the header is inflated
            // fresh on every call.
            if (isEqualToSelectedDay) {
                separatorTextView.setTextColor(Color.RED);
            }

        } else {
            // convertView is ignored, so each call builds a new AgendaView carrying the current
            // two-pane flag and selected talk id.
            AgendaView agendaView = new AgendaView(context);
            agendaView.setTwoPane(isTwoPane);
            agendaView.setAgendaTalkClickListener(agendaFragment);
            agendaView.setUpdateCurrentTimeHandler(agendaFragment);
            agendaView.loadUI(agendaDay, selectedTalkId);

            // The callback runs each time today's row is built, so it can fire again whenever the
            // list redraws or scrolls back to that row.
            if (agendaView.isTodayDay()) {
                currentDayLoadListener.onCurrentDayLoaded(position, agendaView.calculateCurrentTimePaddingTop(),
                        agendaView.hasTalkInCurrentTime());
            }
            rowView = agendaView;
        }
        return rowView;
    }

    public void setSelectedTalkId(String selectedTalkId) {
        this.selectedTalkId = selectedTalkId;
    }

    public interface CurrentDayLoadListener {
        void onCurrentDayLoaded(int position, int paddingTop, boolean hasCurrentTimeTalk);
    }
}
