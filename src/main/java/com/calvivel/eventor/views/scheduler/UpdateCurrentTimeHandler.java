package com.calvivel.eventor.views.scheduler;

/**
 * Schedules the next refresh of a day view's current-time line.
 */
public interface UpdateCurrentTimeHandler {
    void startTaskForUpdatingCurrentTime(Object currentDayViewTag, SchedulerBasicView view, int delay);
}
