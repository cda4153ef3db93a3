/*
 * Drives the sound meter's main screen: a 200 ms loop on the main looper, running between onResume
 * and onPause, copies the level, min/avg/max, elapsed time and state from RecorderService's static
 * fields into the views and feeds new samples to the chart. Buttons reach the service only through
 * startService intents carrying a command code under "sound_meter_service_one", and the service
 * reports back through a broadcast that this screen's receiver handles from onCreate to onDestroy.
 * Marks are kept in one list, written to the "mark_information" preference and given to the chart
 * on every change. isLightTheme and readMarks are static so the other screens use them too.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.soundmeter.util.NoiseLevelIcons;
import app.soundmeter.util.PermissionGroups;
import app.soundmeter.util.TimeFormatter;

import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.dialog.DbWarningDialog;
import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.dialog.MarkDialog;
import cn.fenvaro.tools.soundmeter.models.SettingItem;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import cn.fenvaro.tools.soundmeter.views.MySpectrumView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the live level, its name and icon, min/avg/max, the elapsed time and the chart,
 * read from RecorderService's statics every 200 ms, and the buttons that command the service. The
 * session's marks live as a Gson list in the "mark_information" preference, which RecorderService
 * saves with the session.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult to retry the start.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    private TextView dbView;
    private TextView levelView;
    private ImageView levelIcon;
    private TextView timeView;
    private TextView minView;
    private TextView avgView;
    private TextView maxView;
    private Button startButton;
    private Button stopButton;
    private MySpectrumView spectrumView;
    private SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The recordTime of the last sample given to the chart; -1 means the chart holds no session.
     */
    private long lastSampleTime = -1;
    private boolean lightTheme;
    /**
     * Marks of the current session, written to preferences after each change.
     */
    private List<SettingItem> marks;
    /**
     * Non-null only between a saving stop and the broadcast that ends the session.
     */
    private DialogLoading savingDialog;

    /**
     * Reposts itself every 200 ms; onPause removes it, so polling stops while the screen is
     * hidden.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 200);
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is absent, which matches no branch and only refreshes.
            int action = intent.getIntExtra("is_change_ui", -1);
            // 57 only shows the time-limit toast; the views still refresh below.
            if (action == 57) {
                Toast.makeText(MainActivity.this, R.string.time_limit, Toast.LENGTH_LONG).show();
            } else if (action == 4 || action == 203 || action == 0) {
                // Also empties marks, the list the chart holds.
                spectrumView.reset();
                // Back to -1, so the next recording starts a fresh chart and refresh does not
                // reset it again.
                lastSampleTime = -1;
                if (savingDialog != null) {
                    savingDialog.dismiss();
                    savingDialog = null;
                }
            }
            // Refreshes at once instead of waiting for the next 200 ms tick; this also runs while
            // the screen is paused.
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dbView = findViewById(R.id.main_tv_db);
        levelView = findViewById(R.id.main_tv_level);
        levelIcon = findViewById(R.id.main_iv_level);
        timeView = findViewById(R.id.main_tv_time);
        minView = findViewById(R.id.main_tv_min);
        avgView = findViewById(R.id.main_tv_avg);
        maxView = findViewById(R.id.main_tv_max);
        startButton = findViewById(R.id.main_btn_start);
        stopButton = findViewById(R.id.main_btn_stop);
        spectrumView = findViewById(R.id.main_spectrum);
        lightTheme = isLightTheme(this);
        spectrumView.setIsLight(lightTheme);
        // An empty preference gives an empty list through readMarks, so marks is never null.
        marks = readMarks(preferences.getString("mark_information", ""));
        spectrumView.setMarkList(marks);
        findViewById(R.id.main_btn_history).setOnClickListener(v ->
                startActivity(new Intent(this, HistoryActivity.class)));

        startButton.setOnClickListener(v -> onStartClick());
        stopButton.setOnClickListener(v -> {
            // Read at press time, so the switch position at stop decides both the is_save_recorder
            // flag and whether the saving dialog shows.
            boolean isMedia = preferences.getBoolean("isMedia", false);
            Intent intent = command(202);
            intent.putExtra("is_save_recorder", isMedia);
            startService(intent);
            if (isMedia) {
                // Shown until the service broadcasts that the session is saved.
                savingDialog = DialogLoading.showLoading(new WeakReference<Context>(this), lightTheme,
                        getString(R.string.saving), false, false);
            }
        });
        findViewById(R.id.main_btn_mark).setOnClickListener(v -> addMark());
        findViewById(R.id.main_btn_discard).setOnClickListener(v -> confirmDiscard());
        // The dialog starts at the current threshold and writes the chosen value to warning_value,
        // which refresh reads on its next pass.
        findViewById(R.id.main_btn_warning).setOnClickListener(v -> new DbWarningDialog(this, lightTheme,
                warningLevel(),
                value -> preferences.edit().putInt("warning_value", value).apply()).show());
        Switch mediaSwitch = findViewById(R.id.main_sw_media);
        mediaSwitch.setChecked(preferences.getBoolean("isMedia", false));
        // Stored at once; the stop button reads it again on each press.
        mediaSwitch.setOnCheckedChangeListener((button, checked) ->
                preferences.edit().putBoolean("isMedia", checked).apply());

        IntentFilter filter = new IntentFilter("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
        // From API 33 the not-exported flag keeps other apps' broadcasts out; older versions only
        // have the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * The app's screens are light unless the system is in night mode.
     */
    public static boolean isLightTheme(Context context) {
        // Keeps only the night bits of uiMode; any value other than night-yes, undefined included,
        // counts as light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A session's marks from their Gson list; empty when there are none.
     */
    public static List<SettingItem> readMarks(String json) {
        List<SettingItem> marks = new Gson().fromJson(json, new TypeToken<List<SettingItem>>() {
        }.getType());
        // Gson gives null for an empty string, as when no marks are stored yet, so callers get an
        // empty ArrayList that addMark can append to.
        return marks == null ? new ArrayList<>() : marks;
    }

    private Intent command(int code) {
        // Every command to RecorderService is this intent with a different code.
        return new Intent(this, RecorderService.class).putExtra("sound_meter_service_one", code);
    }

    /**
     * Pauses while recording; else asks for the microphone first, then starts (100) or resumes
     * (200).
     */
    private void onStartClick() {
        if (RecorderService.state == 1) {
            startService(command(201));
        } else if (ContextCompat.checkSelfPermission(this, PermissionGroups.recordAudioPermission[0])
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PermissionGroups.recordAudioPermission,
                    REQUEST_RECORD_AUDIO);
        } else {
            // A state other than 0 and 1 here means a session exists but is not recording, so it
            // resumes with 200.
            startService(command(RecorderService.state == 0 ? 100 : 200));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, as onStartClick checks only the first permission. On a
        // grant the start is retried and now passes the permission test.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onStartClick();
        }
    }

    /**
     * While recording, marks the current time (in tenths of a second) and level, then asks for its
     * label.
     */
    private void addMark() {
        // Marks only while recording; presses when paused or idle do nothing.
        if (RecorderService.state != 1) {
            return;
        }
        SettingItem mark = new SettingItem();
        // recordTime is in milliseconds: 12345 ms gives index 123, and the dialog below gets 123 /
        // 10 = 12 seconds.
        mark.setIndex((int) (RecorderService.recordTime / 100));
        mark.setLevel((int) RecorderService.currentValue);
        marks.add(mark);
        // Saved before the dialog, so the mark is kept without a label if the dialog is closed
        // unconfirmed.
        saveMarks();
        new MarkDialog(this, this, lightTheme, mark.getIndex() / 10, mark.getLevel(), "", false,
                new MarkDialog.MarkActionListener() {
                    @Override
                    public void onConfirm(String newMark) {
                        mark.setLabel(newMark);
                        saveMarks();
                    }

                    @Override
                    public void onDelete() {
                    }
                }).show();
    }

    private void saveMarks() {
        // The whole list is rewritten each time and handed to the chart again.
        preferences.edit().putString("mark_information", new Gson().toJson(marks)).apply();
        spectrumView.setMarkList(marks);
    }

    /**
     * The level from which the reading shows in the warning colour; 85 dB until the user sets one.
     */
    private int warningLevel() {
        return preferences.getInt("warning_value", 85);
    }

    private void confirmDiscard() {
        // Nothing to discard while idle.
        if (RecorderService.state == 0) {
            return;
        }
        new CommonDialog(this, lightTheme, false, getString(R.string.discard_title),
                getString(R.string.discard_describe), getString(R.string.discard),
                new CommonDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The receiver also resets the chart when it gets broadcast value 203.
                        startService(command(203));
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
    }

    private void refresh() {
        int state = RecorderService.state;
        // Truncated, not rounded: 84.9 shows as 84 and stays under the default 85 threshold.
        int db = (int) RecorderService.currentValue;
        dbView.setText(String.valueOf(db));
        // At or above the threshold the reading turns the warning colour: with the default 85, a
        // reading of 85 is coloured.
        dbView.setTextColor(getResources().getColor(db >= warningLevel()
                ? R.color.db_warning : lightTheme ? R.color.theme_02_default_text : R.color.theme_04_default_text));
        TimeFormatter.setLevelText(this, levelView, db);
        NoiseLevelIcons.setLevelIcon(db, levelIcon);
        minView.setText(TimeFormatter.formatDecibel(RecorderService.minValue));
        avgView.setText(TimeFormatter.formatDecibel(RecorderService.avgValue));
        maxView.setText(TimeFormatter.formatDecibel(RecorderService.maxValue));
        // Idle shows 00:00 whatever recordTime still holds.
        timeView.setText(TimeFormatter.format(state == 0 ? 0 : RecorderService.recordTime));
        startButton.setText(state == 1 ? R.string.pause : R.string.start);
        stopButton.setEnabled(state != 0);
        if (state == 0 && lastSampleTime != -1) {
            // Idle with a session still drawn: drop its samples and marks. After a microphone
            // failure no broadcast does this.
            spectrumView.reset();
            lastSampleTime = -1;
        }
        // Polling every 200 ms can see the same recordTime twice; comparing with lastSampleTime
        // adds each value once, so if recordTime is 3000 on two passes only the first adds a
        // sample.
        if (state == 1 && RecorderService.recordTime != lastSampleTime) {
            lastSampleTime = RecorderService.recordTime;
            spectrumView.addSample(RecorderService.currentValue, RecorderService.recordTime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the views update as soon as the screen shows.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stays live while the screen is
        // paused.
        unregisterReceiver(stateReceiver);
    }
}
