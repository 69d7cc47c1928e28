/*
 * Sends each user action to up to three analytics back ends: Firebase Analytics, Answers, and a
 * Google Analytics tracker. Each log method builds a Firebase Bundle event and a matching Answers
 * event. It also sends a Google Analytics event hit, but only when a tracker was set. State lives
 * in two static fields filled by the init methods. initFirebaseAnalytics must run before any log
 * call, because the Firebase instance is used without a null check, while initGoogleAnalytics may
 * be skipped. EventAction pairs each kind of content with an item name and a list name.
 */
package com.calvivel.eventor.utils;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvivel.eventor.EventorApplication;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.fragments.ExhibitorsListFragment;
import com.calvivel.eventor.fragments.NewsListFragment;
import com.calvivel.eventor.fragments.SpeakerListFragment;
import com.calvivel.eventor.fragments.SponsorListFragment;
import com.calvivel.eventor.fragments.TalksListFragment;

public class AnalyticsLogUtil {
    private static final String TAG = AnalyticsLogUtil.class.getSimpleName();

    /**
     * Event names shared by all three back ends. For item and list views, Firebase also gets a
     * suffixed form.
     */
    private static class Event {
        static final String SEARCH = "search";
        static final String SHARE = "share";
        static final String VIEW_ITEM_LIST = "view_item_list";
        static final String VIEW_ITEM = "view_item";
        static final String SCHEDULER = "scheduler";
        static final String SUBSCRIBE = "subscribe";
        static final String UNSUBSCRIBE = "unsubscribe";
        static final String AGENDA = "agenda";
        static final String ADD_TO_AGENDA = "add_to_agenda";
        static final String REMOVE_FROM_AGENDA = "remove_from_agenda";
        static final String TWITTER = "twitter";
        static final String QR_SCAN = "qr_scan";
        static final String APP_FEEDBACK = "app_feedback";
        static final String TALK_FEEDBACK = "talk_feedback";
    }

    /**
     * Custom parameter keys used beside Firebase's built-in Param keys, in Bundles, Answers
     * attributes and Google Analytics custom fields alike.
     */
    private static final String PARAM_EVENT_ID = "event_id";
    private static final String PARAM_SCREEN_ORIENTATION = "screen_orientation";
    private static final String PARAM_LATER = "later";
    private static final String PARAM_SUBMIT = "submit";
    private static final String PARAM_GO_TO_STORE = "go_to_store";
    private static final String PARAM_LATER_COUNT = "later_count";
    private static final String PARAM_RATE = "rate";
    private static final String PARAM_TEXT = "text";

    /**
     * Public values for callers to pass as orientation or placeholder arguments. Nothing in this
     * class reads them.
     */
    public static final String VALUE_INVALID = "invalid_value";
    public static final String VALUE_ORIENTATION_PORTRAIT = "portrait";
    public static final String VALUE_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * Set by initFirebaseAnalytics and read unguarded by every log method, so a log call made
     * before init throws a NullPointerException.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by initGoogleAnalytics. Every log method checks it for null and skips the Google
     * Analytics hit when it is unset.
     */
    private static Tracker mTracker;

    public enum EventAction {

        TALK("talk", "talks"),
        SPEAKER("speaker", "speakers"),
        SPONSOR("sponsor", "sponsors"),
        EXHIBITOR("exhibitor", "exhibitors"),
        NEWS("news", "news_list"),
        EVENT("event", "events"),
        MAP("map", "map"),
        PLAN("plan", "plan"),
        ALL_EVENTS("all_events", "all_events"),
        SUBSCRIBED_EVENTS("subscribed_events", "subscribed_events");

        /**
         * item_action names a single item of this kind and list_action names a list of them. For
         * example, NEWS pairs "news" with "news_list", while MAP, PLAN and the event-list entries
         * use the same word for both.
         */
        public final String item_action;
        public final String list_action;

        EventAction(String item_action, String list_action) {
            this.item_action = item_action;
            this.list_action = list_action;
        }

