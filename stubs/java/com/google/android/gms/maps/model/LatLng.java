/*
 * Stand-in for Google Maps' LatLng: the real maps library draws through Google Play services on a
 * device, which these machines lack; this one is a plain coordinate pair.
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
