/*
 * Wraps a sponsor document and resolves its group. getGroupPriority and getGroupTitle each call
 * getGroup, which loads the group document by groupId from the application database every time, so
 * reading both costs two lookups. Optional display fields return null when absent. Sponsors sort
 * by name, case-sensitive.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.enums.ItemType;

public class Sponsor extends CouchbaseEntity implements Comparable, PinnedSectionHeader {
    private ItemType itemType;
    private String sectionTitle;

    public Sponsor(Document document) {
        super(document);
    }

    public Sponsor(String id, String currentRevisionId, java.util.Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }


    public String getName() {
        return properties.get("name").toString();
    }

    @Nullable
    public String getGroupId() {

        return properties.get("groupId").toString();
    }

    @Nullable
    public String getImageId() {

        if (properties.get("imageId") != null)
        {
            return properties.get("imageId").toString();
        }

        return null;
    }

    @Nullable
    public String getUrl() {

        if (properties.get("url") != null)
        {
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

    public Group getGroup()
    {
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        // getGroupId reads groupId directly, so that property must be present.
        Document document = database.getExistingDocument(getGroupId());

        // Null when the group document no longer exists.
        return document != null ? new Group(document) : null;
    }

    public Integer getGroupPriority() {
        Group group = getGroup();

        // Null when there is no group, so unboxing the result into an int needs a null check
        // first.
        return group != null ? group.getPriority() : null;
    }

    public String getGroupTitle() {
        Group group = getGroup();

        return group != null ? group.getTitle() : null;
    }

    // Interface methods

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(ItemType itemType) {
        // Held in memory only, not written to the document.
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
        // Case-sensitive order, so "Zeta" comes before "acme"; a non-Sponsor argument gives -1.
        if (another instanceof Sponsor) {
            return this.getName().compareTo(((Sponsor) another).getName());
        } else {
            return -1;
        }
    }

}
