/*
 * Maps each remote endpoint to a string resource holding its path and builds full URLs by
 * prefixing a fixed host, with optional format arguments applied to the resource.
 */
package com.calvivel.eventor;

import android.content.Context;

public enum HttpURL {
    GET_IMAGES(R.string.http_url_images);

    private final int stringResId;

    HttpURL(int stringResId) {
        this.stringResId = stringResId;
    }

    public String getStringURL(Context appContext) {
        return "http://www.sample-host.example" + appContext.getResources().getString(stringResId);
    }

    public String getStringURL(Context appContext, Object... formatArgs) {
        return "http://www.sample-host.example" + appContext.getResources().getString(stringResId, formatArgs);
    }
}
