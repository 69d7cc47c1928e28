/*
 * Reads a numeric rating from a feedback document.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class Feedback extends CouchbaseEntity{

    public Feedback(Document document) {
        super(document);
    }

    public float getRate() {
        // A missing rate gives 0; the value's text is parsed, so 4 and "4.5" both work.
        float rate = 0;
        if (properties.get("rate") != null) {
            rate = Float.valueOf(properties.get("rate").toString());
        }
        return rate;
    }

}
