/*
 * Holds one row of a day-based agenda list: an item type, a date, and either a section title or
 * the talks for that date. Which of the two is filled depends on the constructor used.
 */
package com.calvivel.eventor.model;

import com.calvivel.eventor.enums.ItemType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AgendaDay implements PinnedSectionHeader, Serializable {
    private ItemType itemType;
    private String sectionTitle;
    private Date day;
    private List<Talk> talks;

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(ItemType itemType) {

    }

    @Override
    public String getSectionTitle() {
        return sectionTitle;
    }

    @Override
    public void setSectionTitle(String sectionTitle) {

    }

    /**
     * Header form of the row: talks stays null.
     */
    public AgendaDay(ItemType itemType, String sectionTitle, Date day) {
        this.itemType = itemType;
        this.sectionTitle = sectionTitle;
        this.day = day;
    }

    /**
     * Content form of the row: sectionTitle stays null, so getSectionTitle returns null.
     */
    public AgendaDay(ItemType itemType, Date day, List<Talk> talks) {
        this.itemType = itemType;
        this.day = day;
        this.talks = talks;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public List<Talk> getTalks() {
        return talks;
    }

    public void setTalks(List<Talk> talks) {
        this.talks = talks;
    }

}
