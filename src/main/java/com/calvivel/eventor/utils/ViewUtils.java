/*
 * Hides a TextView (GONE) when its text is null; otherwise shows it and sets the text, even an
 * empty string.
 */
package com.calvivel.eventor.utils;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {

    public static void setViewTextOrHide(TextView view, String text){
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }
}
