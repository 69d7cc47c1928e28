/*
 * Shows a feedback prompt for the currently subscribed event that moves through three steps held
 * in feedbackButtonState: LATER until the user rates, SUBMIT with a text box for ratings of 3 or
 * less, and GO_TO_PLAY_STORE with a store hint for higher ratings. The negative button's label and
 * action follow that state, and each action sends the rating, the typed text and one flag to
 * FeedbackManager.updateOrCreateFeedback for the current event id. Cancelling or choosing Later
 * records the later flag and restarts the manager's later timer, while creating the dialog cancels
 * its later handler. The step, the visible panel's id and the rating are saved across recreation.
 */
package com.calvivel.eventor.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.List;

public class FeedbackForSingleEventAppDialog extends DialogFragment {

    public static final String TAG = FeedbackForSingleEventAppDialog.class.getSimpleName();

    public static final String SAVED_STATE_FEEDBACK_BUTTON = "FeedbackForSingleEventAppDialog.SAVED_STATE_FEEDBACK_BUTTON";
    public static final String SAVED_STATE_CURRENT_VIEW_ID = "FeedbackForSingleEventAppDialog.SAVED_STATE_CURRENT_VIEW_ID";
    public static final String SAVED_STATE_FEEDBACK_VALUE = "FeedbackForSingleEventAppDialog.SAVED_STATE_FEEDBACK_VALUE";

    private View currentVisibleView;
    private EditText feedbackEditText;
    private TextView feedbackPlayStoreTextView;
    /**
     * The last rating the user set; it stays 0 until the bar is touched and is cast to int when
     * stored, so a rating of 4.5 is saved as 4.
     */
    private float feedbackValue = 0.0f;
    private FeedbackButtonState feedbackButtonState;
    private FeedbackManager feedbackManager;

    /**
     * Each step carries the string resource for the negative button, so changing the step also
     * means resetting the button text, as onRatingChanged does.
     */
    enum FeedbackButtonState {
        LATER(R.string.button_title_later),
        SUBMIT(R.string.button_title_submit),
        GO_TO_PLAY_STORE(R.string.button_title_go_to_play_store);

        int titleResourceId;

        FeedbackButtonState(int titleResourceId) {
            this.titleResourceId = titleResourceId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any pending later handler is cancelled as soon as the dialog is created;
        // openFeedbackLater starts the timer again if the user defers once more.
        feedbackManager = FeedbackManager.getInstance(getActivity().getApplicationContext());
        feedbackManager.cancelLaterHandler();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.feedback_for_single_event_view, null);
        RatingBar feedbackRatingBar = (RatingBar) view.findViewById(R.id.feedbackRatingBar);
        TextView feedbackTextView = (TextView) view.findViewById(R.id.feedbackTextView);
        feedbackEditText = (EditText) view.findViewById(R.id.feedbackEditText);
        feedbackPlayStoreTextView = (TextView) view.findViewById(R.id.feedbackPlayStoreTextView);

        // A fresh dialog starts on the plain text panel with the Later button.
        if (savedInstanceState == null) {
            currentVisibleView = feedbackTextView;
            feedbackButtonState = FeedbackButtonState.LATER;
        } else {
            // Restores the button state, visible view and rating saved in onSaveInstanceState, so
            // a rotation keeps the step the user reached.
            feedbackButtonState = (FeedbackButtonState)savedInstanceState.getSerializable(SAVED_STATE_FEEDBACK_BUTTON);
            feedbackValue = savedInstanceState.getFloat(SAVED_STATE_FEEDBACK_VALUE);
            int currentViewId = savedInstanceState.getInt(SAVED_STATE_CURRENT_VIEW_ID);
            // The saved id is looked up in the newly inflated layout, so it must be the id of one
            // of this layout's views.
            currentVisibleView = view.findViewById(currentViewId);
        }

