/*
 * Reads an event's fields from its document snapshot and resolves the linked map document on
 * demand. getAddress goes through getMap, which looks up the document named by mapId in the
 * application database on every call, so the result reflects the database at that moment. Start
 * and end dates come from startDay and endDay through the event-day parser. Optional fields give
 * null or an empty string when absent, while getName expects a title to be present.
 */
package com.calvivel.eventor.model;

import android.support.annotation.Nullable;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class Event extends CouchbaseEntity{

    public Event(Document document) {
        super(document);
    }

    public String getName() {
        return properties.get("title").toString();
    }

    public String getAddress() {
        // Null when there is no mapId or when the map document no longer exists.
        String address = null;
        Map map = getMap();

        if (map != null) {
            address = map.getAddress();
        }

        return address;
    }

    public Map getMap() {
        Map map = null;
        String mapId = getMapId();

        if (mapId != null) {
            // A fresh lookup on every call; nothing is cached.
            Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
            Document document = database.getExistingDocument(mapId);

            if (document != null) {
                map = new Map(document);
            }
        }

        return map;
    }


    public List getTalkIds() {
        // Raw cast; null when talkIds is absent.
        return (List)  properties.get("talkIds");
    }

    public String getImageId() {
        String imageId = null;
        Object imageIdObject = properties.get("imageId");

        if (imageIdObject != null) {
            imageId = imageIdObject.toString();
        }
        return imageId;
    }

    public Date getStartDate() {
        Date date = null;

        try {
            // startDay must be present; only a parse failure is caught, logged and turned into
            // null.
            String startDateString = properties.get("startDay").toString();
            date = FormatterUtil.parseCouchBaseEventDay(startDateString);
        } catch (ParseException e) {
            LogUtil.logError(TAG, "Failed to parse startDate for event id = " + getId(), e);
        }

        return date;
    }

    public Date getEndDate() {
        Date date = null;

        try {
            String endDateString = properties.get("endDay").toString();
            date = FormatterUtil.parseCouchBaseEventDay(endDateString);
        } catch (ParseException e) {
            LogUtil.logError(TAG, "Failed to parse endDate for event id = " + getId(), e);
        }

        return date;
    }

    public String getDescription() {
        Object description = properties.get("description");

        if (description != null) {
            return description.toString();
        } else {
            // An absent description reads as empty, unlike the null returned by the other optional
            // getters.
            return "";
        }
    }

    @Nullable
    public String getMapId() {
        if (properties.get("mapId") != null) {
            return properties.get("mapId").toString();
        }

        return null;
    }


    public String getTwitterTag() {
        // A missing key or a null value gives null; the stored value is cast to String.
        if (properties.containsKey("twitterTag") && properties.get("twitterTag") != null) {
            return (String) properties.get("twitterTag");
        }

        return null;
    }

    public RelatedObjects getRelatedObjects()
    {
        if (properties.containsKey("relatedObjects"))
        {
            // relatedObjects is read as a LinkedHashMap of type names to flags; null when the key
            // is missing.
            return new RelatedObjects((LinkedHashMap) properties.get("relatedObjects"));
        }

        return null;
    }

}
