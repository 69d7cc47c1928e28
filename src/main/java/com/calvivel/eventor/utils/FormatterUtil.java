/*
 * Converts dates to and from the string forms stored in the database, and renders dates, times and
 * ranges for display through Android's DateUtils. Parsing and stored formats are pinned to UTC.
 * The display methods also pass "UTC" as the zone, except formatDayWithTimeLocalTimeZone, which
 * passes null and so uses the device zone. Each call builds its own SimpleDateFormat or Formatter,
 * so no formatter state is shared between calls.
 */
package com.calvivel.eventor.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FormatterUtil {

    /**
     * These patterns are public and not final, so reassigning one changes every later format and
     * parse in this class.
     */
    public static String couchbaseDBDate = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static String couchbaseDBDay = "yyyy-MM-dd";

    /**
     * The trailing Z in the pattern writes and reads an RFC 822 offset such as +0000, which the
     * UTC zone always produces on output.
     */
    public static SimpleDateFormat getCouchBaseDateFormat() {
        SimpleDateFormat cbDateFormat = new SimpleDateFormat(couchbaseDBDate);
        cbDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return cbDateFormat;
    }

    public static String formatCouchBaseDay(Date day) {
        SimpleDateFormat cbDateFormat = new SimpleDateFormat(couchbaseDBDay);
        cbDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return cbDateFormat.format(day);
    }

    /**
     * The result is shifted one minute past the parsed UTC midnight. For example, "2017-05-04"
     * becomes 2017-05-04T00:01Z, which lies strictly inside that day rather than on its boundary.
     * Text that does not match yyyy-MM-dd throws ParseException.
     */
    public static Date parseCouchBaseEventDay(String day) throws ParseException {
        SimpleDateFormat cbDateFormat = new SimpleDateFormat(couchbaseDBDay, Locale.getDefault());
        cbDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = cbDateFormat.parse(day);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, 1);
        return calendar.getTime();
    }

    /**
     * A null zone makes DateUtils use the device's default time zone, unlike the methods below.
     */
    public static String formatDayWithTimeLocalTimeZone(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), date.getTime(), flags, null).toString();
    }

    /**
     * Start and end are the same instant, so DateUtils prints a single date and leaves out the
     * year.
     */
    public static String formatEventDay(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), date.getTime(), flags, "UTC").toString();
    }

    public static String shortFormatEventDay(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), date.getTime(), flags, "UTC").toString();
    }

    /**
     * The flags ask for the year, and the range is read in UTC. When both dates fall on the same
     * UTC day, only one date is printed.
     */
    public static String formatDateRange(Context context, Date firstDate, Date lastDate) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, firstDate.getTime(), lastDate.getTime(), flags, "UTC").toString();
    }

    /**
     * The end is the start plus duration minutes, computed in UTC. For example, 10:00 with
     * duration 45 ends at 10:45, and only the times are shown. A zero duration collapses the range
     * to one time.
     */
    public static String formatTimeRange(Context context, Date date, int duration) {
        Calendar finishCalendar = new GregorianCalendar();
        finishCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        finishCalendar.setTime(date);
        finishCalendar.add(Calendar.MINUTE, duration);

        int flags = DateUtils.FORMAT_SHOW_TIME;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), finishCalendar.getTimeInMillis(), flags, "UTC").toString();
    }

    /**
     * Same end calculation as formatTimeRange, but the date and year are shown as well, so a range
     * that crosses midnight shows both days.
     */
    public static String formatDateTimeRange(Context context, Date date, int duration) {
        Calendar finishCalendar = new GregorianCalendar();
        finishCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        finishCalendar.setTime(date);
        finishCalendar.add(Calendar.MINUTE, duration);

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), finishCalendar.getTimeInMillis(), flags, "UTC").toString();
    }

    public static String formatDateTime(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), date.getTime(), flags, "UTC").toString();
    }

    public static String formatTime(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), date.getTime(), flags, "UTC").toString();
    }

    /**
     * Passes "UTC" like formatTime, so its output matches formatTime for the same date.
     */
    public static String formatTimeWithTimeLocalTimeZone(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, date.getTime(), date.getTime(), flags, "UTC").toString();
    }
}
