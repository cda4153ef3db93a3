/*
 * Opens the privacy activity with a plain intent and checks both buttons. Agree stores accepted
 * version 1 under privacy_agreed_version, starts MainActivity and finishes; decline finishes
 * without starting anything.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import cn.fenvaro.tools.soundmeter.AppTestSupport;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainlandPrivacyActivityTest extends AppTestSupport {

    private MainlandPrivacyActivity open() {
        // As LaunchActivity.startPrivacyActivity starts it.
        return Robolectric.buildActivity(MainlandPrivacyActivity.class,
                new Intent(app, MainlandPrivacyActivity.class)).setup().get();
    }

    @Test
    public void agreeStoresTheVersionAndOpensMainScreen() {
        MainlandPrivacyActivity privacy = open();
        // Text of every view in the window; it must name the versioned policy and show where its
        // full text is published.
        String shown = textOf(privacy.getWindow().getDecorView());
        assertTrue(shown.contains("SoundMeter1"));
        assertTrue(shown.contains("https://privacy-policy.example/text/SoundMeter1.txt"));

        privacy.findViewById(R.id.privacy_btn_agree).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        // The default 0 is returned when the key is missing, so reading 1 proves agree wrote it.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("privacy_agreed_version", 0));
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void declineClosesTheApp() {
        MainlandPrivacyActivity privacy = open();
        privacy.findViewById(R.id.privacy_btn_decline).performClick();
        // Null means no activity was started at all.
        assertNull(shadowOf(privacy).getNextStartedActivity());
        assertTrue(privacy.isFinishing());
    }
}
