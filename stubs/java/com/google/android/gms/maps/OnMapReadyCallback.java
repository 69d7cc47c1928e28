/*
 * Stand-in for Google Maps' map-ready callback: the real maps library draws through Google Play
 * services on a device, which these machines lack; see SupportMapFragment here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
