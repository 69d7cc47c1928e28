/*
 * Stand-in for Google Maps' CameraUpdate: the real maps library draws through Google Play services
 * on a device, which these machines lack; this one only holds a target and a zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
