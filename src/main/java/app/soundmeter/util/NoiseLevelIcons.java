package app.soundmeter.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import androidx.core.content.res.ResourcesCompat;

/**
 * Maps decibel readings to a level drawable icon.
 */
public class NoiseLevelIcons {

    /** Picks the icon for {@code db} and sets it on {@code imageView}. */
    public static void setLevelIcon(int db, ImageView imageView) {
        // Bands include their lower bound and exclude their upper one, so 30 dB gets the whisper
        // icon. A negative reading fails this test and falls to the next branch, so -5 dB shows
        // the whisper icon rather than the leaves.
        if (db >= 0 && db < 30) {
            // 0 – 30 dB → leaves falling
            imageView.setImageResource(R.drawable.ic_db_leaves_fall);
        } else if (db < 40) {
            // 30 – 40 dB, and any negative reading → whisper
            imageView.setImageResource(R.drawable.ic_db_quiet_whisper);
        } else if (db < 50) {
            // 40 – 50 dB → quiet park
            imageView.setImageResource(R.drawable.ic_db_quiet_park);
        } else if (db < 60) {
            // 50 – 60 dB → library
            imageView.setImageResource(R.drawable.ic_db_quiet_library);
        } else if (db < 70) {
            // 60 – 70 dB → normal conversation
            imageView.setImageResource(R.drawable.ic_db_conversation);
        } else if (db < 80) {
            // 70 – 80 dB → busy traffic
            imageView.setImageResource(R.drawable.ic_db_busy_traffic);
        } else if (db < 90) {
            // 80 – 90 dB → alarm clock
            imageView.setImageResource(R.drawable.ic_db_alarm_clock);
        } else if (db < 100) {
            // 90 – 100 dB → factory / industrial
            imageView.setImageResource(R.drawable.ic_db_factory);
        } else if (db < 110) {
            // 100 – 110 dB → subway train
            imageView.setImageResource(R.drawable.ic_db_subway_train);
        } else if (db < 120) {
            // 110 – 120 dB → rock music
            imageView.setImageResource(R.drawable.ic_db_rock_music);
        } else {
            // ≥ 120 dB → thunder / extreme
            imageView.setImageResource(R.drawable.ic_db_thunder);
        }
    }

    /** Tints the drawable {@code resId} then sets it on {@code imageView}. */
    public static void setTintedIcon(Context context, int resId, ImageView imageView, int colorRes) {
        // colorRes is passed to the tinter unchanged. The tinted result replaces whatever the view
        // showed before.
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);
        drawable = DrawableTinter.tint(drawable, colorRes);
        imageView.setImageDrawable(drawable);
    }
}
