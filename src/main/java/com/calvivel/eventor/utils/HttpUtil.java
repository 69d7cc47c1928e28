package com.calvivel.eventor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvivel.eventor.managers.couchdb.DatabaseHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Network checks and URL helpers.
 */
public class HttpUtil {
    private static final String TAG = HttpUtil.class.getSimpleName();

    private static final int SERVER_CHECK_TIMEOUT_MS = 5000;

    /**
     * True when the active network is connected; says nothing about whether any server answers.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Blocking network call, so it must run off the UI thread. Any HTTP answer from the sync server,
     * whatever its status code, counts as reachable.
     */
    public static boolean isServerReachable() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(DatabaseHelper.SYNC_URL).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(SERVER_CHECK_TIMEOUT_MS);
            connection.setReadTimeout(SERVER_CHECK_TIMEOUT_MS);
            connection.setUseCaches(false);
            int responseCode = connection.getResponseCode();
            LogUtil.logDebug(TAG, "isServerReachable: response code " + responseCode);
            return responseCode != -1;
        } catch (IOException e) {
            LogUtil.logError(TAG, "isServerReachable", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
