/*
 * Starts another activity for a result with a bottom-to-top entry animation, either plainly or
 * carrying an id and a position array. Both paths set the boolean extra hasSelectedId, so the
 * opened activity can tell whether the id and position extras are present.
 */
package app.soundmeter.util;

import android.app.Activity;
import android.content.Intent;

import fenvaro.app.tools.soundmeter.noisedetector.R;

public class ActivityNavigator {

    /**
     * Shared request code for both launches; results come back to the caller's onActivityResult
     * under this value.
     */
    public static int requestCode = 123;

    public static void openActivity(Activity activity, Class activityClass){
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("hasSelectedId", false);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.from_bottom_to_top, R.anim.anim_silent);
    }

    public static void openActivityWithSelection(Activity activity,
                                                 Class activityClass,
                                                 int id,
                                                 int[] selectedItemPosition) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("id", id);
        intent.putExtra("jump_to_selected_item_position", selectedItemPosition);
        intent.putExtra("hasSelectedId", true);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.from_bottom_to_top, R.anim.anim_silent);
    }
}
