/*
 * Wraps a news document: title, image id, link, text and creation time. Optional fields return
 * null when absent. Items sort newest first by createDate.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.Date;

public class News extends CouchbaseEntity  implements Comparable{

    public News(Document document) {
        super(document);
    }

    public String getTitle() {
        return properties.get("title").toString();
    }

    @Nullable
    public String getImageId() {

        if (properties.get("imageId") != null)
        {
            return properties.get("imageId").toString();
        }

        return null;
    }

    @Nullable
    public String getUrl() {

        // The url is stored under the key link.
        if (properties.get("link") != null)
        {
            return properties.get("link").toString();
        }

        return null;
    }

    @Nullable
    public String getDescription() {

        // The description is stored under the key text.
        if (properties.get("text") != null)
        {
            return properties.get("text").toString();
        }

        return null;
    }

    public Date getCreateDate() {
        Date date = null;

        // Null when createDate is missing or null; a parse failure is logged and also yields null.
        if (properties.containsKey("createDate") && properties.get("createDate") != null) {
            try {
                String createDateString = properties.get("createDate").toString();
                date = FormatterUtil.getCouchBaseDateFormat().parse(createDateString);
            } catch (ParseException e) {
                LogUtil.logError(TAG, "Failed to parse updateDate for NewsFeed id = " + getId(), e);
            }
        }

        return date;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        if (another instanceof News) {
            Date thisDate = this.getCreateDate();
            Date anotherDate = ((News) another).getCreateDate();

            // Items without a creation date come first, in a consistent order either way round.
            if (thisDate == null || anotherDate == null) {
                return thisDate == anotherDate ? 0 : (thisDate == null ? -1 : 1);
            } else {
                // The arguments are reversed so that later dates sort first: an item created on
                // the 5th comes before one created on the 3rd.
                return anotherDate.compareTo(thisDate);
            }
        } else {
            return -1;
        }
    }
}
