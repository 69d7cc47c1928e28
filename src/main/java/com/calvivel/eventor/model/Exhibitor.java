/*
 * Wraps an exhibitor document for a sorted, sectioned list. Name, image id, url and description
 * come from the snapshot, and the optional ones return null when absent. Item type and section
 * title are in-memory fields set by whoever builds the list, not read from the document. Instances
 * sort by name.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.enums.ItemType;

public class Exhibitor extends CouchbaseEntity implements Comparable, PinnedSectionHeader {
    private ItemType itemType;
    private String sectionTitle;

    public Exhibitor(Document document) {
        super(document);
    }

    /**
     * Builds from raw values without a Document, using the same copy into properties as the
     * Document constructor.
     */
    public Exhibitor(String id, String currentRevisionId, java.util.Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }


    public String getName() {
        // Requires a name property.
        return properties.get("name").toString();
    }

    @Nullable
    public String getImageId() {
        if (properties.get("imageId") != null) {
            return properties.get("imageId").toString();
        }

        return null;
    }

    @Nullable
    public String getUrl() {
        if (properties.get("url") != null) {
            return properties.get("url").toString();
        }

        return null;
    }

    @Nullable
    public String getDescription() {
        if (properties.get("description") != null) {
            return properties.get("description").toString();
        }

        return null;
    }

    // Interface methods

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(ItemType itemType) {
        // Held in memory only; an Exhibitor rebuilt from its document starts without it.
        this.itemType = itemType;
    }

    @Override
    public String getSectionTitle() {
        return sectionTitle;
    }

    @Override
    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        if (another instanceof Exhibitor) {
            return this.getName().compareTo(((Exhibitor) another).getName());
        } else {
            return -1;
        }
    }
}
