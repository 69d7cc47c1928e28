/*
 * Stand-in for Google Maps' UiSettings: the real maps library draws through Google Play services on
 * a device, which these machines lack; this one only keeps the flag it is given.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
