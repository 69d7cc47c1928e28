/*
 * Lays out one day of a scheduler grid on a RelativeLayout, with subclasses supplying the
 * containers, the talks and the day through abstract methods. init must run first: it fixes the
 * pixels-per-minute scale from the hour row height, reads the shifted current time and caches the
 * first talk. loadTimeBarLayouts adds one hour label and one background row for each hour from the
 * first talk's start to the last talk's end. buildBaseSchedulerView inflates a talk card. The
 * current-time methods place a label and a red line at the present minute and re-arm through an
 * external handler while now stays inside the day's talks.
 */
package com.calvivel.eventor.views.scheduler;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.model.TalkType;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class SchedulerBasicView extends RelativeLayout {
    /**
     * Pixels per minute of schedule time, set by init. It stays zero until then, so any height or
     * offset computed earlier comes out as zero.
     */
    protected float scale = 0;
    private static final String TAG = SchedulerBasicView.class.getSimpleName();

    /**
     * Receives the request for the next current-time refresh. While it is null,
     * updateCurrentTimeViews draws the marker once and schedules nothing.
     */
    private UpdateCurrentTimeHandler updateCurrentTimeHandler;
    /**
     * Top offset in pixels of the current-time line within the talks layout, kept from the last
     * in-range update.
     */
    protected int currentTimePaddingTop = 0;

    protected Calendar currentTime;
    private RelativeLayout currentTimeContainer;
    private TextView currentTimeTextView;
    private View redLineView;
    /**
     * Cached by init for subclasses; the methods in this class call getFirstTalk again instead.
     */
    protected Talk firstTalk;

    protected final LayoutInflater layoutInflater;

    public SchedulerBasicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The subclass must already be able to answer getFirstTalk, because that talk is fetched here.
     * This must also run before any layout that uses scale.
     */
    protected void init(){
        float height = getResources().getDimension(R.dimen.scheduler_time_row_height);
        float density = getResources().getDisplayMetrics().density;
        // The density cancels out, so scale is the row height in pixels divided by 60: a 120 px
        // hour row gives 2 px per minute.
        float dpHeight = height / (60 * density);
        scale = dpHeight * getResources().getDisplayMetrics().density;
        currentTime = getCurrentTime();

        firstTalk = getFirstTalk();
    }

    public void setUpdateCurrentTimeHandler(UpdateCurrentTimeHandler updateCurrentTimeHandler) {
        this.updateCurrentTimeHandler = updateCurrentTimeHandler;
    }

    public int getCurrentTimePaddingTop() {
        return currentTimePaddingTop;
    }

    public boolean isTodayDay() {
        return SchedulerUtil.isCurrentDayEqualSelected(getSelectedDay());
    }

    protected void loadTimeBarLayouts() {
        LogUtil.logTimeStart(TAG, "loadTimeBarLayouts");

        // Hours are read in UTC from the first talk's start and the last talk's end, and both ends
        // are included. A first talk at 09:30 and a last talk from 17:00 lasting 60 minutes give
        // hours 9 to 18, which is ten rows.
        Date firstTalkDate = getFirstTalk().getStartDate();
        Talk lastTalk = getLastTalk();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(firstTalkDate);
        int startHour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTime(lastTalk.getStartDate());
        calendar.add(Calendar.MINUTE, lastTalk.getDuration());
        int finishHour = calendar.get(Calendar.HOUR_OF_DAY);

        // An end hour of 0 means the last talk ends at or past midnight. Using 23 keeps the loop
        // running to the end of the day instead of running zero times.
        if (finishHour == 0){
            finishHour = 23;
        }

        for (int i = startHour; i <= finishHour; i++) {
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.set(Calendar.HOUR_OF_DAY, i);
            timeCalendar.set(Calendar.MINUTE, 0);
            timeCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            String time = FormatterUtil.formatTime(getContext(), timeCalendar.getTime());
            getTimeBarLayout().addView(createTimeLineViews(time));
            // The row index counts from the first hour, so the first background row has no top
            // offset.
            getTalksLayout().addView(createStageBackgroundViews(i - startHour));
        }

        LogUtil.logTimeStop(TAG, "loadTimeBarLayouts");
    }

    /**
     * Inflates a talk card for the talks layout without attaching it; the caller sizes, positions
     * and adds it. Talks lasting at least two text lines' worth of minutes get the full layout,
     * and shorter ones get the small layout.
     */
    protected View buildBaseSchedulerView(Talk talk) {
        int oneLineHeightInMinutes = getResources().getInteger(R.integer.scheduler_talk_one_text_line_height_in_minutes);
        int twoLineHeightInMinutes = oneLineHeightInMinutes * 2;

        View schedulerTalk;

        if (talk.getDuration() >= twoLineHeightInMinutes) {
            schedulerTalk = layoutInflater.inflate(R.layout.scheduler_view_schedule_talk, getTalksLayout(), false);
        } else {
            schedulerTalk = layoutInflater.inflate(R.layout.scheduler_view_schedule_talk_small, getTalksLayout(), false);
        }

        TextView talkTimeView = schedulerTalk.findViewById(R.id.talkTime);
        TextView speakerView = schedulerTalk.findViewById(R.id.speaker);
        TextView talkTitleView = schedulerTalk.findViewById(R.id.talkTitle);
        View talkBG = schedulerTalk.findViewById(R.id.talkBG);

        // The talk id as tag lets a card be found again with findViewWithTag.
        schedulerTalk.setTag(talk.getId());

        talkTimeView.setText(FormatterUtil.formatTimeRange(getContext(), talk.getStartDate(), talk.getDuration()));
        speakerView.setText(SchedulerUtil.getTalkSpeakerName(talk, this));
        talkTitleView.setText(talk.getTitle());

        boolean isTwoLine = talk.getDuration() >= twoLineHeightInMinutes;
        // Title lines grow with duration, one fewer than the number of one-line slots. With 15
        // minutes per line, a 60-minute talk gets 4 - 1 = 3 lines, while a 20-minute talk (under
        // 30) gets one.
        talkTitleView.setLines(isTwoLine ? (talk.getDuration() / oneLineHeightInMinutes) - 1 : 1);

        TalkType talkType = talk.getTalkType();
        if (talkType != null) {
            talkBG.setBackground(talkType.getGradientDrawable());
        }

        return schedulerTalk;
    }

    /**
     * Shows the current-time marker only when the selected day is today, and stores that day as
     * this view's tag.
     */
    protected void createCurrentTimeView() {
        if (SchedulerUtil.isCurrentDayEqualSelected(getSelectedDay())) {
            setTag(getSelectedDay());
            updateCurrentTimeViews();
        }
    }

    /**
     * Re-reads the time, then either shows the label and red line at the present minute and
     * schedules the next refresh, or hides both when now lies outside the day's talks. No further
     * refresh is scheduled from the out-of-range branch.
     */
    public void updateCurrentTimeViews() {
        LogUtil.logDebug(TAG, "updateCurrentTimeViews()");
        currentTimeContainer = findViewById(R.id.currentTimeContainer);
        // The range check below reads the time of this update, not the previous one.
        currentTime = getCurrentTime();

        if (hasTalkInCurrentTime()) {
            currentTimeTextView = findViewById(R.id.currentTime);
            currentTimeContainer.setVisibility(VISIBLE);

            String time = FormatterUtil.formatTimeWithTimeLocalTimeZone(getContext(), currentTime.getTime());

            currentTimeTextView.setText(time);
            currentTimePaddingTop = calculateCurrentTimePaddingTop();

            setCurrentTimeContainerLayoutParams();

            // The old line is removed and a new one inflated on each refresh, so at most one red
            // line stays in the talks layout.
            getTalksLayout().removeView(redLineView);
            createRedLineView(getCurrentTimePaddingTop());

            getTalksLayout().addView(redLineView);
            startTaskForUpdatingCurrentTime();
            LogUtil.logDebug(TAG, "current time updated to: " + currentTime.getTime());
        } else {
            currentTimeContainer.setVisibility(GONE);
            getTalksLayout().removeView(redLineView);
            LogUtil.logDebug(TAG, "current time views was removed");
        }
    }

    private void setCurrentTimeContainerLayoutParams() {
        RelativeLayout.LayoutParams currentTimeContainerLayoutParams = (RelativeLayout.LayoutParams) currentTimeContainer.getLayoutParams();
        float currentTimeContainerHeight = getResources().getDimension(R.dimen.scheduler_current_time_container_height);
        // The top margin is the line offset minus half the container height, which centres the
        // label on the line: an offset of 270 with a 40 px container gives 250.
        currentTimeContainerLayoutParams.setMargins(0, currentTimePaddingTop - (int) (currentTimeContainerHeight / 2), 0, 0);
    }

    /**
     * Counts minutes from the top of the first talk's hour and multiplies by scale, which matches
     * the hour rows that start at that full hour. A first talk at 09:30 and now at 11:15 give 135
     * minutes, or 270 px at 2 px per minute.
     */
    public int calculateCurrentTimePaddingTop() {
        Calendar calendar = getCalendarUTCInstance();
        calendar.setTime(getFirstTalk().getStartDate());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long diffInMinutes = (currentTime.getTimeInMillis() - calendar.getTimeInMillis()) / DateUtils.MINUTE_IN_MILLIS;
        return (int) (diffInMinutes * scale);
    }

    private void createRedLineView(int paddingTop) {
        redLineView = layoutInflater.inflate(R.layout.current_time_line, getTalksLayout(), false);
        updateRedLineViewPosition(paddingTop);
    }

    private void updateRedLineViewPosition(int paddingTop) {
        if (redLineView != null) {
            RelativeLayout.LayoutParams currentTimeLineLayoutParams = (RelativeLayout.LayoutParams) redLineView.getLayoutParams();
            currentTimeLineLayoutParams.width = getTalkLayoutWidth();
            currentTimeLineLayoutParams.setMargins(0, paddingTop, 0, 0);
            redLineView.setLayoutParams(currentTimeLineLayoutParams);
        }
    }

    /**
     * Adds the default zone's current offset to now, so the instant, when read in UTC as the talk
     * dates are here, shows local wall-clock time. At UTC+2, a local 10:00 becomes an instant
     * whose UTC time is 10:00.
     */
    private Calendar getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        int offset = calendar.getTimeZone().getOffset(new Date().getTime());
        calendar.add(Calendar.MILLISECOND, offset);
        return calendar;
    }

    private void startTaskForUpdatingCurrentTime() {
        if (updateCurrentTimeHandler != null) {
            LogUtil.logDebug(TAG, "startTaskForUpdatingCurrentTime()");
            updateCurrentTimeHandler.startTaskForUpdatingCurrentTime(getSelectedDay(), this, calculateCurrentTimeUpdateDelay());
        }
    }

    /**
     * Milliseconds until the next full minute, so each refresh lands near a minute boundary:
     * second 45 gives 15000, and second 0 gives a full 60000.
     */
    private int calculateCurrentTimeUpdateDelay() {
        return (60 - getCurrentTime().get(Calendar.SECOND)) * 1000;
    }

    /**
     * Both ends are inclusive, so the marker still shows at the exact start of the first talk and
     * the exact end of the last one. Needs currentTime set by init or an update.
     */
    public boolean hasTalkInCurrentTime(){
        long currentTimeInMillis = currentTime.getTimeInMillis();

        Calendar calendar = getCalendarUTCInstance();
        calendar.setTime(getFirstTalk().getStartDate());
        long firstTalkStartTime = calendar.getTimeInMillis();

        Talk lastTalk = getLastTalk();
        calendar.setTime(lastTalk.getStartDate());
        calendar.add(Calendar.MINUTE, lastTalk.getDuration());
        long lastTalkEndTime = calendar.getTimeInMillis();

        return currentTimeInMillis >= firstTalkStartTime && currentTimeInMillis <= lastTalkEndTime;
    }

    protected Calendar getCalendarUTCInstance() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return calendar;
    }

    /////////////////////////////////////////////////////////////
    //
    //     Private Creation Functions
    //
    /////////////////////////////////////////////////////////////

    private TextView createTimeLineViews(String time) {
        // Inflated against the talks layout only to get its layout parameters; the caller adds it
        // to the time bar.
        TextView timeView = (TextView) layoutInflater.inflate(R.layout.scheduler_view_time, getTalksLayout(), false);
        timeView.setText(time);
        return timeView;
    }

    /**
     * A background row that spans all stage columns and sits hourNumber rows down: with 120 px
     * rows, hourNumber 3 gives a top margin of 360.
     */
    private View createStageBackgroundViews(float hourNumber) {
        View backgroundView = layoutInflater.inflate(R.layout.scheduler_view_main_bg, getTalksLayout(), false);
        LayoutParams layoutParams = (LayoutParams)backgroundView.getLayoutParams();
        layoutParams.width = getTalkLayoutWidth();
        layoutParams.setMargins(0, (int) (getResources().getDimension(R.dimen.scheduler_time_row_height) * hourNumber) , 0, 0);
        backgroundView.setLayoutParams(layoutParams);

        return backgroundView;
    }

    /////////////////////////////////////////////////////////////
    //
    //     Template Methods
    //
    /////////////////////////////////////////////////////////////

    protected abstract ViewGroup getTimeBarLayout();

    protected abstract ViewGroup getTalksLayout();

    /**
     * The first and last talks are dereferenced without null checks, so both must exist whenever
     * the hour rows or the current-time marker are built.
     */
    protected abstract Talk getFirstTalk();

    protected abstract Talk getLastTalk();

    protected abstract List<Talk> getCurrentTalks();

    protected abstract Date getSelectedDay();

    /**
     * Total width of all talk columns, used for the background rows and the red line.
     */
    protected abstract int getTalkLayoutWidth();
}
