/*
 * Reads display facts: screen width in pixels, whether layout should run right to left, and
 * dp-to-pixel conversion using a density cached after first use.
 */
package app.soundmeter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class DisplayUtils {

    /**
     * Zero until the first getDensity call; after that it is never refreshed, whatever context is
     * passed.
     */
    private static float cachedDensity;

    private static float getDensity(Context context) {
        if (cachedDensity < 0.01) {
            cachedDensity = context.getResources().getDisplayMetrics().density;
        }
        return cachedDensity;

    }

    public static int getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    public static boolean isRtlLayout(Context context) {
        boolean isRtlEnabled = (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_SUPPORTS_RTL) == ApplicationInfo.FLAG_SUPPORTS_RTL;

        boolean isLayoutRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_RTL;

        return isRtlEnabled && isLayoutRtl;
    }

    public static int dpToPx(Context context, float dp) {
        float density = getDensity(context);
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // px.
        return (int)(dp * density + 0.5f);
    }

}