        // Only the tracked panel is made visible here; animateReplaceViews later switches panels
        // by toggling GONE.
        currentVisibleView.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.dialog_title_se_provide_feedback);
        // The listener reads feedbackButtonState at click time, not build time, so it follows the
        // step changes made by the rating listener; only the first label is fixed here.
        builder.setNegativeButton(feedbackButtonState.titleResourceId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (feedbackButtonState) {
                    case LATER:
                        openFeedbackLater();
                        LogUtil.logInfo(TAG, "Open dilog later");
                        break;
                    case SUBMIT:
                        updateFeedback(false, true, false);
                        LogUtil.logInfo(TAG, "Submit text: " + feedbackEditText.getText() + " and rating = " + feedbackValue);
                        break;
                    case GO_TO_PLAY_STORE:
                        // Marks the go-to-store flag before leaving the app for the store page.
                        updateFeedback(false, false, true);
                        openGooglePlay(getActivity().getApplication());
                        LogUtil.logInfo(TAG, "Go to google play store rating = " + feedbackValue);
                        break;
                }
            }
        });

        feedbackRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Rating changes not made by the user are ignored, so they never change the step
                // or the stored value.
                if (fromUser) {
                    feedbackValue = rating;
                    // Example: 3 stars selects SUBMIT and shows the text box, while 3.5 or 4 stars
                    // selects GO_TO_PLAY_STORE and shows the store hint.
                    if (rating <= 3) {
                        feedbackButtonState = FeedbackButtonState.SUBMIT;
                        animateReplaceViews(feedbackEditText, currentVisibleView);
                    } else {
                        feedbackButtonState = FeedbackButtonState.GO_TO_PLAY_STORE;
                        animateReplaceViews(feedbackPlayStoreTextView, currentVisibleView);

                        // currentVisibleView now points to the store panel, and its window token
                        // is used to close any soft keyboard left open by the text box.
                        View view = currentVisibleView;
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setText(feedbackButtonState.titleResourceId);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_STATE_FEEDBACK_BUTTON, feedbackButtonState);
        // Only the panel's id is saved; onCreateDialog maps it back to a view in the new layout.
        outState.putInt(SAVED_STATE_CURRENT_VIEW_ID, currentVisibleView.getId());
        outState.putFloat(SAVED_STATE_FEEDBACK_VALUE, feedbackValue);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling the dialog is handled exactly like pressing Later.
        openFeedbackLater();
        LogUtil.logInfo(TAG, "Canceled. Show dialog later.");
    }

    private void openFeedbackLater() {
        updateFeedback(true, false, false);
        // The later record is written first, then the manager's timer is restarted.
        feedbackManager.initFeedbackLaterTimer();
    }

    private void updateFeedback(boolean later, boolean submit, boolean goToStore) {
        // Every action clears the stored later time to 0 before writing the feedback record.
        PreferencesUtil.setFeedbackLaterTime(getActivity().getApplicationContext(), 0);
        String eventId = PreferencesUtil.getCurrentSubscribedEventID(getActivity().getApplicationContext());
        // The text is sent with every action, including Later and store, trimmed, or as an empty
        // string when getText returns null.
        String feedbackText = (feedbackEditText.getText() != null ? feedbackEditText.getText().toString().trim() : "");
        // Each caller in this class sets exactly one of the three flags; the float rating is
        // truncated to int.
        feedbackManager.updateOrCreateFeedback(eventId, later, submit, goToStore, (int) feedbackValue, feedbackText);
    }

    private void animateReplaceViews(final View showView, final View hideView) {
        // Does nothing when the target panel is already showing, so repeated ratings in the same
        // range neither replay the fade nor move currentVisibleView.
        if (showView.getVisibility() == View.GONE) {
            currentVisibleView = showView;

            // The new panel starts almost transparent and fades to full opacity over 500 ms, while
            // the old panel is hidden at once.
            showView.setAlpha(0.1f);

            showView.setVisibility(View.VISIBLE);

            long mShortAnimationDuration = 500;

            showView.animate()
                    .alpha(1f)
                    .setDuration(mShortAnimationDuration)
                    .setListener(null);


            hideView.setVisibility(View.GONE);
            // Focus moves to the new panel, such as the text box after a low rating.
            showView.requestFocus();
        }
    }


    /**
     * Static so it can be called with any Context; the market URI uses a fixed package name, while
     * the web fallback uses context.getPackageName().
     */
    public static void openGooglePlay(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + "com.calvivel.eventor"));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        // Only the Google Play Store package is accepted, and its activity is set as the intent's
        // component so the link opens there directly.
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK is needed because callers may pass a non-activity context, such as the
                // Application passed from the dialog.
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;
            }
        }

        // With no store app found, the store page is opened as an https link by whatever app
        // handles it.
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + context.getPackageName()));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }
}
