/*
 * Exercises MainActivity while recording, using the fake microphone that feed pushes amplitudes
 * into, along with the helpers that start a session, add a labelled mark and wait for the saved
 * row. The tests cover marks drawn on the spectrum and saved as JSON, and discarding a session.
 * They also cover the loading dialog while the WAV is saved, including after the activity is
 * recreated, and closing a cancelable loading dialog with back. The last two check the night-mode
 * text contrast and the stored warning level that colours the reading. Tests that build a fresh
 * screen assign it to main, which the helpers read.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import cn.fenvaro.tools.soundmeter.AppTestSupport;
import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.models.RecordItem;
import cn.fenvaro.tools.soundmeter.models.SettingItem;
import cn.fenvaro.tools.soundmeter.recordmanager.RecordController;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import db.HistoryDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    /**
     * A steady amplitude reads as 20 times log10 of it: 100 gives 40 dB and 3162 gives 70.0 dB.
     */
    private static final int DB_40 = 100;
    private static final int DB_70 = 3162;

    /**
     * Each test here saves at most one session, so index 0 is the one just stopped.
     */
    private RecordItem savedRow() {
        return HistoryDatabase.getInstance(app).getAllRecords().get(0);
    }

    @Test
    public void marksMadeWhileRecordingAreDrawnAndSavedWithTheirLabels() throws Exception {
        startFromMainScreen();
        // After five feeds at 40 dB the mark lands at spectrum index 10 with level 40.
        feed(DB_40, 5);
        markAs("door");

        // Read by reflection from the spectrum view: the same list object the view draws from, so
        // it can be checked again after stop.
        @SuppressWarnings("unchecked")
        List<SettingItem> drawn = (List<SettingItem>) field(main.findViewById(R.id.main_spectrum), "markers");
        assertEquals(1, drawn.size());
        assertEquals(10, drawn.get(0).getIndex());
        assertEquals(40, drawn.get(0).getLevel());

        feed(DB_40, 1);
        stopAndWaitForRow();
        // The saved mark keeps the index, level and label it was drawn with.
        assertEquals("[{\"index\":10,\"level\":40,\"label\":\"door\"}]", savedRow().getMark());
        // Stopping clears the drawn list in place.
        assertTrue(drawn.isEmpty());
    }

    @Test
    public void discardDropsTheSession() throws Exception {
        startFromMainScreen();
        feed(DB_40, 5);
        // Captured before discarding, since discard deletes the file and the test then checks it
        // is gone.
        String path = RecordController.getRecordPath();
        main.findViewById(R.id.main_btn_discard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_tv_ok).performClick();
        // Runs the service start the confirmed discard queued, so the checks below see the state
        // after the service handled it.
        runStartedServices();

        // State 0 is idle, and the clock and start button are reset for a new session.
        assertEquals(0, RecorderService.state);
        assertTrue(HistoryDatabase.getInstance(app).getAllHistory().isEmpty());
        assertFalse(new File(path).exists());
        assertEquals("00:00", shown(R.id.main_tv_time));
        assertEquals(app.getString(R.string.start), shown(R.id.main_btn_start));
    }

    @Test
    public void withSaveAudioOnStopShowsLoadingUntilTheWavIsSaved() throws Exception {
        startFromMainScreen();
        // The switch writes isMedia to the default preferences, which decides whether the stopped
        // session keeps its audio.
        main.findViewById(R.id.main_sw_media).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isMedia", false));
        feed(DB_40, 5);

        main.findViewById(R.id.main_btn_stop).performClick();
        // The loading dialog is up before the service runs, and closes only once the save
        // completes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading && loading.isShowing());
        runStartedServices();
        waitUntil(() -> !loading.isShowing());
        assertTrue(savedRow().getPath().endsWith(".wav"));
        assertTrue(new File(savedRow().getPath()).exists());
    }

    @Test
    public void savingShowsLoadingAgainAfterTheScreenTurnedWhileSaving() throws Exception {
        startFromMainScreen();
        main.findViewById(R.id.main_sw_media).performClick();
        feed(DB_40, 5);
        main.findViewById(R.id.main_btn_stop).performClick();
        // The screen turns while the session is saved, so its loading dialog is never dismissed.
        main = mainScreen.recreate().get();
        runStartedServices();
        waitUntil(() -> !HistoryDatabase.getInstance(app).getAllHistory().isEmpty());

        // Lets a second of main-looper time pass before the next start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.main_btn_start).performClick();
        runStartedServices();
        feed(DB_40, 5);
        main.findViewById(R.id.main_btn_stop).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The new dialog belongs to the recreated activity; a dialog wraps its activity in a
        // themed context, hence getBaseContext.
        assertSame(main, ((ContextWrapper) loading.getContext()).getBaseContext());
    }

    @Test
    public void aCancelableLoadingClosesOnBack() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These arguments give a cancelable loading dialog on main.
        Dialog loading = DialogLoading.showLoading(new WeakReference<Context>(main), true, "", true, false);
        idle();
        // Back is sent as a down and an up event, because a dialog acts on back when the key is
        // released.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(loading.isShowing());
    }

    @Test
    @Config(qualifiers = "night")
    public void inNightModeTheReadingStandsOutOnADarkWindow() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(R.id.main_tv_db);
        TypedValue window = new TypedValue();
        // With resolveRefs true, a colour resource resolves to its value in window.data, the
        // colour the contrast is measured against.
        main.getTheme().resolveAttribute(android.R.attr.windowBackground, window, true);
        int reading = ((TextView) main.findViewById(R.id.main_tv_db)).getCurrentTextColor();
        assertEquals(app.getColor(R.color.theme_04_default_text), reading);
        // 4.5 to 1 is the WCAG AA contrast minimum for normal text.
        assertTrue(ColorUtils.calculateContrast(reading, window.data) > 4.5);
    }

    @Test
    public void warningLevelIsKeptAndColoursTheReading() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_warning).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The warning level defaults to 85 before anything is stored.
        assertEquals("85", ((TextView) dialog.findViewById(R.id.dialog_db_warning_tv_warning_value)).getText());
        ((SeekBar) dialog.findViewById(R.id.dialog_db_warning_seekbar)).setProgress(50);
        // Progress 50, set just above, is read back as 70 once the screen is opened again.
        dialog.findViewById(R.id.dialog_db_warning_tv_ok).performClick();

        // Finishing and starting a new main screen proves the level was stored, not just held by
        // the old activity.
        main.finish();
        startFromMainScreen();
        main.findViewById(R.id.main_btn_warning).performClick();
        assertEquals("70", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_db_warning_tv_warning_value)).getText());

        TextView reading = main.findViewById(R.id.main_tv_db);
        feed(DB_70, 1);
        assertEquals("70", shown(R.id.main_tv_db));
        // A reading equal to the 70 dB warning level already takes the warning colour; at 40 dB
        // the reading goes back to the theme text colour.
        assertEquals(app.getColor(R.color.db_warning), reading.getCurrentTextColor());
        feed(DB_40, 1);
        assertEquals("40", shown(R.id.main_tv_db));
        assertEquals(app.getColor(R.color.theme_02_default_text), reading.getCurrentTextColor());
    }
}
