/*
 * Keeps a user's subscribed event ids in the snapshot's subscribed property.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

import java.util.ArrayList;

public class Profile extends CouchbaseEntity{

    public Profile(Document document) {
        super(document);
    }

    public void subscribeEvent(String eventId) {
        // Works on a copy and writes the whole list back; duplicates are not checked, so
        // subscribing twice adds the id twice.
        ArrayList<String> subscribedEvents = getSubscribedEvents();
        subscribedEvents.add(eventId);
        properties.put("subscribed", subscribedEvents);
    }

    public void unsubscribeEvent(String eventId) {
        ArrayList<String> subscribedEvents = getSubscribedEvents();
        // remove drops only the first matching id; an unknown id leaves the list unchanged.
        subscribedEvents.remove(eventId);
        properties.put("subscribed", subscribedEvents);
    }

    public ArrayList<String> getSubscribedEvents() {
        // Always a new list, so callers can change it without touching properties.
        ArrayList<String> events = new ArrayList<>();
        if (properties.containsKey("subscribed")) {
            events.addAll((ArrayList<String>) properties.get("subscribed"));
        }
        return events;
    }
}
