/*
 * Returns the display density factor from the default display's metrics, read fresh on each call
 * rather than cached as DisplayUtils does.
 */
package app.soundmeter.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenDensity {

    public static float getDisplayDensity(Context context) {
        // An Activity is swapped for its application context before the window service is fetched.
        Context applicationContext = context instanceof Activity ? context.getApplicationContext() : context;

        WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }
}
