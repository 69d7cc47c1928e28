/*
 * A single-method callback receiving whether a talk is in the agenda.
 */
package com.calvivel.eventor.views.scheduler;

public interface AddTalkToAgendaListener {
    void onAddTalkToAgenda(boolean isInAgenda);
}
