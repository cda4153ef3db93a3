package app.soundmeter.util;

public class TimeFormatter {

    /**
     * Elapsed time as TimeFormatter2.formatDuration shows it, in whole seconds: 125000 ms gives
     * "02:05".
     */
    public static String format(long ms) {
        return TimeFormatter2.formatDuration((int) (ms / 1000));
    }

    public static String formatDuration(long ms) {
        return format(ms);
    }

    public static String formatDateTime(long date) {
        return DateFormats.formatDateTime(date);
    }
}
