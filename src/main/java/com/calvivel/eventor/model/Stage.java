/*
 * Wraps a stage document: a title, a display order and an optional color pair that becomes a
 * vertical gradient background. Stages sort by orderPlace, then by title.
 */
package com.calvivel.eventor.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;

public class Stage extends CouchbaseEntity implements Comparable {

    public Stage(Document document) {
        super(document);
    }

    public String getTitle() {
        return properties.get("title").toString();
    }

    @Nullable
    private String getStartColor() {
        if (properties.get("startColor") != null) {
            return properties.get("startColor").toString();
        }

        return null;
    }

    @Nullable
    private String getFinishColor() {
        if (properties.get("finishColor") != null) {
            return properties.get("finishColor").toString();
        }

        return null;
    }

    public Drawable getStageBackground() {
        // A background is made only when startColor is non-empty; finishColor is then parsed too,
        // so it must also hold a valid color string.
        if (getStartColor() != null && !getStartColor().equals("")) {
            return getGradientDrawable();
        }

        return null;
    }

    public int getOrder() {
        // A missing orderPlace counts as 0; a present value must be a boxed Integer for the cast
        // to work.
        return properties.containsKey("orderPlace") ? ((int) properties.get("orderPlace")) : 0;
    }

    private Drawable getGradientDrawable() {
        int startColor = Color.parseColor(getStartColor());
        int finishColor = Color.parseColor(getFinishColor());

        // BOTTOM_TOP with {finish, start} puts finishColor at the bottom and startColor at the
        // top.
        return new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{finishColor, startColor});
    }

    @Override
    public int compareTo(Object another) {
        int result = -1;
        if (another instanceof Stage) {
            Stage otherStage = (Stage) another;
            // Subtracts the orders, so order 1 against order 3 gives -2 and order 1 comes first.
            // Equal orders fall back to case-sensitive title order. A non-Stage argument gives -1.
            result = getOrder() - otherStage.getOrder();
            if (result == 0) {
                result = getTitle().compareTo(otherStage.getTitle());
            }
        }

        return result;
    }
}