        /**
         * Matches on simple class names, so for example "TalksListFragment" gives TALK. The
         * argument must not be null, since equals is called on it.
         */
        public static EventAction findByFragmentClass(String fragmentClassName) {

            if (fragmentClassName.equals(TalksListFragment.class.getSimpleName())) {
                return TALK;
            } else if (fragmentClassName.equals(SpeakerListFragment.class.getSimpleName())) {
                return SPEAKER;
            } else if (fragmentClassName.equals(SponsorListFragment.class.getSimpleName())) {
                return SPONSOR;
            } else if (fragmentClassName.equals(ExhibitorsListFragment.class.getSimpleName())) {
                return EXHIBITOR;
            } else if (fragmentClassName.equals(NewsListFragment.class.getSimpleName())) {
                return NEWS;
            } else if (fragmentClassName.equals(AllEventsActivity.class.getSimpleName())) {
                return ALL_EVENTS;
            } else {
                // Any name not matched above, including an empty string, falls through to
                // SUBSCRIBED_EVENTS. For this reason, EVENT, MAP and PLAN are never returned by
                // this method.
                return SUBSCRIBED_EVENTS;
            }
        }
    }

    public static void initFirebaseAnalytics(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Takes the tracker the application object supplies, and may leave mTracker null if that
     * tracker is null.
     */
    public static void initGoogleAnalytics(EventorApplication context) {
        mTracker = context.getDefaultTracker();
    }

    /**
     * The event id is sent as the item category on Firebase and Answers, but as the action on
     * Google Analytics, with the query as the label.
     */
    public static void logSearchEvent(String eventId, String query) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, eventId);
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
        mFirebaseAnalytics.logEvent(Event.SEARCH, bundle);

