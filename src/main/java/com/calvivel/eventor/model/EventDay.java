/*
 * Represents one day of an event: the parsed date, the owning event id and the stage ids used that
 * day. getEvent loads the event document from the application database on each call, using
 * getEventId.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDay extends CouchbaseEntity{

    public EventDay(Document document) {
        super(document);
    }

    public Date getDay() {
        Date day = null;

        // Null when date is missing; any exception from parsing is logged and also yields null.
        if (properties.containsKey("date")) {
            String dayProperty = properties.get("date").toString();

            try {
                day = FormatterUtil.parseCouchBaseEventDay(dayProperty);
            } catch (Exception e) {
                LogUtil.logError(TAG, "Failed to parse day " + dayProperty, e);
            }
        }
        return day;
    }

    @Override
    public String getEventId() {
        return properties.get("eventId").toString();
    }

    public Event getEvent() {
        Event event = null;

        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        Document document = database.getExistingDocument(getEventId());
        if (document != null) {
            event = new Event(document);
        }

        return event;
    }

    public List<String> getStageIds() {
        // A missing stageIds gives a new empty list; otherwise the list stored in properties is
        // returned as is.
        List<String> stageIds = new ArrayList<>();

        if (properties.containsKey("stageIds")) {
            stageIds = (ArrayList<String>) properties.get("stageIds");
        }

        return stageIds;
    }

}
