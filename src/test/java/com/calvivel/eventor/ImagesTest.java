/*
 * Checks ImageUtil's loading against images served by the base class's host. A preloaded image
 * keeps showing from the on-disk cache after its source is deleted, and a missing one ends on the
 * error drawable.
 */
package com.calvivel.eventor;

import android.widget.ImageView;

import com.calvivel.eventor.utils.ImageUtil;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImagesTest extends DeviceTestBase {

    @Test
    public void preloadedImageShowsWithoutTheHost() throws Exception {
        File onHost = imageOnHost("dev-img-cached", 37, 23);
        ImageUtil images = ImageUtil.getInstance(app());
        images.loadImageInBackground("dev-img-cached", "Speaker");
        File cache = new File(app().getCacheDir(), "volley");
        waitFor(() -> cache.list() != null && cache.list().length > 0);
        // Deleting the host copy makes the cache the only source for the load below.
        assertTrue(onHost.delete());

        ImageView view = new ImageView(app());
        images.getImage("dev-img-cached", view, R.drawable.ic_stub, R.drawable.ic_dashboard_map);
        // The stub drawable shows at once, before the cached bitmap, 37 pixels wide, replaces it.
        assertEquals(R.drawable.ic_stub, shadowOf(view.getDrawable()).getCreatedFromResId());
        waitFor(() -> bitmapWidth(view.getDrawable()) == 37);
    }

    @Test
    public void imageMissingOnTheHostShowsTheErrorImage() throws Exception {
        ImageView view = new ImageView(app());
        ImageUtil.getInstance(app()).getImage("dev-img-missing", view, R.drawable.ic_stub, R.drawable.ic_dashboard_map);
        waitFor(() -> shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.ic_dashboard_map);
    }
}
