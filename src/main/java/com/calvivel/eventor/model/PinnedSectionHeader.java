package com.calvivel.eventor.model;

import com.calvivel.eventor.enums.ItemType;

/**
 * A row of a sectioned list: either a section header or an item.
 */
public interface PinnedSectionHeader {
    ItemType getItemType();

    void setItemType(ItemType itemType);

    String getSectionTitle();

    void setSectionTitle(String sectionTitle);
}
