/*
 * Stand-in for Crashlytics' kit: the real SDK sends crash reports to the vendor's back end, which
 * these machines lack; this one is only a kit to hand to Fabric.with and reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
