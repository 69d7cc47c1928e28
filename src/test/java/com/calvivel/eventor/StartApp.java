/*
 * Starts the app from its launch intent, builds every activity each one starts until none is left,
 * then drives the main looper in real time while the sync runs. The last activity that did not
 * finish in onCreate is the one reported: its visible texts, those of any showing dialog, and its
 * window drawn to a PNG file. Each wait is capped, so the run ends even if a sync never starts or
 * never ends.
 */
package com.calvivel.eventor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device does, lets it sync, prints the shown screen's texts and writes
 * target/screen.png. Run by name: mvn -B -q test -Dtest=StartApp -Dsurefire.redirectTestOutputToFile=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Follows each screen the shown one starts, as a device would; one that finishes in
        // onCreate is destroyed at once.
        while (intent != null) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            if (screen.get().isFinishing()) {
                screen.destroy();
            } else {
                // activity keeps the last screen that stayed open; finished screens do not replace
                // it.
                activity = screen.start().postCreate(null).resume().visible().get();
            }
            // Read from the screen just built, whether it was kept or destroyed.
            intent = shadowOf(screen.get()).getNextStartedActivity();
        }

        // Up to 5 seconds for a sync to begin; if none begins, the next loop ends at once.
        long end = System.currentTimeMillis() + 5000;
        while (!ApplicationHelper.getDatabaseHelper().isSyncInProgress() && System.currentTimeMillis() < end) {
            idle();
        }
        // Up to 60 seconds for the running sync to end.
        end = System.currentTimeMillis() + 60000;
        while (ApplicationHelper.getDatabaseHelper().isSyncInProgress() && System.currentTimeMillis() < end) {
            idle();
        }
        // Fifty more rounds, each idling the looper and then sleeping 20 ms, let the results reach
        // the views.
        for (int i = 0; i < 50; i++) {
            idle();
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        // The picture is the size of the decor view, so the activity must be laid out and visible
        // by this point.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void idle() throws InterruptedException {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The sleep gives work on other threads time to post to the main looper before the next
        // idle.
        Thread.sleep(20);
    }

    private static void printTexts(View view) {
        // Only shown TextViews with text are printed; empty or hidden ones are skipped, and a
        // TextView's children are not searched.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
