/*
 * A single-method callback receiving a talk id together with its view.
 */
package com.calvivel.eventor.views.scheduler;

import android.view.View;

public interface SchedulerViewClickListener {
    void onTalkClickAction(String talkId, View talkView);
}
