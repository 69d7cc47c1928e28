/*
 * Stand-in for Answers' search event: the real SDK sends it to the vendor's back end, which these
 * machines lack; this one only carries the query and attributes for the log.
 */
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent putQuery(String query) {
        attributes.put("query", query);
        return this;
    }
}
