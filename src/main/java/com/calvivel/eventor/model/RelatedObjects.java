/*
 * Answers, for each content type, whether an event's relatedObjects map flags it. Every check
 * follows one rule. A missing key or a null value means false. Otherwise the value's text goes
 * through Boolean.parseBoolean, so true or "TRUE" give true, and anything else, such as "yes" or
 * 1, gives false. The map is held as given, not copied.
 */
package com.calvivel.eventor.model;

import java.util.LinkedHashMap;

public class RelatedObjects {
    /**
     * Keys are type names such as Exhibitor or Talk.
     */
    LinkedHashMap relatedObjects;

    public RelatedObjects(LinkedHashMap relatedObjects) {
        this.relatedObjects = relatedObjects;
    }

    public boolean isExhibitor() {
        if (relatedObjects.containsKey("Exhibitor") && relatedObjects.get("Exhibitor") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("Exhibitor").toString());
        }

        return false;
    }
    /**
     * The key is spelled FeedBack, with a capital B, and must match the stored data exactly.
     */
    public boolean isFeedBack() {
        if (relatedObjects.containsKey("FeedBack") && relatedObjects.get("FeedBack") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("FeedBack").toString());
        }

        return false;
    }
    public boolean isSponsor() {
        if (relatedObjects.containsKey("Sponsor") && relatedObjects.get("Sponsor") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("Sponsor").toString());
        }

        return false;
    }

    public boolean isGroup() {
        if (relatedObjects.containsKey("Group") && relatedObjects.get("Group") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("Group").toString());
        }

        return false;
    }

    /**
     * The key for news is NewsFeed, not News.
     */
    public boolean isNewsFeed() {
        if (relatedObjects.containsKey("NewsFeed") && relatedObjects.get("NewsFeed") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("NewsFeed").toString());
        }

        return false;
    }

    public boolean isSpeaker() {
        if (relatedObjects.containsKey("Speaker") && relatedObjects.get("Speaker") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("Speaker").toString());
        }

        return false;
    }

    public boolean isStage() {
        if (relatedObjects.containsKey("Stage") && relatedObjects.get("Stage") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("Stage").toString());
        }

        return false;
    }

    public boolean isTalk() {
        if (relatedObjects.containsKey("Talk") && relatedObjects.get("Talk") != null)
        {
            return Boolean.parseBoolean(relatedObjects.get("Talk").toString());
        }

        return false;
    }

}
