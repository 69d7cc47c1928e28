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
    LinkedHashMap relatedObject;

    public RelatedObjects(LinkedHashMap relatedObject) {
        this.relatedObject = relatedObject;
    }

    public boolean isExhibitor() {
        if (relatedObject.containsKey("Exhibitor") && relatedObject.get("Exhibitor") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("Exhibitor").toString());
        }

        return false;
    }
    /**
     * The key is spelled FeedBack, with a capital B, and must match the stored data exactly.
     */
    public boolean isFeedBack() {
        if (relatedObject.containsKey("FeedBack") && relatedObject.get("FeedBack") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("FeedBack").toString());
        }

        return false;
    }
    public boolean isSponsor() {
        if (relatedObject.containsKey("Sponsor") && relatedObject.get("Sponsor") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("Sponsor").toString());
        }

        return false;
    }

    public boolean isGroup() {
        if (relatedObject.containsKey("Group") && relatedObject.get("Group") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("Group").toString());
        }

        return false;
    }

    /**
     * The key for news is NewsFeed, not News.
     */
    public boolean isNewsFeed() {
        if (relatedObject.containsKey("NewsFeed") && relatedObject.get("NewsFeed") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("NewsFeed").toString());
        }

        return false;
    }

    public boolean isSpeaker() {
        if (relatedObject.containsKey("Speaker") && relatedObject.get("Speaker") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("Speaker").toString());
        }

        return false;
    }

    public boolean isStage() {
        if (relatedObject.containsKey("Stage") && relatedObject.get("Stage") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("Stage").toString());
        }

        return false;
    }

    public boolean isTalk() {
        if (relatedObject.containsKey("Talk") && relatedObject.get("Talk") != null)
        {
            return Boolean.parseBoolean(relatedObject.get("Talk").toString());
        }

        return false;
    }

}
