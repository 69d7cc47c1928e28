/*
 * Wraps a talk document for the agenda: title, times, duration, speakers, room and stage, plus a
 * lazily resolved talk type. Start time is parsed from start, end time is start plus duration in
 * minutes, and the talk's day is its start truncated to UTC midnight. Stage and talk type
 * documents are loaded from the application database. The talk type is cached in a field after the
 * first call, while the stage is looked up every time. Talks sort by start, then duration, then
 * title.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Talk extends CouchbaseEntity implements  Comparable, PinnedSectionHeader {
    /**
     * Cache for getTalkType, filled on the first call and never reloaded.
     */
    private TalkType talkType;
    private ItemType itemType;
    private String sectionTitle;

    public Talk(Document document) {
        super(document);
    }

    public Talk(String documentId, String currentRevisionId, java.util.Map<String, Object> properties) {
        super(documentId, currentRevisionId, properties);
    }


    public String getTitle() {
        return properties.get("title").toString();
    }

    public Stage getStage() {
        Stage stage = null;

        // No stageId, or a stage document that no longer exists, gives null.
        Object stageIdObj = properties.get("stageId");

        if (stageIdObj != null) {
            Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
            Document document =  database.getExistingDocument(stageIdObj.toString());

            if (document != null) {
               stage = new Stage(document);
            }
        }

        return stage;
    }

    @Override
    public String getEventId() {
        // Requires eventId.
        return properties.get("eventId").toString();
    }

    public boolean isScheduled() {
        return Boolean.valueOf(String.valueOf(properties.get("scheduled")));
    }

    public Integer getDuration() {
        // Unchecked cast: a missing duration gives null, and a non-Integer value throws.
        return (Integer) properties.get("duration");
    }

    public List<String> getSpeakersIds() {
        // Raw cast; null when speakerIds is absent.
        return (List)  properties.get("speakerIds");
    }

    public TalkType getTalkType() {

        if (talkType == null) {
            // Requires talkTypeId; a missing key throws before the default can be applied.
            String talkTypeId = properties.get("talkTypeId").toString();

            Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
            Document document = database.getExistingDocument(talkTypeId);

            if (document != null) {
                talkType = new TalkType(document);
            }
        }

        // If the type document does not exist, the default type is used and cached like a loaded
        // one.
        if (talkType == null) {
            talkType = TalkType.getDefaultTalkType();
        }

        return talkType;
    }

    public String getRoomTitle() {
        Object roomTitle = properties.get("roomTitle");

        if (roomTitle != null) {
            return roomTitle.toString();
        }

        return null;
    }

    public Date getStartDate() {
        Date startDate = null;

        // Null when start is missing; parse failures are logged and also give null.
        if (properties.containsKey("start")) {
            try {
                String startDateString = properties.get("start").toString();
                startDate = FormatterUtil.getCouchBaseDateFormat().parse(startDateString);
            } catch (ParseException e) {
                LogUtil.logError(TAG, "Failed to parse startDate for event id = " + getId(), e);
            }
        }

        return startDate;
    }

    public Date getEndDate() {
        // Duration is in minutes: a 10:00 start with duration 45 ends at 10:45 (45 * 60000 ms).
        // Both start and duration must be present, or getTime or unboxing throws.
        return new Date(getStartDate().getTime() + getDuration() * 60000);

    }

    public String getDescription() {
        Object description = properties.get("description");

        if (description != null) {
            return description.toString();
        }

        return null;
    }


    public boolean isEvent() {
        TalkType talkType = getTalkType();
        // Talks whose type title is exactly "System" are not counted as events; the default type
        // counts unless it has that title.
        return talkType != null && !"System".equals(talkType.getTitle());
    }


    public boolean isOnAgenda() {
        return false;
    }

    public Date getTalkDay() {
        // Truncates in UTC, so the day is the UTC calendar date of the start. A start at 01:30 UTC
        // maps to that UTC midnight even where local time is still the previous evening.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(getStartDate());

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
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
        int result = -1;

        if (another instanceof Talk) {
            // Start is compared first, so both start dates must be present. Ties go to the shorter
            // duration, then to the title, compared in lower case without surrounding spaces. A
            // non-Talk argument gives -1.
            result = this.getStartDate().compareTo(((Talk) another).getStartDate());

            if (result == 0) {
                result = this.getDuration().compareTo(((Talk) another).getDuration());
            }

            if (result == 0) {
                String thisTitle = this.getTitle().trim().toLowerCase();
                String anotherTitle = ((Talk) another).getTitle().trim().toLowerCase();
                result = thisTitle.compareTo(anotherTitle);
            }
        }

        return result;
    }

}
