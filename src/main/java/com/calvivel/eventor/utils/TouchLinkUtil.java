/*
 * Installs a link-handling movement method on a TextView. Any exception thrown while it handles a
 * touch becomes a long toast instead of propagating.
 */
package com.calvivel.eventor.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivel.eventor.R;

public class TouchLinkUtil {

    public static void setLinkMovementMethod(TextView view, Context context) {
        view.setMovementMethod(new MovementCheck(context));
    }

    private static class MovementCheck extends LinkMovementMethod {

        private Context context;

        private MovementCheck(Context context) {
            super();
            this.context = context;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Stays true when the base handler throws, so the touch still counts as handled after
            // the toast.
            boolean result = true;

            try {
                result = super.onTouchEvent(widget, buffer, event);
            } catch (Exception e) {
                Toast.makeText(context, context.getResources().getText(R.string.text_message_failed_open_link), Toast.LENGTH_LONG).show();
            }
            return result;
        }
    }
}
