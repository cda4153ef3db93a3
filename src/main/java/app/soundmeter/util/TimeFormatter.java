/*
 * Turns raw numbers into display text: a count of seconds (or milliseconds) into a clock string, a
 * decibel value into one-decimal text, and a decibel level into a descriptive string resource
 * shown in a TextView.
 */
package app.soundmeter.util;

import android.content.Context;
import android.widget.TextView;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.text.DecimalFormat;

public class TimeFormatter {

    /**
     * Takes an Integer or a numeric String as seconds; any other object counts as 0, and a
     * non-numeric String throws NumberFormatException.
     */
    public static String formatDuration(Object obj) {
        int time = 0;
        if (obj instanceof Integer) {
            time = (int) obj;
        }
        if (obj instanceof String) {
            time = Integer.valueOf((String) obj);
        }
        DecimalFormat format = new DecimalFormat("00");
        int second = time % 60;
        // For 3725 s this gives second 5 and minute 62, which the next branch splits into hour 1
        // and minute 2, giving "01:02:05".
        int minute = time / 60;
        String secondStr = format.format(second);
        if (minute > 0) {
            int hour = minute / 60;
            minute = minute % 60;
            String minuteStr = format.format(minute);
            if (hour > 0) {
                String hourStr = format.format(hour);
                return hourStr + ":" + minuteStr + ":" + secondStr;
            } else {
                return minuteStr + ":" + secondStr;
            }
        } else {
            // Under a minute the minutes still show, padded, so 45 gives "00:45".
            String minuteStr = format.format(0);
            return minuteStr + ":" + secondStr;
        }
    }

    /**
     * Elapsed time as formatDuration shows it, in whole seconds: 125000 ms gives "02:05".
     */
    public static String format(long ms) {
        // Integer division drops the leftover milliseconds, so 1999 ms shows as "00:01".
        return formatDuration((int) (ms / 1000));
    }

    public static String formatDecibel(float db) {
        // At least one integer digit and exactly one decimal, so 63.47 gives "63.5" and 0.5 gives
        // "0.5".
        DecimalFormat format = new DecimalFormat("##0.0");
        return format.format(db);
    }

    public static void setLevelText(Context context, TextView textView, int db) {
        // The bands are 10 dB wide with exclusive upper bounds, so 65 takes level_60 and anything
        // from 120 up takes level_120.
        if (db >= 0 && db < 30) {
            textView.setText(context.getResources().getString(R.string.level_20));
        } else if (db < 40) {
            textView.setText(context.getResources().getString(R.string.level_30));
        } else if (db < 50) {
            textView.setText(context.getResources().getString(R.string.level_40));
        } else if (db < 60) {
            textView.setText(context.getResources().getString(R.string.level_50));
        } else if (db < 70) {
            textView.setText(context.getResources().getString(R.string.level_60));
        } else if (db < 80) {
            textView.setText(context.getResources().getString(R.string.level_70));
        } else if (db < 90) {
            textView.setText(context.getResources().getString(R.string.level_80));
        } else if (db < 100) {
            textView.setText(context.getResources().getString(R.string.level_90));
        } else if (db < 110) {
            textView.setText(context.getResources().getString(R.string.level_100));
        } else if (db < 120) {
            textView.setText(context.getResources().getString(R.string.level_110));
        } else {
            textView.setText(context.getResources().getString(R.string.level_120));
        }
    }

}
