/*
 * Adds helpers for screen tests on top of the app test base. They write PNG files under
 * target/images, save an event document and make it current, launch activities through
 * Robolectric, and read or tap the navigation drawer's rows. Every PNG written during a test is
 * recorded and deleted after that test.
 */
package com.calvivel.eventor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calvivel.eventor.utils.PreferencesUtil;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the drawer, share, location, image and single-event tests.
 */
abstract class DeviceTestBase extends AppTestBase {
    /**
     * Files written by imageOnHost during the current test, deleted afterwards so the next test
     * does not find them.
     */
    private final List<File> images = new ArrayList<>();

    @After
    public void deleteImages() {
        for (File image : images) {
            image.delete();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts a PNG of the given size on the image host stand-in. */
    File imageOnHost(String id, int width, int height) throws Exception {
        // One file per id, so writing the same id again overwrites it. mkdirs creates the folder
        // the first time.
        File file = new File("target/images", id + ".png");
        file.getParentFile().mkdirs();
        // The pixels keep their default value, so the file carries only the requested width and
        // height.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        images.add(file);
        return file;
    }

    static int bitmapWidth(Drawable drawable) {
        // Returns -1 for any drawable that is not a BitmapDrawable, so a test can tell a loaded
        // bitmap from a resource drawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    /** An event document, made the current event. */
    static void currentEvent(String id, Object... keyValues) throws Exception {
        // The eight default entries come first and the caller's pairs follow. put copies them into
        // a map in that order, so a caller's key overrides a default; for example, passing
        // "title", "X" replaces "Conf " + id.
        Object[] all = new Object[keyValues.length + 8];
        System.arraycopy(new Object[]{"type", "Event", "title", "Conf " + id, "startDay", "2017-05-10",
                "endDay", "2017-05-11"}, 0, all, 0, 8);
        System.arraycopy(keyValues, 0, all, 8, keyValues.length);
        put(id, all);
        // The preference is set after the document is saved.
        PreferencesUtil.setCurrentEventID(app(), id);
    }

    /** relatedObjects as the sync brings them: Event reads them as a LinkedHashMap. */
    static LinkedHashMap<String, Object> flags(Object... typeValues) {
        LinkedHashMap<String, Object> flags = new LinkedHashMap<>();
        for (int i = 0; i < typeValues.length; i += 2) {
            flags.put((String) typeValues[i], typeValues[i + 1]);
        }
        return flags;
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup runs create, start, resume and makes the activity visible, so the returned screen
        // is fully shown.
        return Robolectric.buildActivity(type, new Intent(app(), type)).setup().get();
    }

    /** Starts the screen the given one asked for, with its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the intent the activity actually started and checks its target class, so the new
        // screen gets the same extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static AbsListView drawerMenu(Activity activity) {
        // The drawer list is the first child of the menu container.
        return (AbsListView) ((ViewGroup) activity.findViewById(R.id.menuContainer)).getChildAt(0);
    }

    static List<String> drawerTitles(Activity activity) {
        AbsListView menu = drawerMenu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so the titles of rows off screen are read
            // as well.
            View row = menu.getAdapter().getView(i, null, menu);
            titles.add(((TextView) row.findViewById(R.id.textTextView)).getText().toString());
        }
        return titles;
    }

    static void tapDrawer(Activity activity, String title) {
        AbsListView menu = drawerMenu(activity);
        int position = drawerTitles(activity).indexOf(title);
        if (position < 0) {
            fail(title + " not in the drawer");
        }
        // getChildAt takes a child index, which equals the adapter position only while the list
        // shows its first row at the top.
        menu.performItemClick(menu.getChildAt(position), position, position);
    }
}
