/*
 * Runs RecorderService end to end with the fake microphone that feed fills, and checks that
 * readings reach the main screen, the foreground notification and two home-screen widgets. Other
 * tests pause from a widget, stop with and without saving the WAV, and shift readings by the
 * stored calibration. The rest refuse to record without the microphone permission and end a
 * session whose microphone stops delivering. They read the static RecorderService.state, where 0
 * is idle and 2 paused, along with RecordController's start time and file path.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.fenvaro.tools.soundmeter.AppTestSupport;
import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordItem;
import cn.fenvaro.tools.soundmeter.views.SoundRecordWidgetOne;
import cn.fenvaro.tools.soundmeter.views.SoundRecordWidgetTwo;

import com.google.gson.Gson;

import db.HistoryDatabase;
import fenvaro.app.tools.soundmeter.noisedetector.R;
import util.AudioUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends AppTestSupport {

    // A steady tone of amplitude A measures 20 * log10(A) dB.
    private static final int DB_40 = 100;
    private static final int DB_70 = 3162;

    /**
     * The last foreground notification of the service controller that a started session runs in.
     */
    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private String notificationText() {
        // The notification's RemoteViews are inflated so their text can be read like any view.
        return textOf(notification().contentView.apply(app, null));
    }

    @Test
    public void measuresLevelsOnMainScreenNotificationAndWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Both widgets exist before the session starts, so they are updated from its first
        // readings.
        int small = widgets.createWidget(SoundRecordWidgetOne.class, R.layout.widget_one_layout);
        int large = widgets.createWidget(SoundRecordWidgetTwo.class, R.layout.widget_two_layout);
        startFromMainScreen();

        feed(DB_40, 5);
        assertEquals("40", shown(R.id.main_tv_db));
        feed(DB_70, 5);
        assertEquals("70", shown(R.id.main_tv_db));
        assertEquals(app.getString(R.string.level_70), shown(R.id.main_tv_level));
        // Five readings at 40 and five at 70 give min 40, max 70, and an average of (5 times 40
        // plus 5 times 70) over 10, which is 55.
        assertEquals("40.0", shown(R.id.main_tv_min));
        assertEquals("55.0", shown(R.id.main_tv_avg));
        assertEquals("70.0", shown(R.id.main_tv_max));
        // Ten readings make two seconds of recording.
        assertEquals("00:02", shown(R.id.main_tv_time));

        // Widgets and notification update asynchronously, so the test polls until all three show
        // 70.
        waitUntil(() -> textOf(widgets.getViewFor(small)).contains("70 dB")
                && textOf(widgets.getViewFor(large)).contains("70 dB")
                && notificationText().contains("70"));
        assertTrue(notificationText().contains(app.getString(R.string.level_70)));
    }

    @Test
    public void pauseStopsTheClockUntilResumed() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int small = widgets.createWidget(SoundRecordWidgetOne.class, R.layout.widget_one_layout);
        startFromMainScreen();
        feed(DB_40, 5);

        // The widget's button pauses while recording.
        widgets.getViewFor(small).findViewById(R.id.widget_iv_operation).performClick();
        // The widget click only queues a service start; running it applies the pause.
        runStartedServices();
        assertEquals(2, RecorderService.state);
        // A paused session's notification is no longer ongoing, so it can be swiped away.
        assertFalse((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notificationText().contains("00:01"));
        // Three idle seconds leave the clock at 00:01, so paused time is not counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:01", shown(R.id.main_tv_time));
        assertEquals(app.getString(R.string.start), shown(R.id.main_btn_start));

        main.findViewById(R.id.main_btn_start).performClick();
        runStartedServices();
        feed(DB_40, 5);
        // Resuming continues from 00:01 rather than restarting at 00:00.
        assertEquals("00:02", shown(R.id.main_tv_time));
    }

    @Test
    public void stopSavesTheSessionWithItsWavFile() throws Exception {
        // Saving audio is switched on before the session starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isMedia", true).apply();
        startFromMainScreen();
        long startTime = RecordController.getStartTime();
        feed(DB_40, 5);
        feed(DB_70, 5);

        stopAndWaitForRow();

        List<HistoryRecord> rows = HistoryDatabase.getInstance(app).getAllHistory();
        assertEquals(1, rows.size());
        RecordItem item = new Gson().fromJson(rows.get(0).getHistoryJson(), RecordItem.class);
        assertEquals(startTime, item.getStartTime());
        // Ten readings give 2000 ms, and the saved WAV reads back as the same 2000 ms.
        assertEquals(2000, item.getDuration());
        assertEquals(40, item.getMinValue(), 0);
        assertEquals(55, item.getAvgValue(), 0);
        assertEquals(70, item.getMaxValue(), 0);
        // An average of 55 falls in the level_50 band.
        assertEquals(app.getString(R.string.level_50), item.getStatus());
        assertTrue(new File(item.getPath()).exists());
        assertEquals(2000, AudioUtils.getDuration(item.getPath()));
        // After saving, the service goes back to idle and its maximum resets to 0.
        waitUntil(() -> RecorderService.state == 0 && RecorderService.maxValue == 0);
    }

    @Test
    public void stopWithoutSaveAudioKeepsNoFile() throws Exception {
        startFromMainScreen();
        feed(DB_40, 5);
        // Captured while recording: without isMedia the file is removed after stop, and the saved
        // path is null.
        String path = RecordController.getRecordPath();
        stopAndWaitForRow();

        RecordItem item = new Gson().fromJson(
                HistoryDatabase.getInstance(app).getAllHistory().get(0).getHistoryJson(), RecordItem.class);
        assertNull(item.getPath());
        assertFalse(new File(path).exists());
    }

    @Test
    public void calibrationShiftsReadingsCutTowardZeroAndFloorsAtZero() throws Exception {
        startFromMainScreen();
        // The calibration is changed mid-session and still applies to the next reading: 40 plus
        // 5.9 is 45.9, shown as 45.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("calibrateValue", 5.9f).apply();
        feed(DB_40, 1);
        assertEquals("45", shown(R.id.main_tv_db));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("calibrateValue", -50f).apply();
        // 40 minus 50 would be -10, which is floored to 0.
        feed(DB_40, 1);
        assertEquals("0", shown(R.id.main_tv_db));
    }

    @Test
    public void withoutMicrophonePermissionNothingIsRecorded() {
        // As from a widget: the start reaches the service directly.
        service = Robolectric.buildService(RecorderService.class,
                new Intent(app, RecorderService.class).putExtra("sound_meter_service_one", 100)).create();
        // With no RECORD_AUDIO grant, the service only shows the permission toast, stays idle and
        // never makes a controller.
        service.startCommand(0, 1);
        assertEquals(app.getString(R.string.microphone_permission, app.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, RecorderService.state);
        assertNull(service.get().recordController);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From the main screen, start asks for the permission instead of starting the service.
        main.findViewById(R.id.main_btn_start).performClick();
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void microphoneThatStopsDeliveringEndsTheSessionAndItsMarks() throws Exception {
        startFromMainScreen();
        feed(DB_40, 2);
        assertEquals("40", shown(R.id.main_tv_db));
        markAs("lost");
        List<?> drawn = (List<?>) field(main.findViewById(R.id.main_spectrum), "markers");
        assertEquals(1, drawn.size());
        // Once the fake microphone stops delivering, the service ends the session on its own,
        // saving no row and deleting its file.
        microphone.broken = true;
        waitUntil(() -> RecorderService.state == 0);
        assertTrue(HistoryDatabase.getInstance(app).getAllHistory().isEmpty());
        assertFalse(new File(RecordController.getRecordPath()).exists());
        assertEquals("00:00", shown(R.id.main_tv_time));
        // The spectrum's marks are cleared along with the failed session.
        assertTrue(drawn.isEmpty());

        // The next session starts empty and saves only its own mark.
        microphone.broken = false;
        // Lets a second of main-looper time pass before the next start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.main_btn_start).performClick();
        runStartedServices();
        feed(DB_40, 2);
        markAs("kept");
        stopAndWaitForRow();
        // Two readings put the mark at index 4, and the failed session's mark is not carried over.
        assertEquals("[{\"index\":4,\"level\":40,\"label\":\"kept\"}]",
                HistoryDatabase.getInstance(app).getAllRecords().get(0).getMark());
    }
}
