/*
 * A group document with a title and a numeric priority; groups sort by priority.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class Group extends CouchbaseEntity implements Comparable{

    public Group(Document document) {
        super(document);
    }

    public String getTitle() {
        return properties.get("title").toString();
    }

    public Integer getPriority() {
        // Parses the text of priority, so 3 and "3" both give 3; a missing priority throws.
        return Integer.valueOf(properties.get("priority").toString());
    }

    @Override
    public int compareTo(Object another) {
        if (another instanceof Group) {
            // Lower priority values sort first; a non-Group argument gives -1.
            return getPriority().compareTo(((Group) another).getPriority());
        } else {
            return -1;
        }
    }
}
