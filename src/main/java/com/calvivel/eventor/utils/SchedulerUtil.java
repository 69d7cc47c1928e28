/*
 * Static helpers for the schedule screens: the speaker label of a talk, a talk's start as minutes
 * from a reference time for vertical placement, a check of today against a selected day, and bold
 * toggling on a talk view. Selection works by view tag. setTalkChecked first un-bolds the view
 * tagged with the previous id, then bolds the view tagged with the new id, the second step only in
 * two-pane mode.
 */
package com.calvivel.eventor.utils;

import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Talk;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SchedulerUtil {

    private static final String TAG = SchedulerUtil.class.getSimpleName();


    /**
     * More than one speaker id gives a shared resource message, and exactly one is looked up as a
     * database document with that id. A null id list, an empty list, a missing document or a null
     * name all give an empty string.
     */
    public static String getTalkSpeakerName(Talk talk, View view) {
        if (talk.getSpeakersIds() != null) {
            int speakersNumber = talk.getSpeakersIds().size();

            if (speakersNumber > 1) {
                return view.getResources().getString(R.string.text_message_multiple_speakers);
            } else if (speakersNumber == 1) {
                Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(talk.getSpeakersIds().get(0).toString());

                if (doc != null) {
                    Speaker speaker = new Speaker(doc);

                    String name = speaker.getName();
                    if (name != null) {
                        return name;
                    }
                }
            }
        }
        return "";
    }

    public static int calculatePositionTop(Talk talk, Calendar firstTalkDate) {
        return calculateMinutesFromStart(talk, firstTalkDate);
    }

    /**
     * Integer division truncates to whole minutes: a reference of 09:00 and a start of 10:15:40
     * gives 75. Starts before the reference give negative values.
     */
    private static int calculateMinutesFromStart(Talk talk, Calendar firstTalkDate) {
        return (int) ((talk.getStartDate().getTime() - firstTalkDate.getTime().getTime()) / DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Both values are DAY_OF_YEAR read from the same UTC calendar, first for the current time and
     * then for the selected date.
     */
    public static boolean isCurrentDayEqualSelected(Date selectedDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        long currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTime(selectedDate);
        long selectedDay = calendar.get(Calendar.DAY_OF_YEAR);

        return currentDay == selectedDay;
    }

    public static void selectTalk(ViewGroup talkView, boolean isSelected) {
        if (talkView != null) {

            for (int i = 0; i < talkView.getChildCount(); ++i) {
                View view = talkView.getChildAt(i);

                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // Italic text keeps its italic style and only gains or loses bold; other text
                    // switches between bold and normal. Only direct TextView children change.
                    if (textView.getTypeface() != null && textView.getTypeface().isItalic()) {
                        textView.setTypeface(null, isSelected ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
                    } else {
                        textView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
                    }
                }
            }
        }
    }

    public static void setTalkChecked(String tagId, View parent, String lastSelectedTalkId, boolean isTwoPane) {
        cleanTalkSelection(parent, lastSelectedTalkId);
        setTalkSelection(tagId, parent, isTwoPane);
    }

    public static void cleanTalkSelection(View parent, String lastSelectedTalkId) {
        if (parent != null && lastSelectedTalkId != null) {
            selectTalk((ViewGroup) parent.findViewWithTag(lastSelectedTalkId), false);
        }
    }

    public static void setTalkSelection(String tagId, View parent, boolean isTwoPane) {
        if (parent != null && isTwoPane) {
            selectTalk((ViewGroup) parent.findViewWithTag(tagId), true);
        }
    }

}
