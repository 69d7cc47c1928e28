/*
 * Lays out one agenda day as a timeline: a fixed-width time bar beside a talk area where each talk
 * is a view placed by margins. loadUI stores the day, runs the base-class setup, then places
 * talks. Top and height come from minutes times scale, left and width from a column layout of
 * overlapping talks. Talks are split into collision groups, each group is packed into columns, and
 * every placed entry is collected in determinedViewList, which is what gets added to the layout.
 * Clicks are forwarded by talk id to an optional listener.
 */
package com.calvivel.eventor.views.scheduler;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AgendaView extends SchedulerBasicView {

    private static final String TAG = AgendaView.class.getSimpleName();
    /**
     * Must be set through loadUI before any override below runs, since they dereference it
     * directly.
     */
    private AgendaDay agendaDay;
    private AgendaTalkClickListener agendaTalkClickListener;
    private final ViewGroup timeBarLayout;
    private final ViewGroup talksLayout;
    /**
     * Read from a dimension resource; used as the time bar's width and subtracted from the display
     * width to get the talk area width.
     */
    private int timeBarWidth = (int) getResources().getDimension(R.dimen.agenda_timebar_width);
    private List<AgendaTalkView> agendaTalkViewList = new ArrayList<AgendaTalkView>();
    private boolean isTwoPane = false;

    public AgendaView(Context context) {
        this(context, null);
    }

    public AgendaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutInflater.inflate(R.layout.agenda_day_view, this, true);
        this.timeBarLayout = (ViewGroup) findViewById(R.id.timeBar);
        this.talksLayout = (ViewGroup) findViewById(R.id.talkViewsLayout);
    }

    @Override
    protected ViewGroup getTimeBarLayout() {
        return timeBarLayout;
    }

    @Override
    protected ViewGroup getTalksLayout() {
        return talksLayout;
    }

    @Override
    protected Talk getFirstTalk() {
        // Takes index 0, so the day must hold at least one talk.
        return agendaDay.getTalks().get(0);
    }

    @Override
    protected Talk getLastTalk() {
        return AgendaManager.getInstance(getContext().getApplicationContext()).getLastTalkFromAgendaDay(agendaDay);
    }

    @Override
    protected List<Talk> getCurrentTalks() {
        return agendaDay.getTalks();
    }

    @Override
    protected Date getSelectedDay() {
        return agendaDay.getDay();
    }

    @Override
    protected int getTalkLayoutWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void setAgendaTalkClickListener(AgendaTalkClickListener agendaTalkClickListener) {
        this.agendaTalkClickListener = agendaTalkClickListener;
    }

    public void setTwoPane(boolean twoPane) {
        isTwoPane = twoPane;
    }

    /**
     * The day is stored before init() and the loaders, so overrides that read agendaDay see it. A
     * selectedTalkId matching a talk starts out bold.
     */
    public void loadUI(AgendaDay agendaDay, String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadUI");

        this.agendaDay = agendaDay;

        init();

        loadTimeBarLayouts();
        setTimeBarLayoutWidth();
        loadScheduleTalks(selectedTalkId);

        LogUtil.logTimeStop(TAG, "loadUI");
    }

    private View.OnClickListener createAgendaTalkClickListener(final String talkId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agendaTalkClickListener != null) {
                    agendaTalkClickListener.onTalkClickAction(talkId);
                }

            }
        };
    }

    private void loadScheduleTalks(String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadScheduleTalks");

        List<Talk> talks = getCurrentTalks();

        // Reference for vertical offsets: the first talk's start in UTC with minutes and seconds
        // zeroed. A first talk at 09:40 gives 09:00, so a talk at 10:15 sits 75 * scale pixels
        // down.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(firstTalk.getStartDate()); // Talk positions are measured from the full hour of the first talk
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        for (Talk talk : talks) {
            agendaTalkViewList.add(new AgendaTalkView(talk, buildBaseSchedulerView(talk)));
        }
        // Fills left and width of each entry and collects the entries into determinedViewList,
        // which the next step iterates.
        computePositionOfTalkViews(agendaTalkViewList);

        addTalksViewsToLayout(calendar, selectedTalkId);

        LogUtil.logTimeStop(TAG, "loadScheduleTalks");
    }

    private void addTalksViewsToLayout(Calendar calendar, String selectedTalkId) {
        // Entries come group by group and, inside a group, row by row across columns. The cast
        // requires RelativeLayout.LayoutParams on each view.
        for (AgendaTalkView agendaTalkView : determinedViewList) {

            View talkView = agendaTalkView.view;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) talkView.getLayoutParams();
            // Height is duration times scale. Width and left margin turn the 0..1 fractions into
            // pixels of the talk area. The top margin is minutes from the reference hour times
            // scale.
            layoutParams.height = (int) (agendaTalkView.talk.getDuration() * scale);
            layoutParams.width = (int) (agendaTalkView.width * getTalksLayoutWidth());
            layoutParams.setMargins(
                    (int) (agendaTalkView.left * getTalksLayoutWidth()),
                    (int) (SchedulerUtil.calculatePositionTop(agendaTalkView.talk, calendar) * scale), 0, 0);
            talkView.setLayoutParams(layoutParams);
            talkView.setOnClickListener(createAgendaTalkClickListener(agendaTalkView.talk.getId()));

            if (selectedTalkId != null && selectedTalkId.equals(agendaTalkView.talk.getId())){
                SchedulerUtil.selectTalk((ViewGroup) talkView, true);
            }

            talksLayout.addView(talkView);
            createCurrentTimeView();
        }
    }

    private int getTalksLayoutWidth() {
        // Uses the full screen width, not this view's measured width. In two-pane mode the list
        // gets listWeight of weightSum parts, dividing first: 1280 px, weightSum 3, listWeight 1
        // gives 426 px before the time bar is subtracted.
        int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int agendaFragmentWidth;

        if (isTwoPane) {
            int weightSum = getResources().getInteger(R.integer.universal_activity_weight_sum);
            int listWeight = getResources().getInteger(R.integer.universal_activity_agenda_list_weight);

            agendaFragmentWidth = (displayWidth / weightSum) * listWeight;

        } else {
            agendaFragmentWidth = displayWidth;
        }


        return agendaFragmentWidth - timeBarWidth;
    }


    private void setTimeBarLayoutWidth() {
        ViewGroup.LayoutParams layoutParams = timeBarLayout.getLayoutParams();
        layoutParams.width = timeBarWidth;
        timeBarLayout.setLayoutParams(layoutParams);
    }

    private boolean isTalkCollide(Talk talk1, Talk talk2) {
        long start1 = talk1.getStartDate().getTime();
        long end1 = talk1.getEndDate().getTime();
        long start2 = talk2.getStartDate().getTime();
        long end2 = talk2.getEndDate().getTime();

        // Intervals are half-open: a talk ending at 10:00 and one starting at 10:00 do not
        // collide.
        return (start1 < end2 && end1 > start2);
    }

    private List<AgendaTalkView> determinedViewList = new ArrayList<AgendaTalkView>();

    // Computes the horizontal position and width of every agenda talk view
    private void computePositionOfTalkViews(List<AgendaTalkView> agendaTalkViewList) {
        // A talk joins the first group holding any talk it overlaps, else it starts a new group.
        // Groups are never merged, so a talk overlapping two groups joins only the earlier one.
        List<List<AgendaTalkView>> groups = new ArrayList<List<AgendaTalkView>>();

        // Split talks into collision groups
        for (AgendaTalkView agendaTalkView : agendaTalkViewList) {

            boolean isPlaced = false;

            for (List<AgendaTalkView> group : groups) {
                for (AgendaTalkView groupTalkView : group) {
                    if (isTalkCollide(groupTalkView.talk, agendaTalkView.talk)) {
                        group.add(agendaTalkView);
                        isPlaced = true;
                        break;
                    }
                }
                if (isPlaced) {
                    break;
                }
            }

            if (!isPlaced) {
                List<AgendaTalkView> newGroup = new ArrayList<AgendaTalkView>();
                newGroup.add(agendaTalkView);
                groups.add(newGroup);
            }
        }

        // Expand for each group
        for (List<AgendaTalkView> group : groups) {
            expandTalksToMaxWidth(group);
        }
    }

    /**
     * Greedy packing: each talk goes into the first column whose last talk it does not overlap,
     * else into a new column. Every talk in the group gets width 1/columns and left = column index
     * / columns. With A 9-10, B 9:30-10:30 and C 10-11, A goes to column 0, B to column 1 and C to
     * column 0 after A. A and C get left 0, B left 0.5, and all get width 0.5.
     */
    private void expandTalksToMaxWidth(List<AgendaTalkView> group) {
        List<List<AgendaTalkView>> cols = new ArrayList<List<AgendaTalkView>>();
        cols.add(new ArrayList<AgendaTalkView>());

        for (AgendaTalkView agendaTalkView : group) {
            boolean isPlaced = false;
            for (List<AgendaTalkView> col : cols) {
                // Only the group's first talk finds an empty column, because new columns are
                // created with one talk in them.
                if (col.size() == 0) {
                    col.add(agendaTalkView);
                    isPlaced = true;
                } else if (!isTalkCollide(agendaTalkView.talk,
                        col.get(col.size() - 1).talk)) {
                    col.add(agendaTalkView);
                    isPlaced = true;
                    break;
                }
            }
            if (!isPlaced) {
                List<AgendaTalkView> newCol = new ArrayList<AgendaTalkView>();
                newCol.add(agendaTalkView);
                cols.add(newCol);
            }
        }

        int maxRowCount = 0;
        for (List<AgendaTalkView> col : cols) {
            maxRowCount = Math.max(maxRowCount, col.size());
        }
        // Rows are walked across all columns, so entries are collected in row-major order; columns
        // shorter than the row are skipped.
        for (int r = 0; r < maxRowCount; ++r) {
            int colIndex = 0;
            for (List<AgendaTalkView> col : cols) {
                if (col.size() >= r + 1) {
                    AgendaTalkView agendaTalkView = col.get(r);
                    agendaTalkView.width = 1f / cols.size();
                    agendaTalkView.left = colIndex / (float) cols.size();
                    determinedViewList.add(agendaTalkView);
                }
                colIndex++;
            }
        }
    }

    /**
     * Pairs a talk with its view. left lies in [0, 1) and width is 1 over the column count of its
     * group, both as fractions of the talk area width.
     */
    public class AgendaTalkView {
        Talk talk;
        View view;
        float left;
        float width;

        AgendaTalkView(Talk talk, View view) {
            this.talk = talk;
            this.view = view;
        }
    }
}
