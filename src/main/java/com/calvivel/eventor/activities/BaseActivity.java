/*
 * Gives the app's activities shared behaviour: a synchronisation indicator, profile and feedback
 * callbacks, share intents, and warning dialogs for deleted items and lost connectivity. Listeners
 * follow the lifecycle. The profile listener is registered in onCreate and removed in onDestroy;
 * the sync listener, and the feedback listener in single-event mode, are added in onStart and
 * removed in onStop, the sync listener only while no later screen has replaced it. Sync callbacks
 * are posted to the UI thread, and a sync stop is acted on only after a short delay, after which
 * the indicator is updated and the syncStopped hook runs. Dialog state for deleted events and
 * items is kept in the saved instance state, so those dialogs reappear when the activity is
 * recreated.
 */
package com.calvivel.eventor.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.EventorApplication;
import com.calvivel.eventor.R;
import com.calvivel.eventor.dialogs.FeedbackForSingleEventAppDialog;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.managers.data.FeedbackSingeEventListener;
import com.calvivel.eventor.managers.data.ProfileChangesListener;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.HttpUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.Calendar;
import java.util.Date;

public class BaseActivity extends AppCompatActivity implements DatabaseHelper.DatabaseSyncListener, ProfileChangesListener, FeedbackSingeEventListener {
    /**
     * Bundle keys used to restore the deleted-event and deleted-item dialogs after recreation.
     */
    private static final String EXTRA_KEY_DELETED_EVENT_ID = "BaseActivity.deleted_event_id";
    private static String EXTRA_KEY_IS_DIALOG_OPEN = "UniversalActivity.is_dialog_open";
    /**
     * Delay in milliseconds between a sync-stopped notification and updating the indicator.
     */
    private static int SYNC_WAIT_TIME_MLS = 500;

    /**
     * Static, so the measured panel height is shared by every activity instance; 0 means it has
     * not been measured yet.
     */
    private static int syncPanelHeight = 0;

    protected String TAG = getClass().getSimpleName();

    /**
     * Sync panel inside the layout; when the layout has no such view this stays null and the
     * toolbar menu item is used instead.
     */
    private ViewGroup synchronisationIndicatorContent;
    private MenuItem synchronisationProgressMenuItem;

    private AlertDialog synchronisationWithServerDialog;

    /**
     * Read from preferences once in onCreate, so a later change to the subscribed event is not
     * seen by this instance.
     */
    private String eventId;
    /**
     * Holds the event id while the event-deleted dialog is pending; it is written to the saved
     * state.
     */
    private String savedDeletedEventId = null;

    private boolean isDialogOpen = false;
    protected boolean isSaveInstanceState = false;
    /**
     * Last requested indicator state, which showSyncProgress() applies again after the stop delay.
     */
    private boolean syncIndicatorStatus = false;
    /**
     * Prevents more than one delayed-stop worker from running at the same time.
     */
    private Thread waitStopSyncThread;
    /**
     * Non-null while a reachability check is running, so checkInternetConnection starts at most
     * one.
     */
    private IsServerReachableAsyncTask isServerReachableAsyncTask;


    /**
     * Looks up the panel only while the field is still null, so a panel found once is kept.
     */
    public void initSyncProgressBar() {
        if (synchronisationIndicatorContent == null) {
            synchronisationIndicatorContent = (ViewGroup) findViewById(R.id.synchronisationIndicatorContent);
        }
    }
    /**
     * Chooses one of three indicators. In single-event mode during the first sync, a blocking
     * dialog is shown; it is created the first time and shown again later. In single-event mode,
     * an open dialog is cancelled. Otherwise the in-layout panel is toggled, or the menu item if
     * there is no panel. Example: show=false in single-event mode with the dialog showing cancels
     * the dialog and leaves the panel as it is.
     */
    public void showSyncProgress(boolean show) {
        syncIndicatorStatus = show;
        if (show && ApplicationHelper.isSingleEventApp() && ApplicationHelper.isFirstSynchronisation()) {
            if (synchronisationWithServerDialog == null) {
                openSyncDialog();
            } else {
                if (!synchronisationWithServerDialog.isShowing()) {
                    synchronisationWithServerDialog.show();
                }
            }
        } else {
            if (ApplicationHelper.isSingleEventApp() && synchronisationWithServerDialog != null && synchronisationWithServerDialog.isShowing()) {
                synchronisationWithServerDialog.cancel();
            } else {
                if (synchronisationIndicatorContent != null) {
                    synchronisationIndicatorContent.setVisibility(show ? View.VISIBLE : View.GONE);
                } else if (synchronisationProgressMenuItem != null) {
                    synchronisationProgressMenuItem.setVisible(show);
                }
            }
        }
    }

