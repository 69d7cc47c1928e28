/*
 * Stand-in for the Fabric SDK's entry point: the real SDK starts kits that report to the vendor's
 * back end, which these machines lack; this one only logs which kits were asked for.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "kit started (stand-in, nothing is sent): " + kit.getName());
        }
    }
}
