/*
 * Shows one event day as a grid with one column per stage, a stage title bar and an hour bar,
 * built on SchedulerBasicView. loadUI must be called before anything reads the day. It stores the
 * day, runs init and fetches the stages; when there is at least one stage, it builds the titles,
 * hour rows, talk cards and current-time marker in that order. Because onInterceptTouchEvent takes
 * every touch, onTouchEvent forwards each event to the three scroll views so they move together.
 * It also detects taps itself and passes them to the talk card under the finger.
 */
package com.calvivel.eventor.views.scheduler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SchedulerView extends SchedulerBasicView {
    private static final String TAG = SchedulerView.class.getSimpleName();

    private final ViewGroup timeBarLayout;
    private final ViewGroup stageNamesLayout;
    private final ViewGroup talksLayout;
    private final HorizontalScrollView stageNameScrollView;
    private final ScrollView verticalScrollView;
    private final HorizontalScrollView talksHorizontalScrollView;

    /**
     * Stage order sets column order: a talk's column is the index of its stage in this list.
     */
    private List<Stage> stages;

    /**
     * Set by loadUI. Every template method below reads it, so none of them work before that call.
     */
    private EventDay selectedEventDay;

    private int stageWidth = 0;

    private SchedulerViewClickListener schedulerViewClickListener;

    /**
     * Tap tracking shared by down, move and up. It is set when a down lands on a talk card and
     * cleared when the gesture moves too far or too often.
     */
    private boolean isClickEvent = false;
    private int onClickCoordinateX = 0;
    private int onClickCoordinateY = 0;
    private int clickEventMoveCount = 0;

    /**
     * Index in talksLayout of the card that got the down event and will later get the up or a
     * cancel.
     */
    private int touchedChildIndex;

    public SchedulerView(Context context) {
        this(context, null);
    }

    public SchedulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SchedulerView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        layoutInflater.inflate(R.layout.scheduler_view_scheduler_day, this, true);

        timeBarLayout = findViewById(R.id.timeBar);
        stageNamesLayout = findViewById(R.id.stageTitlesBar);
        talksLayout = findViewById(R.id.talkViewsLayout);
        stageNameScrollView = findViewById(R.id.stageTitlesBarScrollView);
        verticalScrollView = findViewById(R.id.verticalScrollView);
        talksHorizontalScrollView = findViewById(R.id.scheduleTalksHorizontalScrollView);

        // Runs after each layout pass and pads the title strip by the hour bar's width, so stage
        // titles start above the first talk column rather than above the hour labels.
        timeBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int timeBarWidth = timeBarLayout.getWidth();
                stageNameScrollView.setPadding(timeBarWidth, 0, 0, 0);
            }
        });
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
        return TalkManager.getInstance(getContext().getApplicationContext()).getFirstTalkOnDate(selectedEventDay);
    }

    @Override
    protected Talk getLastTalk() {
        return TalkManager.getInstance(getContext().getApplicationContext()).getLastTalkOnDate(selectedEventDay);
    }

    @Override
    protected List<Talk> getCurrentTalks() {
        return TalkManager.getInstance(getContext().getApplicationContext()).getTalksOnDate(selectedEventDay);
    }

    @Override
    protected Date getSelectedDay() {
        return selectedEventDay.getDay();
    }

    @Override
    protected int getTalkLayoutWidth() {
        // For example, 3 stages at 200 px give 600 px.
        return stageWidth * stages.size();
    }

    public void setSchedulerViewClickListener(SchedulerViewClickListener schedulerViewClickListener) {
        this.schedulerViewClickListener = schedulerViewClickListener;
    }

    /**
     * Order matters here. The day must be set before init, which fetches the first talk for it.
     * stageWidth and stages must be set before the hour rows, whose width comes from
     * getTalkLayoutWidth. loadScheduleTalks needs scale and firstTalk from init. With no stages
     * nothing is built, and selectedTalkId may be null.
     */
    public void loadUI(EventDay eventDay, String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadUI");
        this.selectedEventDay = eventDay;


        init();

        stageWidth = (int) getResources().getDimension(R.dimen.scheduler_stage_width);

        stages = TalkManager.getInstance(getContext().getApplicationContext()).getStagesByEventDay(eventDay);

        if (stages.size() > 0) {
            loadStageTitlesBar();
            loadTimeBarLayouts();
            loadScheduleTalks(selectedTalkId);
            createCurrentTimeView();
        }

        LogUtil.logTimeStop(TAG, "loadUI");
    }

    /**
     * The listener field is read at click time, so a listener set after loadUI still gets the
     * clicks.
     */
    private OnClickListener createOnEventTalkClickListener(final String talkId, final View talkView) {

        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (schedulerViewClickListener != null) {
                    schedulerViewClickListener.onTalkClickAction(talkId, talkView);
                }
            }
        };
    }

    /////////////////////////////////////////////////////////////
    //
    //     Touch Events Override
    //
    /////////////////////////////////////////////////////////////
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event goes to all three scroll views, so one drag scrolls the titles and talks
        // sideways and the grid vertically together. ret is true if any of them consumed the
        // event.
        boolean ret = stageNameScrollView.onTouchEvent(event);
        ret |= verticalScrollView.onTouchEvent(event);
        ret |= talksHorizontalScrollView.onTouchEvent(event);

        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                ret |= onEventActionDown(event);
                break;

            case MotionEvent.ACTION_UP:
                ret |= onEventActionUp(event);
                break;

            // Up to 15 move events are tolerated during a tap. The 16th ends tap tracking and
            // sends the card a cancel.
            case MotionEvent.ACTION_MOVE:
                if (isClickEvent) {
                    if (clickEventMoveCount < 15) {
                        clickEventMoveCount++;
                    } else {
                        isClickEvent = false;
                        cancelTouchedChild(event);
                    }
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * An up within 5 px of the down point on both axes goes to the touched card so it can finish
     * its click. A down at (100, 200) with an up at (103, 204) counts as a tap, while an up at
     * (100, 206) cancels it.
     */
    private boolean onEventActionUp(MotionEvent event) {
        boolean ret = false;
        if (isClickEvent) {
            if (Math.abs(event.getX() - onClickCoordinateX) < 5 && Math.abs(event.getY() - onClickCoordinateY) < 5) {
                ret = talksLayout.getChildAt(touchedChildIndex).onTouchEvent(event);
            } else {
                isClickEvent = false;
                cancelTouchedChild(event);
            }
        }
        return ret;
    }

    /**
     * The touched talk view got the down event; once the gesture is no tap it gets a cancel, so it
     * leaves its pressed state and drops its pending long-press check.
     */
    private void cancelTouchedChild(MotionEvent event) {
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        talksLayout.getChildAt(touchedChildIndex).onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    /**
     * The lowest-index child of talksLayout containing the point gets the down event and becomes
     * the tap target. If none contains it, tap tracking is cleared and only the scroll views'
     * result counts.
     */
    private boolean onEventActionDown(MotionEvent event) {
        for (int i = 0; i < talksLayout.getChildCount(); i++) {
            if (isViewEvent(event, talksLayout.getChildAt(i))) {
                isClickEvent = true;
                clickEventMoveCount = 0;
                onClickCoordinateX = (int) event.getX();
                onClickCoordinateY = (int) event.getY();
                touchedChildIndex = i;

                return talksLayout.getChildAt(touchedChildIndex).onTouchEvent(event);
            }
        }

        isClickEvent = false;
        return false;
    }

    /**
     * Taking every touch keeps scrolling under this view's control. Children receive touches only
     * through the dispatch in onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Compares raw screen coordinates with the child's on-screen bounds, so scroll offsets need no
     * correction. Edges are excluded, and children that are not RelativeLayouts never match.
     */
    private static boolean isViewEvent(MotionEvent event, View child) {
        boolean isViewEvent = false;
        if (child instanceof RelativeLayout) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            int[] location = new int[2];
            child.getLocationOnScreen(location);
            int topY = location[1];

            int bottomY = location[1] + child.getHeight();

            int leftX = location[0];
            int rightX = location[0] + child.getWidth();

            if (y < bottomY && y > topY && x < rightX && x > leftX) {
                isViewEvent = true;
            }
        }
        return isViewEvent;
    }

    /////////////////////////////////////////////////////////////
    //
    //     Private Creation Functions
    //
    /////////////////////////////////////////////////////////////

    private void loadScheduleTalks(String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadScheduleTalks");

        // The calendar holds the first talk's start truncated to its hour in UTC, the same origin
        // the hour rows use.
        List<Talk> talks = getCurrentTalks();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(firstTalk.getStartDate());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        for (Talk talk : talks) {
            Stage stage = talk.getStage();

            // Skips talks with no stage or a stage outside this day's list, which also keeps
            // calculatePositionLeft from getting index -1.
            if (stage != null && stages.contains(stage)){
                View schedulerTalk = buildBaseSchedulerView(talk);

                if (selectedTalkId != null && selectedTalkId.equals(talk.getId())) {
                    SchedulerUtil.selectTalk((ViewGroup)schedulerTalk, true);
                }

                boolean isInAgenda = AgendaManager.getInstance(getContext().getApplicationContext()).getAgendaTalkState(talk);
                setTalkChecked(schedulerTalk, isInAgenda);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) schedulerTalk.getLayoutParams();
                // Height is minutes times scale, so a 45-minute talk at 2 px per minute is 90 px
                // high. The top is SchedulerUtil.calculatePositionTop's value multiplied by the
                // same scale.
                layoutParams.height = (int) (talk.getDuration() * scale);
                layoutParams.width = stageWidth;
                layoutParams.setMargins(calculatePositionLeft(talk), (int)(SchedulerUtil.calculatePositionTop(talk, calendar) * scale), 0, 0);

                schedulerTalk.setLayoutParams(layoutParams);

                // Only event talks report taps to schedulerViewClickListener.
                if (talk.isEvent()) {
                    schedulerTalk.setOnClickListener(createOnEventTalkClickListener(talk.getId(), schedulerTalk));
                }

                talksLayout.addView(schedulerTalk);
            }
        }

        LogUtil.logTimeStop(TAG, "loadScheduleTalks");
    }

    /**
     * Finds the card by the talk-id tag set in buildBaseSchedulerView; ids with no card are
     * ignored.
     */
    public void setTalkChecked(String checkedTalkId, boolean checked) {
        View view = talksLayout.findViewWithTag(checkedTalkId);
        if (view != null) {
            setTalkChecked(view, checked);
        }
    }

    /**
     * Each card layout must contain checkedImageView, since it is used without a null check; GONE
     * also frees its space.
     */
    private void setTalkChecked(View parent, boolean checked) {
        ImageView checkedImageView = (ImageView) parent.findViewById(R.id.checkedImageView);

        if (checked) {
            checkedImageView.setVisibility(VISIBLE);
        } else {
            checkedImageView.setVisibility(GONE);
        }
    }

    /**
     * The caller has already checked that the stage is in the list: stage index 2 at 200 px gives
     * a left edge of 400.
     */
    private int calculatePositionLeft(Talk talk) {
        Stage talkStage = talk.getStage();
        int stageIndex = stages.indexOf(talkStage);

        return stageWidth * stageIndex;
    }

    /**
     * Null stages get no title.
     */
    private void loadStageTitlesBar() {
        for (Stage stage : stages) {
            if (stage != null){
                stageNamesLayout.addView(createStageTitleView(stage));
            }
        }
    }

    private View createStageTitleView(Stage stage) {
        TextView stageTitleView = (TextView) layoutInflater.inflate(R.layout.scheduler_view_stage_title, stageNamesLayout, false);
        stageTitleView.setText(stage.getTitle());
        stageTitleView.setBackground(stage.getStageBackground());
        return stageTitleView;
    }

    /**
     * Talks and titles share the horizontal offset so titles stay over their columns; the vertical
     * offset moves only the grid.
     */
    public void schedulerScrollTo(int x, int y) {
        talksHorizontalScrollView.scrollTo(x, 0);
        stageNameScrollView.scrollTo(x, 0);
        verticalScrollView.scrollTo(0, y);
    }
}
