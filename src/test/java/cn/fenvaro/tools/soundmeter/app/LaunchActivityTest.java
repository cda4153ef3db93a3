/*
 * Checks that the splash screen, after onCreate alone, starts MainActivity exactly 3500 ms later:
 * nothing is started at 3499 ms, and the start comes at 3500. The main screen is then built from
 * that intent and its text printed.
 */
package cn.fenvaro.tools.soundmeter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.fenvaro.tools.soundmeter.AppTestSupport;
import cn.fenvaro.tools.soundmeter.activity.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends AppTestSupport {

    /** The README's start command runs this: it prints what the main screen shows. */
    @Test
    public void splashOpensMainScreenAfterThreeAndAHalfSeconds() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        // Main-looper time is advanced by hand; 3499 plus 1 ms pins the delay to exactly 3500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3499));
        assertNull(shadowOf(launch).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the real start intent, so the main screen gets whatever extras the splash
        // screen put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Main screen: " + textOf(main.getWindow().getDecorView()));
    }
}
