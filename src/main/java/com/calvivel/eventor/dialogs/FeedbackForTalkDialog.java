/*
 * Shows a rating dialog for one talk, passed in the arguments together with a starting rating, and
 * on Submit saves the rating and a comment through FeedbackManager.createTalkFeedback under the
 * talk's event id and id. Whenever the dialog is dismissed, it asks the talk details fragment, if
 * one is present, to refresh its rating bar.
 */
package com.calvivel.eventor.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.fragments.TalkDetailsFragment;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;

public class FeedbackForTalkDialog extends DialogFragment {

    public static final String TAG = FeedbackForTalkDialog.class.getSimpleName();

    /**
     * Keys for the arguments bundle: a serializable Talk and a float starting rating; a missing
     * rate reads as 0.
     */
    public static final String EXTRA_KEY_TALK = "FeedbackForTalkDialog.talk";
    public static final String EXTRA_KEY_RATE = "FeedbackForTalkDialog.rate";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FeedbackManager feedbackManager = FeedbackManager.getInstance(getActivity().getApplicationContext());
        final Talk talk = (Talk) getArguments().getSerializable(EXTRA_KEY_TALK);
        float predefinedRate = getArguments().getFloat(EXTRA_KEY_RATE);

        View view = View.inflate(getActivity(), R.layout.feedback_for_talk_view, null);
        final RatingBar feedbackRatingBar = (RatingBar) view.findViewById(R.id.feedbackRatingBar);
        final EditText feedbackEditText = (EditText) view.findViewById(R.id.feedbackEditText);
        // The starting rating is set before the change listener is attached, so a value of 0 is
        // shown as given instead of being raised to 1.
        feedbackRatingBar.setRating(predefinedRate);

        feedbackRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any rating below 1, including clearing the bar, is pushed back to 1, so once the
                // user touches the bar the submitted rate is at least 1.
                if (rating < 1) {
                    ratingBar.setRating(1);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.text_rate_talk);
        builder.setPositiveButton(R.string.button_title_submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With a null talk, Submit just closes the dialog and saves nothing.
                if (talk != null) {
                    // The float rating is truncated, so 4.5 is stored as 4.
                    int rate = (int) feedbackRatingBar.getRating();
                    String description = feedbackEditText.getText().toString();
                    // Non-blank text is trimmed; blank or whitespace-only input saves a fixed
                    // placeholder instead.
                    if (description.trim().length() > 0) {
                        description = description.trim();
                    } else {
                        description = "Empty description";
                    }

                    feedbackManager.createTalkFeedback(talk.getEventId(), talk.getId(), rate, description);
                    LogUtil.logInfo(TAG, "Talk id: " + talk.getId() + " Submit text: " + description + " and rating = " + rate);
                }
            }
        });

        return builder.create();
    }

    private void updateRatingBar(){
        if(getActivity() != null) {
            // The host activity must be a BaseActivity; the details fragment is found by its TAG
            // in the support fragment manager.
            Fragment fragment = ((BaseActivity) getActivity()).getSupportFragmentManager().findFragmentByTag(TalkDetailsFragment.TAG);
            if (fragment != null) {
                ((TalkDetailsFragment) fragment).updateRatingBarState();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs for Submit, cancel and outside taps alike, so the details screen refreshes its
        // rating bar even when nothing was saved.
        super.onDismiss(dialog);
        updateRatingBar();
    }
}
