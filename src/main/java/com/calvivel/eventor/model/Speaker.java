/*
 * Wraps a speaker document: name, title, country, image id, description and talk ids, with
 * optional fields returning null when absent. Item type and section title are in-memory fields
 * used when the speaker is placed in a sectioned list. Speakers sort by name, ignoring case.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.enums.ItemType;

import java.util.List;

public class Speaker extends CouchbaseEntity implements Comparable, PinnedSectionHeader {
    private ItemType itemType;
    private String sectionTitle;

    public Speaker(Document document) {
        super(document);
    }

    public Speaker(String id, String currentRevisionId, java.util.Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }


    @Nullable
    public String getImageId() {
        if (properties.get("imageId") != null)
        {
            return properties.get("imageId").toString();
        }

        return null;
    }

    @Override
    public String getEventId() {
        return properties.get("eventId").toString();
    }

    public String getName() {
        // Trimmed, so stray spaces in stored names do not affect display or sort order.
        return properties.get("name").toString().trim();
    }

    @Nullable
    public String getTitle() {
        if (properties.get("title") != null)
        {
            return properties.get("title").toString();
        }

        return null;
    }

    @Nullable
    public String getCountry() {
        if (properties.get("country") != null)
        {
            return properties.get("country").toString();
        }

        return null;
    }


    public List getTalkIds() {
        // Raw cast; null when talkIds is absent.
        return (List)  properties.get("talkIds");
    }

    @Nullable
    public String getDescription() {
        if (properties.get("description") != null)
        {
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
        if (another instanceof Speaker) {
            // Compares the trimmed names in lower case, so "anna" and "Anna " compare equal; a
            // non-Speaker argument gives -1.
            return this.getName().toLowerCase().compareTo(((Speaker) another).getName().toLowerCase());
        } else {
            return -1;
        }
    }
}
