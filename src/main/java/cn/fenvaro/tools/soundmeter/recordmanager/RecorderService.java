/*
 * Runs sound level recording as an Android service. Integer command codes arrive in onStartCommand
 * and start, pause or stop a RecordController, which calls back into onRecordingUpdate with its
 * state, elapsed time and level. Each reading is calibrated and folded into static running min,
 * max and average values that other classes read directly, while the home-screen widgets, the
 * notification and app broadcasts follow the state. When a session stops, its statistics are saved
 * as a JSON history row and then reset.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.fenvaro.tools.soundmeter.app.MyApplication;
import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordItem;
import cn.fenvaro.tools.soundmeter.views.SoundRecordWidgetOne;
import cn.fenvaro.tools.soundmeter.views.SoundRecordWidgetTwo;

import com.google.gson.Gson;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import db.HistoryDatabase;
import pro.ProVersion;
import util.AudioUtils;
import util.ClickUtils;
import app.soundmeter.util.NotificationHelper;
import app.soundmeter.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class RecorderService extends Service implements RecordController.RecordListener {
    // 0: 空闲, 1: 录音中, 2: 暂停
    public static int state;
	private SoundRecordWidgetOne widgetOne;
	private SoundRecordWidgetTwo widgetTwo;
	private NotificationManager notificationManager;
	/**
	 * Whole seconds of the duration at the last widget and notification refresh, used to limit
	 * those refreshes to one per second.
	 */
	private long lastSecond;
    /**
     * Created lazily by getRecordController and cleared in onDestroy, so most command cases
     * null-check it first.
     */
    public RecordController recordController;
    public static float maxValue;// 最大值  dB
    public static float minValue;// 最小值  dB
    public static float avgValue;// 平均值  dB
    /**
     * Running total and count behind avgValue, seeded by the first reading in updateStats.
     */
    public static float sumValue;
    public static int sampleCount;
    public static float currentValue;
    /**
     * True until the first reading of a session; resetStats sets it back.
     */
    private boolean firstSample = true;
    public static long recordTime;// 记录时长  ms
    private String markInfo;
    private String savedFilePath;
	public SharedPreferences preferences;


	/**
	 * One id shared by the foreground, recording, paused and idle notifications, so each one
	 * replaces the last.
	 */
	private static final int ID_NOTIFICATION = 43181;

	/**
	 * Lets a bound client in the same process get this service instance directly.
	 */
	public class LocalBinder extends Binder {
		public RecorderService getService(){
			return RecorderService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		widgetOne = SoundRecordWidgetOne.getInstance();
		widgetTwo = SoundRecordWidgetTwo.getInstance();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public IBinder onBind(Intent intent){
		// A new binder is returned on every bind; all of them point to this service.
		return new LocalBinder();
	}

	/**
	 * Zeroes the static statistics and rearms first-sample seeding; it also clears the stored mark
	 * and the recording_occupied flag, so it must run after saveRecord has read the mark.
	 */
	private void resetStats(){

		currentValue = 0;
		maxValue = 0;
		minValue = 0;
		avgValue = 0;
		sumValue = 0;
		sampleCount = 0;

		firstSample = true;

		if (!TextUtils.isEmpty(markInfo)){
			markInfo = null;
		}

		preferences.edit().putString("mark_information", "").apply();

		boolean isOccupied = preferences.getBoolean("recording_occupied", false);
		if (isOccupied) {
			preferences.edit().putBoolean("recording_occupied", false).apply();
		}

	}

	/**
	 * Maps a level to a label by 10 dB bands, checked from the bottom up; for example 45 falls
	 * through to level_40, and 120 or more gives level_120.
	 */
	private String getLevelLabel(float v){

		if (v < 20){
			return getString(R.string.level_20);
		}
		if (v < 30){
			return getString(R.string.level_20);
		}
		if (v < 40){
			return getString(R.string.level_30);
		}
		else if (v < 50){
			return getString(R.string.level_40);
		}
		else if (v < 60){
			return getString(R.string.level_50);
		}
		else if (v < 70){
			return getString(R.string.level_60);
		}
		else if (v < 80){
			return getString(R.string.level_70);
		}
		else if (v < 90){
			return getString(R.string.level_80);
		}
		else if (v < 100){
			return getString(R.string.level_90);
		}
		else if (v < 110){
			return getString(R.string.level_100);
		}
		else if (v < 120){
			return getString(R.string.level_110);
		}
		else {
			return getString(R.string.level_120);
		}
	}

	/**
	 * The first reading seeds min and max, so a session never keeps a min of 0 that was never
	 * measured, and starts the sum, so the average counts every reading.
	 */
	private void updateStats() {
		if (firstSample){
			firstSample = false;
			minValue = currentValue;
			avgValue = currentValue;
			maxValue = currentValue;
			sumValue = currentValue;
			sampleCount = 1;
		}
		else {
			if (currentValue < minValue) {
				minValue = currentValue;
			}
			if (currentValue > maxValue) {
				maxValue = currentValue;
			}
			sampleCount++;
			sumValue += currentValue;
			// With readings 40, 50 and 60 the sum is 150 over 3 samples, so the average is 50.
			avgValue = sumValue / sampleCount;
		}
	}

	/**
	 * Saves the finished session, resets statistics and controller, then sends broadcast 4. When
	 * files are kept, the work runs on a new thread because the file's duration must be read
	 * first.
	 */
	private void finishRecording() {
		boolean isMedia = preferences.getBoolean("isMedia", false);
		if (isMedia) {
			// Path is read from the controller before its reset clears the session.
			savedFilePath = RecordController.getRecordPath();

			Thread saveThread = new Thread() {
				@Override
				public void run() {
					try {
						// This test uses the live recordTime, before it is replaced by the file's
						// duration.
						if (recordTime >= RecordController.MAX_DURATION) {
							// Broadcast 57 is sent when the session reached
							// RecordController.MAX_DURATION.
							sendStateBroadcast(57);
						}
						// From here recordTime holds the file's duration, so the stored record
						// matches the audio.
						recordTime = AudioUtils.getDuration(savedFilePath);
						saveRecord(true);
						// Reset follows the save because resetStats clears the mark that
						// saveRecord reads.
						resetStats();
						getRecordController().reset();
						sendStateBroadcast(4);
					} catch (Exception | OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			};
			saveThread.start();
		} else {
			// Without a file the live duration stays in recordTime, and everything runs on the
			// calling thread.
			savedFilePath = null;
			saveRecord(false);
			resetStats();
			getRecordController().reset();
			sendStateBroadcast(4);
		}


	}

	/**
	 * Builds a RecordItem from the static statistics, serializes it with Gson and inserts it as a
	 * new history row.
	 */
	private void saveRecord(boolean hasFile) {
		markInfo = preferences.getString("mark_information", "");
		RecordItem item = new RecordItem();
		item.setStartTime(RecordController.getStartTime());
		item.setDuration(recordTime);
		// The label is derived from the average, not the peak.
		item.setStatus(getLevelLabel(avgValue));
		item.setMinValue(minValue);
		item.setAvgValue(avgValue);
		item.setMaxValue(maxValue);
		// Only sessions with a kept file store a path and storage volume.
		if (hasFile) {
			item.setStorageVolume(getRecordController().getStorageVolume());
			item.setPath(savedFilePath);
		}
		item.setMark(markInfo);
		HistoryRecord historyRecord = new HistoryRecord();
		historyRecord.setHistoryJson(new Gson().toJson(item));
		HistoryDatabase.getInstance(getApplicationContext()).insertHistory(historyRecord);
	}

	/**
	 * Last calibrated level and formatted time, kept so the pause and configuration paths can show
	 * them after readings stop.
	 */
	private int currentLevel;
	private String displayTime;

	/**
	 * Controller callback. State 1 is a live reading; 2 is paused; 4 stops and saves; 3 and 5
	 * reset without saving.
	 */
	@Override
	public void onRecordingUpdate(int recorderState, long duration, int level) {
		if (recorderState == 1) {
			// Widgets are told about the recording state only on the change into it, not on every
			// reading.
			if (state != 1) {
				state = 1;
				widgetOne.updateState(this, 1);
				widgetTwo.updateState(this, state);
			}
            // The stored calibration offset is cut to an int and added; for example level 35 with
            // offset -40.5 gives 35 - 40 = -5, which is then clamped to 0.
            level += (int) preferences.getFloat("calibrateValue", 0);
            if (level < 0)
                level = 0;
            final String time = TimeFormatter.format(duration);
			currentLevel = level;
			displayTime = time;
			recordTime = duration;
			currentValue = level;
			// Statistics use every reading, even ones that skip the display refresh below.
			updateStats();
			// Refreshes only when the whole second changes; durations 2350 and 2900 both give 2,
			// so the second call is skipped.
			if (lastSecond != duration / 1000) {
				lastSecond = duration / 1000;

				final int levelVal = level;
				// Widget and notification updates run on a separate thread; a failure there is
				// only printed.
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							widgetOne.updateValue(RecorderService.this, String.valueOf(levelVal));
							widgetTwo.updateValue(RecorderService.this, String.valueOf(levelVal));
							NotificationHelper.showRecordingNotification(RecorderService.this,
									time, levelVal, R.mipmap.noti_icon, ID_NOTIFICATION,
									notificationManager);
						} catch (Exception | OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();

			}
		}

		else if (recorderState == 2) {
			// Pausing shows the last level and time, since no new readings arrive.
			state = 2;
			widgetOne.updateState(this, 2);
			widgetOne.updateValue(this, String.valueOf(currentLevel));
			widgetTwo.updateState(this, state);
			widgetTwo.updateValue(this, String.valueOf(currentLevel));
			NotificationHelper.showPausedNotification(this, displayTime, currentLevel,
					R.mipmap.noti_icon, ID_NOTIFICATION, notificationManager);
			sendStateBroadcast(2);
		}

		else if (recorderState == 4) {
			state = 0;
			widgetOne.updateState(this, 0);
			widgetOne.updateValue(this, "");
			widgetTwo.updateState(this, state);
			widgetTwo.updateValue(this, "");
			NotificationHelper.showIdleNotification(this, R.mipmap.noti_icon, ID_NOTIFICATION, notificationManager);
			// Widgets and notification go idle first; finishRecording may then continue on a
			// background thread.
			finishRecording();
		}

		else if (recorderState == 3) {
			// This path sends broadcast 203 and resets without saving a record.
			state = 0;
			sendStateBroadcast(203);
			resetStats();
			getRecordController().reset();
		}

		else if (recorderState == 5){
			// Resets and returns widgets and notification to idle, with no save and no broadcast.
			state = 0;
			resetStats();
			getRecordController().reset();
			widgetOne.updateState(this, state);
			widgetOne.updateValue(this, "");
			widgetTwo.updateState(this, state);
			widgetTwo.updateValue(this, "");
			NotificationHelper.showIdleNotification(this, R.mipmap.noti_icon, ID_NOTIFICATION,
					notificationManager);
		}

	}

	/**
	 * Sends the action code as is_change_ui, plus the pro flag, on the app's broadcast action;
	 * failures are only printed.
	 */
	private void sendStateBroadcast(int action){
		try {
			Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
			intent.putExtra("is_change_ui", action);
			intent.putExtra("is_pro_version", ProVersion.isPro());
			sendBroadcast(intent);
		} catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing when no notification manager was obtained; otherwise it optionally stops the
	 * service and then cancels the shared notification.
	 */
	public void dismissNotification(boolean stopSelf){
		try {
			if (notificationManager != null) {
				if (stopSelf){
					stopSelf();
				}
				notificationManager.cancel(ID_NOTIFICATION);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The service is both the controller's context and its listener, so readings come back to
	 * onRecordingUpdate.
	 */
	public RecordController getRecordController() {
		if (recordController == null) {
			recordController = new RecordController(this, this);
		}

		return recordController;
	}

	/**
	 * Starts or resumes recording: checks the microphone permission, optionally prepares a new
	 * session, then goes foreground and starts the controller. Any failure before the controller
	 * starts returns without recording.
	 */
	private void startRecording(boolean showDialog){

		List<String> permissions = new ArrayList<>();
		String[] permissionList = {"android.permission.RECORD_AUDIO"};
		for (String p : permissionList) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(p);
			}
		}
		// A missing permission only shows a toast with the app name and returns.
		if (!permissions.isEmpty()) {
			if (MyApplication.getAppContext() != null && MyApplication.getAppContext().getApplicationContext() != null) {
				String text = getString(R.string.microphone_permission);
				String pText = String.format(text, getString(R.string.app_name));
				Toast.makeText(MyApplication.getAppContext().getApplicationContext(), pText, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Preparation runs only when the caller came from idle, not on resume.
		if (showDialog && MyApplication.getAppContext() != null) {
			AudioUtils.prepareRecording(MyApplication.getAppContext());
		}

		if (recordController == null){
			getRecordController();
		}

		Notification.Builder builder;
		// On Android O and later the builder needs a channel, which is created here before use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				builder = new Notification.Builder(this, "channel_1");
				if (notificationManager != null) {
					NotificationChannel channel = new NotificationChannel("channel_1",
							"sound meter", NotificationManager.IMPORTANCE_LOW);
					notificationManager.createNotificationChannel(channel);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		else {
			builder = new Notification.Builder(this);
		}
		try {
			// The controller starts only once the service is in the foreground.
			startForeground(ID_NOTIFICATION, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		recordController.start();

	}

	/**
	 * Reads a command code from the sound_meter_service_one extra. 100 starts or resumes; 101 and
	 * 201 pause; 200 starts the controller directly; 102 and 202 stop, saving a file per the
	 * isMedia setting or the is_save_recorder extra; 203 stops in its own mode.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("sound_meter_service_one")) {

					int value = bundle.getInt("sound_meter_service_one", 0);
					switch (value) {
						case 100: {
						    if (state == 1){
						        break;
                            }
							// Taps closer together than 500 ms are ignored.
							if (!ClickUtils.isFastClick(500L)) {
								boolean showDialog = state == 0;
								startRecording(showDialog);
							}

						}
						break;
						case 101:
						case 201: {
							if (recordController != null){
								recordController.pause();
							}
						}
						break;
						case 200: {
							if (recordController == null){
								recordController = getRecordController();
							}
							// This path skips the permission check and the foreground setup that
							// case 100 does.
							recordController.start();
						}
						break;

						case 102: {
							if (recordController != null) {
								if (!ClickUtils.isFastClick(500L)) {
									boolean isMedia = preferences.getBoolean("isMedia", false);
									recordController.stop(isMedia, false);
								}
							}
						}
						break;
						case 202: {
							if (recordController != null) {
								boolean isMedia = bundle.getBoolean("is_save_recorder", false);
								recordController.stop(isMedia, false);
							}
						}
						break;
						case 203:
							if (recordController != null){
								// Passes false and true to stop, unlike the two other stop codes.
								recordController.stop(false, true);
							}
							break;
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recordController != null){
			// The listener is removed before release, so no callback reaches this service while it
			// is torn down.
			recordController.setRecordListener(null);
			recordController.release();
			recordController = null;
		}
		resetStats();
		// Widgets and app are told to go idle only if a session was active.
		if (state != 0) {
			state = 0;
			widgetOne.updateState(this, 0);
			widgetOne.updateValue(this, "");
			widgetTwo.updateState(this, state);
			widgetTwo.updateValue(this, "");
			sendStateBroadcast(0);
		}
	}

	/**
	 * When the night-mode bit is yes or no, the paused or idle notification is posted again; while
	 * recording, the per-second update already posts it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (uiMode) {
      case Configuration.UI_MODE_NIGHT_YES:
      case Configuration.UI_MODE_NIGHT_NO:
        if (state == 2) {
          NotificationHelper.showPausedNotification(this, displayTime, currentLevel,
              R.mipmap.noti_icon, ID_NOTIFICATION, notificationManager);
        } else if (state == 0) {
          NotificationHelper.showIdleNotification(this, R.mipmap.noti_icon, ID_NOTIFICATION,
              notificationManager);
        }
        break;

    }
	}

}
