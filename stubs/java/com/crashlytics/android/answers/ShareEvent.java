/*
 * Stand-in for Answers' share event: the real SDK sends it to the vendor's back end, which these
 * machines lack; this one only carries attributes for the log.
 */
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {
}
