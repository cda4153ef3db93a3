package cn.fenvaro.tools.soundmeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordItem;
import cn.fenvaro.tools.soundmeter.recordmanager.RecordController;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import com.google.gson.Gson;

import db.HistoryDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared ground for the app's Robolectric tests: statics cleared between tests, a microphone fed
 * with test windows, and RecorderService run on the intents the app starts it with.
 */
public abstract class AppTestSupport {

    protected Application app;
    protected final FakeMicrophone microphone = new FakeMicrophone();
    protected ServiceController<RecorderService> service;
    protected MainActivity main;
    protected ActivityController<MainActivity> mainScreen;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatic("db.HistoryDatabase", "instance", null);
        resetStatic("util.ClickUtils", "lastClickTime", 0L);
        resetStatic("cn.fenvaro.tools.soundmeter.dialog.DialogLoading", "instance", null);
        RecorderService.state = 0;
        RecorderService.currentValue = RecorderService.minValue = RecorderService.maxValue = 0;
        RecorderService.avgValue = RecorderService.sumValue = 0;
        RecorderService.sampleCount = 0;
        RecorderService.recordTime = 0;
        ShadowAudioRecord.setSource(microphone);
    }

    @After
    public void tearDownService() {
        if (service != null) {
            service.destroy();
        }
    }

    private static void resetStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void grantMicrophone() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /** Opens the main screen with the microphone granted and presses start. */
    protected MainActivity startFromMainScreen() {
        grantMicrophone();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        main.findViewById(R.id.main_btn_start).performClick();
        runStartedServices();
        return main;
    }

    /** Presses stop on the main screen and waits until the session's row is saved. */
    protected void stopAndWaitForRow() throws InterruptedException {
        main.findViewById(R.id.main_btn_stop).performClick();
        runStartedServices();
        waitUntil(() -> !HistoryDatabase.getInstance(app).getAllHistory().isEmpty());
    }

    /** Presses Mark on the main screen and confirms the mark with this label. */
    protected void markAs(String label) {
        main.findViewById(R.id.main_btn_mark).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_mark_et_mark)).setText(label);
        dialog.findViewById(R.id.dialog_mark_tv_ok).performClick();
    }

    /** What the main screen shows in this view after its next refresh. */
    protected String shown(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Hands every intent the app started RecorderService with to one running service, as Android
     * would.
     */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(RecorderService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; the reading thread works meanwhile.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    /**
     * Feeds windows of 200 ms of a steady tone of this amplitude and waits until the service has
     * counted them.
     */
    protected void feed(int amplitude, int windows) throws InterruptedException {
        // A session that is not recording yet starts from 0, whatever the last one left.
        long expected = (RecorderService.state == 0 ? 0 : RecorderService.recordTime) + windows * 200L;
        for (int i = 0; i < windows; i++) {
            short[] window = new short[RecordController.WINDOW_SAMPLES];
            for (int j = 0; j < window.length; j++) {
                window[j] = (short) (j % 2 == 0 ? amplitude : -amplitude);
            }
            microphone.windows.add(window);
        }
        waitUntil(() -> RecorderService.state == 1 && RecorderService.recordTime >= expected);
    }

    /** A session as RecorderService saves it: 2:05 long, min 40, avg 55.5, max 70. */
    protected static RecordItem session(String title, long startTime) {
        RecordItem item = new RecordItem();
        item.setTitle(title);
        item.setStartTime(startTime);
        item.setDuration(125_000);
        item.setMinValue(40);
        item.setAvgValue(55.5f);
        item.setMaxValue(70);
        return item;
    }

    protected void saveSession(RecordItem item) {
        HistoryRecord record = new HistoryRecord();
        record.setHistoryJson(new Gson().toJson(item));
        HistoryDatabase.getInstance(app).insertHistory(record);
    }

    /** A mono 16-bit WAV file as RecordController writes it, one steady tone per 200 ms window. */
    protected File writeWav(int... windowAmplitudes) throws IOException {
        int dataSize = windowAmplitudes.length * RecordController.WINDOW_SAMPLES * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RecordController.SAMPLE_RATE)
                .putInt(RecordController.SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        for (int amplitude : windowAmplitudes) {
            for (int j = 0; j < RecordController.WINDOW_SAMPLES; j++) {
                wav.putShort((short) (j % 2 == 0 ? amplitude : -amplitude));
            }
        }
        File file = File.createTempFile("session", ".wav", app.getFilesDir());
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** A private field of the app's, read as the screen holds it. */
    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Every text the view tree shows, joined by spaces. */
    protected static String textOf(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** A microphone that gives the queued windows, and nothing while none is queued. */
    protected static class FakeMicrophone implements ShadowAudioRecord.AudioRecordSource {
        public final BlockingQueue<short[]> windows = new LinkedBlockingQueue<>();
        public volatile boolean broken;
        private short[] current;
        private int position;

        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
            if (broken) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
            try {
                if (current == null || position == current.length) {
                    current = windows.poll(10, TimeUnit.MILLISECONDS);
                    position = 0;
                    if (current == null) {
                        return 0;
                    }
                }
            } catch (InterruptedException e) {
                return 0;
            }
            int count = Math.min(size, current.length - position);
            System.arraycopy(current, position, audioData, offset, count);
            position += count;
            return count;
        }
    }
}
