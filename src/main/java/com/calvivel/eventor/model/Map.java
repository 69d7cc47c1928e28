/*
 * Wraps an event's map document: its address, the coordinates stored as strings and the id of the
 * plan image. Optional fields give null when absent.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class Map extends CouchbaseEntity {

    public Map(Document document) {
        super(document);
    }

    public String getAddress() {
        return getString("address");
    }

    public String getLatitude() {
        return getString("latitude");
    }

    public String getLongitude() {
        return getString("longitude");
    }

    public String getPlanImageId() {
        return getString("planImageId");
    }

    public boolean isCoordinatesAvailable() {
        return getLatitude() != null && getLongitude() != null;
    }

    /**
     * The map screen has something to show when there are coordinates or a plan.
     */
    public boolean isMapScreenAvailable() {
        return isCoordinatesAvailable() || getPlanImageId() != null;
    }

    private String getString(String key) {
        Object value = properties.get(key);
        return value != null ? value.toString() : null;
    }
}
