/*
 * A single-method callback that receives the id of a clicked talk.
 */
package com.calvivel.eventor.views.scheduler;

public interface AgendaTalkClickListener {
    void onTalkClickAction(String talkId);
}
