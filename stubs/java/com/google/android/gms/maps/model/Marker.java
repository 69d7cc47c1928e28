/*
 * Stand-in for Google Maps' Marker: the real maps library draws through Google Play services on a
 * device, which these machines lack; this one only holds what the marker was added with.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
