package com.calvivel.eventor;

import android.content.Context;

public enum HttpURL {
    GET_IMAGES(R.string.http_url_images);

    private final int stringResId;

    HttpURL(int stringResId) {
        this.stringResId = stringResId;
    }

    /**
     * The resource string is appended to the fixed host, so it should begin with a path separator.
     */
    public String getStringURL(Context appContext) {
        return new StringBuilder().append("http://www.sample-host.example").append(appContext.getResources().getString(stringResId)).toString();
    }

    public String getStringURL(Context appContext, Object... formatArgs) {
        return new StringBuilder().append("http://www.sample-host.example").append(appContext.getResources().getString(stringResId, formatArgs)).toString();
    }
}
