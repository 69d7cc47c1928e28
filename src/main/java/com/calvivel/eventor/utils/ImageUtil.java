package com.calvivel.eventor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.calvivel.eventor.HttpURL;
import com.calvivel.eventor.TouchImageView;

/**
 * Loads images by id through one Volley queue. Images are kept in Volley's disk cache for a long
 * time whatever cache headers the server sends, so an image loaded once shows later without the
 * network.
 */
public class ImageUtil {
    private static final String TAG = ImageUtil.class.getSimpleName();

    private static final long CACHE_TIME_MS = 365L * 24 * 60 * 60 * 1000;

    private static ImageUtil instance;

    private Context context;
    private RequestQueue requestQueue;

    private ImageUtil(Context context) {
        this.context = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(this.context);
    }

    public static synchronized ImageUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ImageUtil(context);
        }
        return instance;
    }

    /**
     * Shows the placeholder at once, then the loaded image or the error image. Returns the request
     * so a reused row can cancel it, or null when there is no image id.
     */
    public Request getImage(final String imageId, final ImageView imageView, int placeholderResId, final int errorResId) {
        imageView.setImageResource(placeholderResId);
        if (imageId == null) {
            return null;
        }

        Request request = new LongCachedImageRequest(getImageUrl(imageId), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logError(TAG, "getImage " + imageId, error);
                imageView.setImageResource(errorResId);
            }
        });
        return requestQueue.add(request);
    }

    /**
     * Like getImage, with the progress bar shown until loading ends instead of a placeholder.
     */
    public Request getImageForTouchImageView(final String imageId, final TouchImageView touchImageView, final ProgressBar progressBar, final int errorResId) {
        if (imageId == null) {
            progressBar.setVisibility(View.GONE);
            touchImageView.setImageResource(errorResId);
            return null;
        }
        progressBar.setVisibility(View.VISIBLE);

        Request request = new LongCachedImageRequest(getImageUrl(imageId), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                touchImageView.setImageBitmap(bitmap);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logError(TAG, "getImageForTouchImageView " + imageId, error);
                progressBar.setVisibility(View.GONE);
                touchImageView.setImageResource(errorResId);
            }
        });
        return requestQueue.add(request);
    }

    /**
     * Only fills the cache; the type is just a category for the log.
     */
    public void loadImageInBackground(final String imageId, final String type) {
        if (imageId == null) {
            return;
        }

        requestQueue.add(new LongCachedImageRequest(getImageUrl(imageId), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                LogUtil.logDebug(TAG, "loadImageInBackground " + type + " " + imageId + " loaded");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logError(TAG, "loadImageInBackground " + type + " " + imageId, error);
            }
        }));
    }

    private String getImageUrl(String imageId) {
        return HttpURL.GET_IMAGES.getStringURL(context, imageId);
    }

    /**
     * Full-size image request whose cache entry stays fresh for CACHE_TIME_MS, so Volley serves it
     * from its disk cache without asking the server again.
     */
    private static class LongCachedImageRequest extends ImageRequest {

        LongCachedImageRequest(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            Response<Bitmap> parsed = super.parseNetworkResponse(response);
            if (!parsed.isSuccess()) {
                return parsed;
            }

            Cache.Entry entry = parsed.cacheEntry;
            if (entry == null) {
                // The server forbade caching; keep the image anyway.
                entry = new Cache.Entry();
                entry.data = response.data;
                entry.responseHeaders = response.headers;
                entry.allResponseHeaders = response.allHeaders;
                entry.serverDate = System.currentTimeMillis();
            }
            long expires = System.currentTimeMillis() + CACHE_TIME_MS;
            entry.ttl = expires;
            entry.softTtl = expires;
            return Response.success(parsed.result, entry);
        }
    }
}
