/*
 * Stand-in for Answers' custom event: the real SDK sends it to the vendor's back end, which these
 * machines lack; this one only carries a name and attributes for the log.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName + " " + attributes;
    }
}
