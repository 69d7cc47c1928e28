/*
 * Orders events by start date, then end date, with descendingOrder reversing only those date
 * checks, and breaks any remaining tie by trimmed, lower-cased name.
 */
package com.calvivel.eventor.comparators;

import com.calvivel.eventor.model.Event;

import java.util.Comparator;

/**
 * Class for compare events by start, end and name
 */
public class EventsComparator implements Comparator<Event> {

    private boolean descendingOrder;

    public EventsComparator(boolean descendingOrder) {
        this.descendingOrder = descendingOrder;
    }

    @Override
    public int compare(Event e1, Event e2) {
        int result;
        if (descendingOrder) {
            result = sortByDate(e2, e1);
        } else {
            result = sortByDate(e1, e2);
        }

        // The name tie-break always compares e1 to e2, so events with equal dates list "A" before
        // "B" even in descending mode.
        if (result == 0) {
            result = e1.getName().toLowerCase().trim().compareTo(e2.getName().toLowerCase().trim());
        }

        return result;
    }

    private int sortByDate(Event first, Event second) {
        int result = first.getStartDate().compareTo(second.getStartDate());
        if (result == 0) {
            result = first.getEndDate().compareTo(second.getEndDate());
        }
        return result;
    }
}
