/*
 * Stand-in for Google Maps' CameraUpdateFactory: the real maps library draws through Google Play
 * services on a device, which these machines lack; this one only builds plain CameraUpdates.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
