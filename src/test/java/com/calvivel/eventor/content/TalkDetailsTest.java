/*
 * Tests the talk details as a user reaches them. openTalk saves a talk with a stage, a speaker and
 * an HTML description, opens the talks list (one day header and the talk, two rows) and taps the
 * talk. The tests then check the shown fields, the speaker link, the agenda document the switch
 * writes, and the rating flow, which saves a FeedBack document and locks the rating bar.
 */
package com.calvivel.eventor.content;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.fragments.TalksListFragment;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The talk details, opened from the talks list, with the agenda switch and the rating.
 */
public class TalkDetailsTest extends ContentTestBase {

    private UniversalActivity openTalk() throws Exception {
        event("Talk", "Speaker");
        stage("content-s1", "Main hall", 1);
        put("content-t1", "type", "Talk", "eventId", EVENT, "title", "Keynote", "start", at(0, 9, 0), "duration", 60,
                "stageId", "content-s1", "talkTypeId", "none", "speakerIds", Arrays.asList("content-p1"),
                "description", "<b>Deep</b> dive");
        speaker("content-p1", "Bob", "content-t1");
        ListView list = openList(TalksListFragment.class, R.id.base_list_view, 2);
        // Row 0 is the day header, so the talk is row 1.
        tapAndRead(list, 1, R.id.titleTextView);
        return (UniversalActivity) list.getContext();
    }

    @Test
    public void showsTheTalkAndOpensItsSpeaker() throws Exception {
        UniversalActivity activity = openTalk();
        View details = activity.findViewById(R.id.detail_container);
        assertEquals("Keynote", text(details, R.id.titleTextView));
        assertEquals("Main hall", text(details, R.id.stageTitleTextView));
        String time = text(details, R.id.datesTextView);
        // The text holds both the start, 9:00, and the end 60 minutes later, 10:00. The message
        // shows the actual text if the check fails.
        assertTrue(time, time.contains("9:00") && time.contains("10:00"));
        assertEquals("Deep dive", text(details, R.id.descriptionTextView));

        LinearLayout speakers = details.findViewById(R.id.speakersContainer);
        // Child 1 of the speakers container is Bob's row, as firstText checks.
        View bob = speakers.getChildAt(1);
        assertEquals("Bob", firstText(bob));
        bob.performClick();
        waitFor(() -> activity.findViewById(R.id.nameTextView) != null);
        // The speaker's name is read from the same details container, so the speaker details have
        // replaced the talk there.
        assertEquals("Bob", text(details, R.id.nameTextView));
    }

    @Test
    public void agendaSwitchAddsAndRemovesTheTalk() throws Exception {
        UniversalActivity activity = openTalk();
        SwitchCompat agendaSwitch = activity.findViewById(R.id.addToAgendaSwitchCompat);
        assertFalse(agendaSwitch.isChecked());
        // The same id form that SchedulerTest's agenda document uses.
        String agendaId = "agenda:" + ProfileManager.getInstance(activity).getProfileId() + ":content-t1";

        agendaSwitch.performClick();
        // The first click saves the agenda document with scheduled true.
        assertEquals(true, db().getExistingDocument(agendaId).getProperty("scheduled"));
        agendaSwitch.performClick();
        // The second click keeps the document and sets scheduled to false, so getExistingDocument
        // still finds it.
        assertEquals(false, db().getExistingDocument(agendaId).getProperty("scheduled"));
    }

    @Test
    public void ratingSavesFeedbackAndLocksTheBar() throws Exception {
        UniversalActivity activity = openTalk();
        RatingBar bar = activity.findViewById(R.id.talkRatingBar);
        assertFalse(bar.isIndicator());
        bar.setRating(4);
        // setRating does not report a user change, so the listener is called by hand with fromUser
        // true, as a touch would report it.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        shadowOf(getMainLooper()).idle();

        // The newest dialog is the feedback dialog that the rating opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedbackEditText)).setText("  Great talk ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Map<String, Object> feedback = null;
        // Scans every document for one of type FeedBack; if there are several, the last one found
        // is used.
        QueryEnumerator rows = db().createAllDocumentsQuery().run();
        while (rows.hasNext()) {
            Document document = rows.next().getDocument();
            if ("FeedBack".equals(document.getProperty("type"))) {
                feedback = document.getProperties();
            }
        }
        assertEquals("content-t1", feedback.get("talkId"));
        // The rating is stored as the integer 4.
        assertEquals(4, feedback.get("rate"));
        assertEquals("Great talk", feedback.get("text"));
        assertEquals(4f, bar.getRating(), 0);
        // Once feedback is saved, the bar turns into an indicator and accepts no more changes.
        assertTrue(bar.isIndicator());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
