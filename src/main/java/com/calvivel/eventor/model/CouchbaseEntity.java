/*
 * Base for model objects built from Couchbase Lite documents. It snapshots a document's id,
 * current revision id and properties into its own HashMap, and subclasses read typed values from
 * that map. The map is filled once, at construction, so later changes to the stored document are
 * not seen. Edits made to the map do not by themselves reach the database. Equality and hashing
 * use only the document id.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class CouchbaseEntity implements Serializable {
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    protected String documentId;
    protected String currentRevisionId;

    protected HashMap<String, Object> properties;

    public CouchbaseEntity(Document document) {
        documentId = document.getId();
        currentRevisionId = document.getCurrentRevisionId();
        properties = new HashMap<>();
        properties.putAll(document.getProperties());
    }

    public CouchbaseEntity(String documentId, String currentRevisionId, java.util.Map<String, Object> properties) {
        this.documentId = documentId;
        this.currentRevisionId = currentRevisionId;
        this.properties = new HashMap<>();
        this.properties.putAll(properties);
    }

    public String getId() {
        return documentId;
    }

    public Date getCreatedDate() {
        Date date = null;
        try {
            // Expects a createdDate property; a parse failure is logged and yields null.
            date = FormatterUtil.getCouchBaseDateFormat().parse(properties.get("createdDate").toString());
        } catch (ParseException e) {
            LogUtil.logError(TAG, "Failed to parse created date", e);
        }
        return date;
    }

    public String getEventId() {
        String eventId = "";
        // A missing eventId gives an empty string rather than null. Several subclasses override
        // this with a version that requires the key.
        if (properties != null && properties.containsKey("eventId")) {
            eventId = properties.get("eventId").toString();
        }
        return eventId;
    }

    public java.util.Map<String, Object> getProperties() {
        return properties;
    }

    public String getCurrentRevisionId() {
        return currentRevisionId;
    }


    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, so two snapshots of one document taken before and after an
        // update are equal even though their revisions and properties differ.
        return (o instanceof CouchbaseEntity && getId().equals(((CouchbaseEntity) o).getId()));
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