    /**
     * Applies the stored state again; the delayed stop uses this so that a sync restarted during
     * the delay keeps the indicator visible.
     */
    public void showSyncProgress() {
        showSyncProgress(syncIndicatorStatus);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, "onCreate");

        AnalyticsLogUtil.initFirebaseAnalytics(this);
        AnalyticsLogUtil.initGoogleAnalytics((EventorApplication) getApplication());


        ProfileManager.getInstance(getApplicationContext()).registerProfileListener(this);

        eventId = PreferencesUtil.getCurrentSubscribedEventID(getApplicationContext());

        // A non-null bundle means the activity is being recreated; isSaveInstanceState lets
        // subclasses tell this apart from a first launch. The alert dialogs are rebuilt here
        // because they do not survive recreation.
        if (savedInstanceState != null) {
            isSaveInstanceState = true;
            savedDeletedEventId = savedInstanceState.getString(EXTRA_KEY_DELETED_EVENT_ID);
            if (savedDeletedEventId != null) {
                showEventDeletedDialog(savedDeletedEventId);
            }

            if (savedInstanceState.getBoolean(EXTRA_KEY_IS_DIALOG_OPEN)) {
                showItemDeletedDialog();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logDebug(TAG, "onStart");
        // The panel is looked up here, after the subclass has set its layout during onCreate.
        initSyncProgressBar();
        ApplicationHelper.addSyncListener(this);
        if (ApplicationHelper.isSingleEventApp()) {
            FeedbackManager.getInstance(getApplicationContext()).addFeedbackListener(this);

        }

        // Only one branch runs. A sync already in progress shows the indicator. Otherwise, a first
        // sync in single-event mode checks connectivity. Otherwise, after a return from
        // background, the flag is cleared and the feedback prompt is evaluated once.
        if (ApplicationHelper.getDatabaseHelper().isSyncInProgress()) {
            showSyncProgress(true);
        } else if (ApplicationHelper.isSingleEventApp() && ApplicationHelper.isFirstSynchronisation()) {
                checkInternetConnection();
        } else if (EventorApplication.wasBackground) {
            EventorApplication.wasBackground = false;
            initFeedbackForSingleEvent();
        }
    }

    /**
     * A stored time of 0 means no deferred feedback. If the deferred time has passed and today is
     * the event's last day, the prompt opens once the current hour reaches the average talk hour.
     * If the time is still in the future, the manager's timer is set again instead. Example:
     * averageHour 15 and now 16:10 opens the dialog; at 14:59 nothing happens.
     */
    private void initFeedbackForSingleEvent() {
        if (ApplicationHelper.isSingleEventApp()) {
            long laterTime = PreferencesUtil.getFeedbackLaterTime(getApplicationContext());
            if (laterTime != 0) {
                EventManager eventManager = EventManager.getInstance(getApplicationContext());
                FeedbackManager feedbackManager = FeedbackManager.getInstance(getApplicationContext());

                Date laterDate = new Date(laterTime);

                Calendar nowDate = Calendar.getInstance();

                // A result of 0 or less means the stored time is now or already past.
                if (laterDate.compareTo(nowDate.getTime()) <= 0) {

                    if (eventManager.isCurrentDayTheLast(eventId)) {
                        int averageHour = eventManager.getAverageTalksHour(nowDate.getTime(), getEventId());

                        if (nowDate.get(Calendar.HOUR_OF_DAY) >= averageHour) {
                            openFeedbackForSingleEventDialog();
                        }
                    }
                } else {
                    feedbackManager.initFeedbackLaterTimer(laterTime);
                }
            }
        }
    }

    /**
     * Reached only while the feedback listener is registered, which is from onStart to onStop in
     * single-event mode.
     */
    @Override
    public void notifyUserAboutAppFeedback() {
        openFeedbackForSingleEventDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logDebug(TAG, "onStop");
        // Hides the indicator and clears the stored state while the activity is stopped; in
        // single-event mode this also cancels an open first-sync dialog.
        showSyncProgress(false);
        // The screen started next has already set itself as the sync listener; it is kept.
        if (ApplicationHelper.getDatabaseHelper().getDatabaseSyncListener() == this) {
            ApplicationHelper.removeSyncListener();
        }

        if (ApplicationHelper.isSingleEventApp()) {
            FeedbackManager.getInstance(getApplicationContext()).deleteFeedbackListener(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug(TAG, "onDestroy");
        ProfileManager.getInstance(getApplicationContext()).removeProfileListener(this);
    }

    /**
     * Saving both values lets onCreate show again whichever dialog was open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_DELETED_EVENT_ID, savedDeletedEventId);
        outState.putBoolean(EXTRA_KEY_IS_DIALOG_OPEN, isDialogOpen);
    }

    /**
     * The UI change is posted to the UI thread because this callback may arrive on another thread.
     */
    @Override
    public void onSyncInProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSyncProgress(true);
            }
        });
    }

    /**
     * Clears the stored state at once, then waits on a worker before touching the UI. If
     * onSyncInProgress sets the state back to true during the wait, showSyncProgress() keeps the
     * indicator shown. Further stops during the wait reuse the pending worker, and syncStopped
     * runs once it finishes.
     */
    @Override
    public void onSyncStopped() {
        syncIndicatorStatus = false;
        if (waitStopSyncThread == null || waitStopSyncThread.getState().equals(Thread.State.TERMINATED)) {
            waitStopSyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(SYNC_WAIT_TIME_MLS);
                    } catch (InterruptedException e) {
                        LogUtil.logError(TAG, "Failed to wait synch stopping time", e);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSyncProgress();
                            syncStopped();
                            // Clearing the reference lets the next stop start a new worker.
                            waitStopSyncThread = null;
                        }
                    });
                }

            });

            waitStopSyncThread.start();
        }
    }

    @Override
    public void onProfileUpdated(final Profile updatedProfile) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profileUpdated(updatedProfile);
            }
        });
    }

    /**
     * Hook for subclasses; empty by default.
     */
    public void profileUpdated(Profile updatedProfile) {

    }

    /**
     * Hook that runs on the UI thread after the delayed sync stop.
     */
    public void syncStopped() {

    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public int getDisplayWidth() {
        Display display= getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Same as the overload below, without an extra message.
     */
    public Intent getShareIntent() {
        return getShareIntent(null);
    }

    /**
     * Builds the text as name, then link, then the message if one is given, each on its own line.
     * When the event is missing or deleted, it shows the event-deleted dialog and returns null, so
     * callers must handle null.
     */
    public Intent getShareIntent(@Nullable String shareMessage) {
        String shareText;
        String link = "http://www.conference-app.example/ui/conference/" + getEventId();
        Intent shareIntent = null;

        if (getEvent() != null) {
            if (shareMessage != null) {
                shareText = getEvent().getName() + "\n" + link + "\n" + shareMessage;
            } else {
                shareText = getEvent().getName() + "\n" + link;
            }

            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
        } else {
            showEventDeletedDialog(eventId);
        }

        return shareIntent;
    }

    /**
     * Search and share are hidden by default, and my-events is hidden in single-event mode. The
     * sync item gets a progress view only when the layout has no panel, and is shown at once if a
     * sync is running. Otherwise it is hidden, so the two indicators are never visible together.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);

        if (ApplicationHelper.isSingleEventApp()) {
            MenuItem menuItem = menu.findItem(R.id.action_my_events);
            menuItem.setVisible(false);
        }

        synchronisationProgressMenuItem = menu.findItem(R.id.sync_icon);
        if (synchronisationIndicatorContent == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progress = inflater.inflate(R.layout.synchronisation_progress_bar_view, null);
            synchronisationProgressMenuItem.setActionView(progress);
            if (ApplicationHelper.getDatabaseHelper().isSyncInProgress()) {
                synchronisationProgressMenuItem.setVisible(true);
            }
        } else {
            synchronisationProgressMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.action_my_events) {
            Intent intent = new Intent(this, MainActivity.class);
            // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking another
            // instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Reads the local database on every call; returns null when there is no id, or the document is
     * missing or deleted.
     */
    public Event getEvent() {
        Event event = null;

        if (eventId != null) {
            Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(eventId);

            if (document != null && !document.isDeleted()) {
                event = new Event(document);
            }
        }

        return event;
    }

    public boolean isSynchronisationProgressVisible() {
        return synchronisationIndicatorContent != null && synchronisationIndicatorContent.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns 0 when the panel is missing or hidden. The first positive measured height is cached
     * in the static field. A height of 0, as before layout, is not cached, so later calls measure
     * again.
     */
    public int getHeightOfSynchronisationProgress() {
        int height = 0;
        if (isSynchronisationProgressVisible()) {
            if (syncPanelHeight > 0) {
                height = syncPanelHeight;
            } else {
                height = synchronisationIndicatorContent.getHeight();
                if (height > 0) {
                    syncPanelHeight = height;
                }
            }
        }

        return height;
    }

    /**
     * The id is recorded before showing, so the dialog survives recreation. Because the dialog is
     * not cancelable, only the OK button closes it. In AllEventsActivity OK dismisses the dialog
     * and clears the id; elsewhere it unsubscribes from the event, clears the id and goes to the
     * main list.
     */
    public void showEventDeletedDialog(final String deletedEventId) {
        savedDeletedEventId = deletedEventId;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.dialog_message_item_was_deleted)
                .setCancelable(false)
                .setNegativeButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        if (BaseActivity.this instanceof AllEventsActivity) {
                            dialog.dismiss();
                            savedDeletedEventId = null;
                        } else {
                            EventManager.getInstance(BaseActivity.this).unsubscribeEvent(savedDeletedEventId);
                            savedDeletedEventId = null;
                            goToMainActivity();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * NEW_TASK with CLEAR_TASK, plus the launcher category and MAIN action, restarts the task with
     * SchedulerActivity as its only activity.
     */
    protected void openSingleEventActivity() {
        Intent intent = new Intent(this, SchedulerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Not cancelable, so the user cannot dismiss it during the first sync; showSyncProgress(false)
     * cancels it.
     */
    protected void openSyncDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.synchronisation_progress_dialog_view, null);

        builder.setTitle(getString(R.string.synchronisation_title))
                .setView(view)
                .setCancelable(false);
        synchronisationWithServerDialog = builder.create();
        synchronisationWithServerDialog.show();

    }

    /**
     * isDialogOpen is set after showing and is saved in state. OK pops the whole fragment back
     * stack: a null name with INCLUSIVE removes every entry.
     */
    public void showItemDeletedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.dialog_message_item_was_deleted)
                .setCancelable(false)
                .setNegativeButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        isDialogOpen = false;
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        isDialogOpen = true;
    }

    /**
     * True while an event-deleted dialog is pending.
     */
    public boolean isEventDeletedDialogOpen() {
        return savedDeletedEventId != null;
    }

    /**
     * CLEAR_TOP finishes any activities above an existing MainActivity; in single-event mode this
     * method does nothing.
     */
    private void goToMainActivity() {
        if (!ApplicationHelper.isSingleEventApp()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Works in two stages: a local connectivity check on the UI thread, then a server reachability
     * check on a background task, with at most one running.
     */
    public void checkInternetConnection() {
        if (!HttpUtil.hasInternetConnection(this)) {
            showNoConnectionWarning(R.string.dialog_message_internet_unavailable);
        } else {
            if (isServerReachableAsyncTask == null) {
                isServerReachableAsyncTask = new IsServerReachableAsyncTask();
                isServerReachableAsyncTask.execute();
            }
        }
    }

    /**
     * Dismissable warning used for both a missing connection and an unreachable server.
     */
    private  void showNoConnectionWarning(int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_warning)
                .setMessage(messageResId)
                .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Avoids stacking a second feedback dialog when one is already visible.
     */
    private void openFeedbackForSingleEventDialog() {
        if (!checkIsVisibleFeedbackForSingleEvent()) {
            FeedbackForSingleEventAppDialog feedbackDialog = new FeedbackForSingleEventAppDialog();
            feedbackDialog.show(getFragmentManager(), FeedbackForSingleEventAppDialog.TAG);
        }
    }

    /**
     * Counts as visible only if the tagged fragment exists and its dialog is showing; a fragment
     * without a dialog counts as not visible.
     */
    private boolean checkIsVisibleFeedbackForSingleEvent() {

        boolean isVisible = false;
        Fragment feedbackDialog = getFragmentManager().findFragmentByTag(FeedbackForSingleEventAppDialog.TAG);
        if (feedbackDialog != null) {
            FeedbackForSingleEventAppDialog forSingleEventAppDialog = (FeedbackForSingleEventAppDialog) feedbackDialog;
            if (forSingleEventAppDialog.getDialog() != null) {
                isVisible = forSingleEventAppDialog.getDialog().isShowing();
            }
        }
        return isVisible;
    }

    /**
     * Inner class so it can reset the activity's task field and show dialogs; the network call
     * runs off the UI thread.
     */
    class IsServerReachableAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return HttpUtil.isServerReachable();
        }

        @Override
        protected void onPostExecute(Boolean isServerReachable) {
            super.onPostExecute(isServerReachable);
            // The field is cleared first so a later check can start; a warning is shown only when
            // the server is unreachable and the screen is not finishing.
            isServerReachableAsyncTask = null;
            if (!isServerReachable && !isFinishing()) {
                showNoConnectionWarning(R.string.dialog_message_server_unreachable);
            }
        }
    }
}
