/*
 * Wraps a stored document's property map as a talk category with a title, action, image and a pair
 * of colours, and turns those colours into a background drawable. Both constructors pass their
 * arguments to CouchbaseEntity, whose properties map all the getters read. getDefaultTalkType
 * builds a grey fallback in memory, with no backing document.
 */
package com.calvivel.eventor.model;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.couchbase.lite.Document;

import java.util.HashMap;
import java.util.Map;

public class TalkType extends CouchbaseEntity {

    public TalkType(Document doc) {
        super(doc);
    }

    public TalkType(String id, String revision, Map<String, Object> properties) {
        super(id, revision, properties);
    }

    /**
     * Only the action is optional: a missing entry yields "" instead of null. The other getters
     * need their key to be present, or toString runs on null.
     */
    public String getAction() {
        return properties.get("action") != null ? properties.get("action").toString() : "";
    }

    public String getFinishColor() {
        return properties.get("finishColor").toString();
    }

    public String getStartColor() {
        return properties.get("startColor").toString();
    }

    public String getImage() {
        return properties.get("image").toString();
    }

    public String getTitle() {
        return properties.get("title").toString();
    }

    /**
     * Both colour strings go through Color.parseColor, which throws IllegalArgumentException on
     * text it cannot read, such as an empty string.
     */
    public Drawable getGradientDrawable() {
        Drawable drawable;

        int startColor = Color.parseColor(getStartColor());
        int finishColor = Color.parseColor(getFinishColor());

        // With BOTTOM_TOP, the first array entry sits at the bottom, so the finish colour is drawn
        // at the bottom and the start colour at the top. When the two colours are equal, for
        // example both "#d3d3d3", a flat ColorDrawable is returned instead.
        if (startColor != finishColor) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{finishColor, startColor});
        } else {
            drawable = new ColorDrawable(startColor);
        }

        return drawable;
    }

    /**
     * Same start and finish colour, so getGradientDrawable returns a plain grey ColorDrawable for
     * it. It has no image entry, so getImage must not be called on it.
     */
    public static TalkType getDefaultTalkType() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("title", "default");
        properties.put("action", "default");
        properties.put("startColor", "#d3d3d3");
        properties.put("finishColor", "#d3d3d3");

        return new TalkType("default", "default", properties);
    }
}
