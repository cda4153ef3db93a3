/*
 * Formats epoch-millisecond timestamps through shared static SimpleDateFormat instances.
 * SimpleDateFormat keeps mutable state, so each public method locks its own formatter; concurrent
 * callers wait per pattern instead of corrupting each other's output.
 */
package app.soundmeter.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

public class DateFormats {
    /**
     * Every formatter is built once, with the default locale and time zone in effect when the
     * class loads.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");

    public static String formatCompactDate(long date) {
        synchronized (compactDateFormat) {
            // The long is boxed and format(Object) reads it as milliseconds; the result is eight
            // digits: year, month, day.
            return compactDateFormat.format(date);
        }
    }

    public static String formatDateTime(long date) {
        synchronized (dateTimeFormat) {
            return dateTimeFormat.format(date);
        }
    }
}
