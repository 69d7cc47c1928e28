/*
 * Stand-in for Google Maps' GoogleMap: the real map draws through Google Play services on a device,
 * which these machines lack; this one keeps the map type, camera and markers it is asked for and
 * describes them as text, which SupportMapFragment here shows.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private final Runnable onChange;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        onChange.run();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    String describe() {
        String type = mapType == MAP_TYPE_NORMAL ? "normal" : mapType == MAP_TYPE_SATELLITE ? "satellite"
                : mapType == MAP_TYPE_HYBRID ? "hybrid" : String.valueOf(mapType);
        StringBuilder text = new StringBuilder("Map type: ").append(type);
        if (camera != null) {
            text.append("\nCamera: ").append(camera.target).append(" zoom ").append(camera.zoom);
        }
        for (Marker marker : markers) {
            text.append("\nMarker: ").append(marker.getTitle()).append(" at ").append(marker.getPosition());
        }
        return text.toString();
    }
}
