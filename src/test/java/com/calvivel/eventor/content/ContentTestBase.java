package com.calvivel.eventor.content;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivel.eventor.AppTestBase;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.NavigationActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Content of one event as the sync brings it, and the list screens opened as the drawer opens them.
 */
abstract class ContentTestBase extends AppTestBase {
    static final String EVENT = "content-event";
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    /** Saves the current event with the given related object types and makes it current. */
    static void event(String... relatedTypes) throws Exception {
        Map<String, Object> related = new HashMap<>();
        for (String type : relatedTypes) {
            related.put(type, true);
        }
        put(EVENT, "type", "Event", "title", "Content Conf", "published", true,
                "startDay", day(0), "endDay", day(1), "relatedObjects", related);
        PreferencesUtil.setCurrentEventID(RuntimeEnvironment.getApplication(), EVENT);
    }

    /** The UTC calendar at midnight of today plus the given days; the app keeps talk times in UTC. */
    static Calendar midnight(int days) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    static String day(int days) {
        return format("yyyy-MM-dd", midnight(days));
    }

    static String at(int days, int hour, int minute) {
        Calendar calendar = midnight(days);
        calendar.add(Calendar.MINUTE, hour * 60 + minute);
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", calendar);
    }

    static String dayTitle(int days) {
        return FormatterUtil.formatEventDay(RuntimeEnvironment.getApplication(), midnight(days).getTime());
    }

    private static String format(String pattern, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    static void talk(String id, String title, String start, int duration, String stageId, String... speakerIds) throws Exception {
        put(id, "type", "Talk", "eventId", EVENT, "title", title, "start", start, "duration", duration,
                "stageId", stageId, "talkTypeId", "content-talk-type", "speakerIds", Arrays.asList(speakerIds));
    }

    static void speaker(String id, String name, String... talkIds) throws Exception {
        put(id, "type", "Speaker", "eventId", EVENT, "name", name, "talkIds", Arrays.asList(talkIds));
    }

    static void stage(String id, String title, int order) throws Exception {
        put(id, "type", "Stage", "eventId", EVENT, "title", title, "orderPlace", order);
    }

    /** The rows' first text (section headers and items alike), as the list shows them. */
    static List<String> rows(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            texts.add(firstText(row));
        }
        return texts;
    }

    static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    /** Recreates a started screen as a rotation does, and returns the new one. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : STARTED) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new IllegalArgumentException("not started here");
    }

    /**
     * Stops the screens, and with them their live queries, and lets the database's worker finish
     * what they left, before AppTestBase closes the database: a live query still updating its
     * index while the database closes keeps the storage locked, and the close waits for ever.
     */
    @After
    public void stopScreens() throws Exception {
        for (ActivityController<?> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
    }

    /** Starts a list screen as NavigationActivity.startActivityByMenuItem does and waits for its rows. */
    static ListView openList(Class<? extends Fragment> fragment, int listId, int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UniversalActivity.class)
                .putExtra(NavigationActivity.FRAGMENT_CLASS_EXTRA_KEY, fragment)
                .putExtra(NavigationActivity.LEFT_MENU_POSITION_EXTRA_KEY, 1);
        UniversalActivity activity = start(UniversalActivity.class, intent);
        ListView list = activity.findViewById(listId);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    static void search(ListView list, String query) {
        Toolbar toolbar = ((UniversalActivity) list.getContext()).findViewById(R.id.tool_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    /** Taps a row and returns the text view of the details it opens. */
    static TextView tapAndRead(ListView list, int position, int textId) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        View details = ((UniversalActivity) list.getContext()).findViewById(R.id.detail_container);
        waitFor(() -> details.findViewById(textId) != null);
        return details.findViewById(textId);
    }

}
