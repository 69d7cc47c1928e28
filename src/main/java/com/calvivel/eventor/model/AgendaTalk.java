/*
 * An agenda entry of the user: the talk it puts on the agenda.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class AgendaTalk extends CouchbaseEntity {

    public AgendaTalk(Document document) {
        super(document);
    }

    public String getTalkId() {
        return properties.get("talkId").toString();
    }
}
