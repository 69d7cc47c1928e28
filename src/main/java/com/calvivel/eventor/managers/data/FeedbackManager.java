/*
 * Stores app feedback per event and talk feedback per talk as Couchbase Lite documents, and runs a
 * one-shot reminder timer that asks a listener to prompt the user for app feedback. App feedback
 * is one document per event. It is found through a shared view query keyed by event id and is
 * updated by merging new answers into its stored properties. Talk feedback always creates a new
 * document. Only one reminder is pending at a time, tracked by the handler field that the timer
 * and cancelLaterHandler clear.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;
import android.os.Handler;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FeedbackManager {

    /**
     * 3600000 ms is 60 × 60 × 1000.
     */
    private static final int FEEDBACK_LATER_INTERVAL = 3600000;  // 1 hour

    private static FeedbackManager instance;

    private static final String TAG = FeedbackManager.class.getSimpleName();


    private Context context;
    /**
     * Non-null only while a reminder is posted and has not yet run or been cancelled; it is also
     * the guard that blocks a second timer.
     */
    private Handler feedbackHandler;
    /**
     * Only the first entry is notified when the timer fires, so registration order decides which
     * listener prompts the user.
     */
    private List<FeedbackSingeEventListener> feedbackSingeEventListeners = new ArrayList<>();

    private FeedbackManager(Context context) {
        this.context = context;
    }

    /**
     * The context passed on the first call is kept; contexts passed on later calls are ignored.
     */
    public static FeedbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackManager(context);
        }
        return instance;
    }

    public void addFeedbackListener(FeedbackSingeEventListener listener) {
        feedbackSingeEventListeners.add(listener);
    }

    public void deleteFeedbackListener(FeedbackSingeEventListener listener) {
        feedbackSingeEventListeners.remove(listener);
    }

    /**
     * runTime is an absolute epoch time in milliseconds. If runTime is 1000 ms ahead,
     * delayedMillis is 1000 and the runnable is posted. If runTime is now or earlier, or a
     * reminder is already pending, nothing is scheduled and no prompt will follow.
     */
    public void initFeedbackLaterTimer(long runTime) {
        if (feedbackHandler == null) {
            Date currentDate = new Date();
            long delayedMillis = runTime - currentDate.getTime();

            if (delayedMillis > 0) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the field lets the next call schedule a new timer, also when
                        // no listener was registered to be prompted.
                        feedbackHandler = null;
                        if (!feedbackSingeEventListeners.isEmpty()) {
                            FeedbackSingeEventListener listener = feedbackSingeEventListeners.get(0);
                            listener.notifyUserAboutAppFeedback();
                        }
                    }
                };

                // A Handler built without arguments binds to the calling thread's Looper, so the
                // caller's thread must have one, and the runnable runs on that thread.
                feedbackHandler = new Handler();
                feedbackHandler.postDelayed(runnable, delayedMillis);
            }
        }
    }

    /**
     * The target time is saved to preferences even when a reminder is already pending, in which
     * case the overload below schedules nothing.
     */
    public void initFeedbackLaterTimer() {
        Calendar byTime = Calendar.getInstance();
        byTime.add(Calendar.MILLISECOND, FEEDBACK_LATER_INTERVAL);
        PreferencesUtil.setFeedbackLaterTime(context, byTime.getTimeInMillis());
        initFeedbackLaterTimer(byTime.getTimeInMillis());
    }

    private Query getAppFeedbackByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();

        // The empty map collates after every other value, so the range takes all view keys that
        // begin with these three elements.
        query.setStartKey(Arrays.asList("GET_BY_EVENT_QUERY", "AppFeedback", eventId));
        query.setEndKey(Arrays.asList("GET_BY_EVENT_QUERY", "AppFeedback", eventId, new HashMap<>()));

        return query;
    }

    /**
     * Returns the first matching row's document, or null when there is none or the query fails; a
     * failure is only logged.
     */
    public Document getAppFeedback(String eventId) {
        Document document = null;
        Query query = getAppFeedbackByEventQuery(eventId);
        query.setPrefetch(true);

        try {
            QueryEnumerator result = query.run();

            if (result.getCount() > 0) {
                document = result.getRow(0).getDocument();
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logDebug(TAG, "Failed to get feedback");
        }

        return document;
    }

    /**
     * Overwrites rate, text, submit and goToStore on each call, but treats later as a counter.
     * With a stored 2 and later true, it becomes 3, and 3 is sent to analytics. eventRevision
     * records the event's revision at save time.
     */
    public void updateOrCreateFeedback(String eventId, boolean later, boolean submit, boolean goToStore, int rate, String message) {
        int laterCount = 0;
        HashMap<String, Object> sourceProps = new HashMap<>();
        Event event = EventManager.getInstance(context).getEventById(eventId);

        Document appFeedbackDocument = getAppFeedback(eventId);

        try {

            if (appFeedbackDocument == null) {
                appFeedbackDocument = ApplicationHelper.getDatabaseHelper().getDatabase().createDocument();

                String createdDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());

                sourceProps.put("createdDate", createdDate);
                sourceProps.put("type", "AppFeedback");
                sourceProps.put("platform", "android");
                sourceProps.put("owner", ProfileManager.getInstance(context).getProfileId());
                sourceProps.put("eventId", eventId);
                sourceProps.put("later", 0);
                sourceProps.put("rate", 0);
                sourceProps.put("text", "");
                sourceProps.put("submit", false);
                sourceProps.put("goToStore", false);
            } else {
                // The copied properties carry _id and _rev, which putProperties needs to save a
                // new revision of an existing document.
                sourceProps.putAll(appFeedbackDocument.getProperties());
            }

            sourceProps.put("eventRevision", event.getCurrentRevisionId());
            sourceProps.put("rate", rate);
            sourceProps.put("text", message);
            sourceProps.put("submit", submit);
            sourceProps.put("goToStore", goToStore);

            if (later) {
                sourceProps.put("later", ((Integer) sourceProps.get("later")) + 1);
            }

            String updatedDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());
            sourceProps.put("updatedDate", updatedDate);
            laterCount = ((Integer) sourceProps.get("later"));

            appFeedbackDocument.putProperties(sourceProps);
            // Only saved feedback is reported.
            AnalyticsLogUtil.logAppFeedbackEvent(eventId, later, submit, goToStore, laterCount, rate, message);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create or update app feedback", e);
        }
    }


    /**
     * Each call writes a new FeedBack document with sent already true; a failed save is logged and
     * not sent to analytics.
     */
    public void createTalkFeedback(String eventId, String talkID, int rate, String message) {
        Document feedbackDocument;
        HashMap<String, Object> sourceProps = new HashMap<>();

        try {
            feedbackDocument = ApplicationHelper.getDatabaseHelper().getDatabase().createDocument();
            String createdDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());

            sourceProps.put("type", "FeedBack");
            sourceProps.put("createdDate", createdDate);
            sourceProps.put("eventId", eventId);
            sourceProps.put("owner", ProfileManager.getInstance(context).getProfileId());
            sourceProps.put("talkId", talkID);
            sourceProps.put("rate", rate);
            sourceProps.put("text", message);
            sourceProps.put("sent", true);

            feedbackDocument.putProperties(sourceProps);
            AnalyticsLogUtil.logTalkFeedbackEvent(eventId, talkID, rate, message);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create or update app feedback", e);
        }
    }

    /**
     * Uses the event stored as the current subscription in preferences, not a passed id; on a
     * query failure the list comes back empty.
     */
    public List<Document> getAllAppFeedbacks() {
        List<Document> documents = new ArrayList<>();

        String eventId = PreferencesUtil.getCurrentSubscribedEventID(context);
        Query query = getAppFeedbackByEventQuery(eventId);
        query.setPrefetch(true);

        try {
            QueryEnumerator enumerator = query.run();

            while (enumerator.hasNext()) {
                Document document = enumerator.next().getDocument();
                documents.add(document);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to get all app feedbacks", e);
        }

        return documents;
    }

    /**
     * Removes the posted runnable, so it does not fire, and drops the reference.
     */
    public void cancelLaterHandler() {
        if (feedbackHandler != null) {
            feedbackHandler.removeCallbacksAndMessages(null);
        }
        // Clearing the field even when no timer was set lets the next initFeedbackLaterTimer call
        // schedule again.
        feedbackHandler = null;
    }

}
