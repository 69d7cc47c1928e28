package com.calvivel.eventor.activities;

/**
 * A screen that shows a list with a details pane, which the details' close button closes.
 */
public interface ListWithDetailsActivity {
    void closeDetails();
}