        Answers.getInstance().logSearch(new SearchEvent()
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, eventId)
                .putQuery(query));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SEARCH)
                    .setAction(eventId)
                    .setLabel(query)
                    .build());
        }
    }

    /**
     * Only a type is recorded. Answers gets its built-in share event with the type as a custom
     * attribute.
     */
    public static void logShareEvent(String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type);
        mFirebaseAnalytics.logEvent(Event.SHARE, bundle);

        Answers.getInstance().logShare(new ShareEvent()
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, type));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SHARE)
                    .setAction(type)
                    .build());
        }
    }

    /**
     * The three back ends name this event differently. Firebase gets "view_item_" plus the type,
     * such as "view_item_talk" for type "talk". Answers gets plain "view_item" with the type as an
     * attribute. Google Analytics gets category "view_item" with the type as the action.
     */
    public static void logViewItemEvent(String type, String eventId, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type);
        bundle.putString(PARAM_EVENT_ID, eventId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        // The event name is built from caller input, so a type with characters Firebase rejects in
        // event names affects only the Firebase copy.
        mFirebaseAnalytics.logEvent(Event.VIEW_ITEM + "_" + type, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.VIEW_ITEM)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, name));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.VIEW_ITEM)
                    .setAction(type)
                    .setLabel(name)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The orientation goes to Firebase and Answers only. The Google Analytics hit carries just the
     * category and the type as its action.
     */
    public static void logViewItemListEvent(String type, String orientation) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type);
        bundle.putString(PARAM_SCREEN_ORIENTATION, orientation);
        // For example, type "speakers" gives the Firebase event "view_item_list_speakers".
        mFirebaseAnalytics.logEvent(Event.VIEW_ITEM_LIST + "_" + type, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.VIEW_ITEM_LIST)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
                .putCustomAttribute(PARAM_SCREEN_ORIENTATION, orientation));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.VIEW_ITEM_LIST)
                    .setAction(type)
                    .build());
        }
    }

    /**
     * Logs a view of the scheduler screen, with its orientation and event id.
     */
    public static void logViewSchedulerEvent(String orientation, String eventId) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_SCREEN_ORIENTATION, orientation);
        bundle.putString(PARAM_EVENT_ID, eventId);
        mFirebaseAnalytics.logEvent(Event.SCHEDULER, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.SCHEDULER)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(PARAM_SCREEN_ORIENTATION, orientation));

        // No action or label is set here. Only the category and the event id custom field reach
        // Google Analytics, so orientation is not recorded there.
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SCHEDULER)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The event name goes in as the item name. On Google Analytics it becomes the label, and the
     * id goes in as a custom field.
     */
    public static void logSubscribeEvent(String eventId, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_EVENT_ID, eventId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        mFirebaseAnalytics.logEvent(Event.SUBSCRIBE, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.SUBSCRIBE)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, name));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SUBSCRIBE)
                    .setLabel(name)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Mirrors logSubscribeEvent field for field and differs only in the event name.
     */
    public static void logUnSubscribeEvent(String eventId, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_EVENT_ID, eventId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        mFirebaseAnalytics.logEvent(Event.UNSUBSCRIBE, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.UNSUBSCRIBE)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, name));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.UNSUBSCRIBE)
                    .setLabel(name)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Shaped like logViewSchedulerEvent, except that the event id comes first in the parameters.
     * Google Analytics again gets no orientation.
     */
    public static void logAgendaEvent(String eventId, String orientation) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_SCREEN_ORIENTATION, orientation);
        bundle.putString(PARAM_EVENT_ID, eventId);
        mFirebaseAnalytics.logEvent(Event.AGENDA, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.AGENDA)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(PARAM_SCREEN_ORIENTATION, orientation));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.AGENDA)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The item name and event id travel the same way as in the subscribe events, with the name as
     * the Google Analytics label.
     */
    public static void logAddToAgendaEvent(String eventId, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(PARAM_EVENT_ID, eventId);
        mFirebaseAnalytics.logEvent(Event.ADD_TO_AGENDA, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.ADD_TO_AGENDA)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, name));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.ADD_TO_AGENDA)
                    .setLabel(name)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Opposite of logAddToAgendaEvent, with the same fields and a different event name.
     */
    public static void logRemoveFromAgendaEvent(String eventId, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(PARAM_EVENT_ID, eventId);
        mFirebaseAnalytics.logEvent(Event.REMOVE_FROM_AGENDA, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.REMOVE_FROM_AGENDA)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, name));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.REMOVE_FROM_AGENDA)
                    .setLabel(name)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Records a Twitter-related action for an event, with the name as item name and label.
     */
    public static void logTwitterEvent(String eventId, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_EVENT_ID, eventId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        mFirebaseAnalytics.logEvent(Event.TWITTER, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.TWITTER)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, name));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.TWITTER)
                    .setLabel(name)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Carries only the event id, so every back end sees just the event name and that id.
     */
    public static void logQRScanEvent(String eventId) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_EVENT_ID, eventId);
        mFirebaseAnalytics.logEvent(Event.QR_SCAN, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.QR_SCAN)
                .putCustomAttribute(PARAM_EVENT_ID, eventId));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.QR_SCAN)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Records the outcome of an app feedback prompt. The flags say which choice was taken,
     * laterCount is a count, and rate and text hold the rating and comment. Firebase keeps the
     * booleans and ints as typed values.
     */
    public static void logAppFeedbackEvent(String eventId, boolean later, boolean submit, boolean goToStore, int laterCount, int rate, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_EVENT_ID, eventId);
        bundle.putBoolean(PARAM_LATER, later);
        bundle.putBoolean(PARAM_SUBMIT, submit);
        bundle.putBoolean(PARAM_GO_TO_STORE, goToStore);
        bundle.putInt(PARAM_LATER_COUNT, laterCount);
        bundle.putInt(PARAM_RATE, rate);
        bundle.putString(PARAM_TEXT, text);
        mFirebaseAnalytics.logEvent(Event.APP_FEEDBACK, bundle);

        // Answers custom attributes take strings or numbers, so the booleans are turned into
        // "true" or "false", while laterCount and rate are passed as numbers.
        Answers.getInstance().logCustom(new CustomEvent(Event.APP_FEEDBACK)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(PARAM_LATER, String.valueOf(later))
                .putCustomAttribute(PARAM_SUBMIT, String.valueOf(submit))
                .putCustomAttribute(PARAM_GO_TO_STORE, String.valueOf(goToStore))
                .putCustomAttribute(PARAM_LATER_COUNT, laterCount)
                .putCustomAttribute(PARAM_RATE, rate)
                .putCustomAttribute(PARAM_TEXT, text));

        // Google Analytics keeps only the text as label and the rate as the event value (an int
        // widened to long). The later, submit, goToStore and laterCount values are not sent there.
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.APP_FEEDBACK)
                    .setLabel(text)
                    .setValue(rate)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The talk id uses Firebase's built-in ITEM_ID key on all three back ends.
     */
    public static void logTalkFeedbackEvent(String eventId, String talkId, int rate, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_EVENT_ID, eventId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, talkId);
        bundle.putInt(PARAM_RATE, rate);
        bundle.putString(PARAM_TEXT, text);
        mFirebaseAnalytics.logEvent(Event.TALK_FEEDBACK, bundle);

        Answers.getInstance().logCustom(new CustomEvent(Event.TALK_FEEDBACK)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_ID, talkId)
                .putCustomAttribute(PARAM_RATE, rate)
                .putCustomAttribute(PARAM_TEXT, text));

        // The rate becomes the event value and the text the label, so Google Analytics can total
        // ratings per category.
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.TALK_FEEDBACK)
                    .setLabel(text)
                    .setValue(rate)
                    .set(PARAM_EVENT_ID, eventId)
                    .set(FirebaseAnalytics.Param.ITEM_ID, talkId)
                    .build());
        }
    }
}
