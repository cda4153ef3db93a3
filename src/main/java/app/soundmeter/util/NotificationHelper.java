/*
 * Builds the recorder service's custom notification in three states: recording, paused and idle.
 * Each method creates the low-importance channel_1 on O and later and picks a dark or light
 * RemoteViews layout from the night-mode setting. It fills in the decibel value, its band text
 * from getLevelText and the elapsed time, and wires buttons to PendingIntents that send
 * RecorderService an action code in the sound_meter_service_one extra. Recording stays in the
 * foreground; paused and idle post, then drop foreground status while leaving the notification
 * shown.
 */
package app.soundmeter.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.app.MyApplication;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import fenvaro.app.tools.soundmeter.noisedetector.R;

public class NotificationHelper {
    /**
     * Every reading below 30, including negative ones, maps to level_20. Above that, the 10 dB
     * bands match TimeFormatter.setLevelText.
     */
    private static String getLevelText(int db){
        // For example, 65 fails every test up to db<60 and returns level_60; 120 and above reach
        // the final branch.
        if (db<20){
            return MyApplication.getAppContext().getString(R.string.level_20);
        }else if (db<30){
            return MyApplication.getAppContext().getString(R.string.level_20);
        }else if (db<40){
            return MyApplication.getAppContext().getString(R.string.level_30);
        }else if (db<50){
            return MyApplication.getAppContext().getString(R.string.level_40);
        }else if (db<60){
            return MyApplication.getAppContext().getString(R.string.level_50);
        }else if (db<70){
            return MyApplication.getAppContext().getString(R.string.level_60);
        }else if (db<80){
            return MyApplication.getAppContext().getString(R.string.level_70);
        }else if (db<90){
            return MyApplication.getAppContext().getString(R.string.level_80);
        }else if (db<100){
            return MyApplication.getAppContext().getString(R.string.level_90);
        }else if (db<110){
            return MyApplication.getAppContext().getString(R.string.level_100);
        }else if (db<120){
            return MyApplication.getAppContext().getString(R.string.level_110);
        }else {
            return MyApplication.getAppContext().getString(R.string.level_120);
        }
    }

    /**
     * Shows the recording state as an ongoing notification that the user cannot swipe away. The
     * star button sends action 101 and the stop button sends 102. Passing the same notificationId
     * to all three methods makes each one replace the previous notification.
     */
    public static void showRecordingNotification(Service service, String recordTime, int db, int iconId, int notificationId, NotificationManager manager) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // On O and later a builder must name a channel. Creating channel_1 again on every
                // call does not add a second channel, and low importance posts without sound.
                builder = new Notification.Builder(service, "channel_1");
                NotificationChannel notificationChannel = new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW);
                if (manager != null) {
                    manager.createNotificationChannel(notificationChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the channel step throws, nothing is posted and any earlier notification stays
                // as it was.
                return;
            }
        } else {
            // Before O there are no channels, so the single-argument builder is used.
            builder = new Notification.Builder(service);
        }
        try {
            /*Launch initialization*/
            builder.setOngoing(true);
            RemoteViews mRemoteViews;
            UiModeManager uiModeManager = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
            // Only MODE_NIGHT_YES picks the dark layout; the no, auto and custom night modes all
            // fall to the light one.
            if (uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                mRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_dark_layout);
                // The left button's icon marks the state: a star while recording, a stop icon when
                // paused or idle, each with a dark-theme variant.
                mRemoteViews.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_star_black);
                mRemoteViews.setTextColor(R.id.notification_tv_record_time, service.getResources().getColor(R.color.white));
            } else {
                mRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_white_layout);
                mRemoteViews.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_star);
                mRemoteViews.setTextColor(R.id.notification_tv_record_time, service.getResources().getColor(R.color.notification_text));
            }
            mRemoteViews.setImageViewResource(R.id.notification_iv_icon, R.mipmap.ic_launcher);
            // The description line belongs to the idle state, so it is hidden here and the decibel
            // group is shown instead.
            mRemoteViews.setViewVisibility(R.id.notification_tv_des, View.GONE);

            /*sound meter*/
            mRemoteViews.setViewVisibility(R.id.notification_ll_db_des, View.VISIBLE);
            mRemoteViews.setTextViewText(R.id.notification_tv_db_intro, getLevelText(db));
            // recordTime is shown exactly as passed in; no formatting happens here.
            mRemoteViews.setTextViewText(R.id.notification_tv_record_time, recordTime);
            mRemoteViews.setViewVisibility(R.id.notification_tv_db_value, View.VISIBLE);
            // The reading appears as a plain integer, so db 72 shows as 72 alongside the level_70
            // band text.
            mRemoteViews.setTextViewText(R.id.notification_tv_db_value, String.valueOf(db));

            mRemoteViews.setViewVisibility(R.id.notification_iv_stop, View.VISIBLE);
            Intent intentStart = new Intent(service, RecorderService.class);
            // This extra carries the action code. 101 is sent only from the recording state's left
            // button, while the paused and idle states send 100.
            intentStart.putExtra("sound_meter_service_one", 101);
            // Request codes differ per action (2, 3 and 4 for service actions, 1 for the activity)
            // because PendingIntent matching ignores extras; with a shared code, two buttons would
            // end up sending the same action. From S onward a mutability flag is mandatory, so
            // FLAG_IMMUTABLE is used; earlier versions use FLAG_UPDATE_CURRENT so the extras are
            // refreshed.
            PendingIntent pendingIntent = PendingIntent.getService(service, 3, intentStart, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.notification_iv_record_operation, pendingIntent);

            /*stop*/
            Intent intentStop = new Intent(service, RecorderService.class);
            intentStop.putExtra("sound_meter_service_one", 102);
            // Stop always uses request code 4 with action 102, in both the recording and paused
            // states.
            PendingIntent pendingIntentStop = PendingIntent.getService(service, 4, intentStop, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.notification_iv_stop, pendingIntentStop);

            /*Main interface*/
            builder.setSmallIcon(iconId);
            // From N onward the same views serve as both the collapsed and expanded content;
            // earlier versions lack those setters and use setContent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(mRemoteViews);
                builder.setCustomBigContentView(mRemoteViews);
            } else {
                builder.setContent(mRemoteViews);
            }
            Intent intent = new Intent(service, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because MainActivity is started from a notification
            // tap, outside any activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentMain = PendingIntent.getActivity(service, 1, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntentMain);
            // startForeground both posts the notification and keeps the service in the foreground;
            // any failure while building or posting is only printed.
            service.startForeground(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the paused state as a notification that is not ongoing, so it can be dismissed. A
     * stop-icon button sends action 100, the stop button sends 102, and the elapsed time is drawn
     * in the pause color.
     */
    public static void showPausedNotification(Service service, String recordTime, int db, int iconId, int notificationId, NotificationManager manager) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new Notification.Builder(service, "channel_1");
                NotificationChannel notificationChannel = new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW);
                if (manager != null) {
                    manager.createNotificationChannel(notificationChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            builder = new Notification.Builder(service);
        }
        try {
            /*Launch initialization*/
            builder.setOngoing(false);
            RemoteViews mRemoteViews;
            UiModeManager uiModeManager = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                mRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_dark_layout);
                mRemoteViews.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop_black);
            } else {
                mRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_white_layout);
                mRemoteViews.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop);
            }

            mRemoteViews.setViewVisibility(R.id.notification_tv_des, View.GONE);

            /*sound meter*/
            mRemoteViews.setViewVisibility(R.id.notification_ll_db_des, View.VISIBLE);
            mRemoteViews.setTextViewText(R.id.notification_tv_db_intro, getLevelText(db));
            mRemoteViews.setTextViewText(R.id.notification_tv_record_time, recordTime);
            mRemoteViews.setTextViewText(R.id.notification_tv_db_value, String.valueOf(db));
            // This time color is the same in both themes, unlike the per-theme colors set in the
            // recording state.
            mRemoteViews.setTextColor(R.id.notification_tv_record_time, service.getResources().getColor(R.color.pause_record_time_text));
            mRemoteViews.setViewVisibility(R.id.notification_tv_db_value, View.VISIBLE);

            mRemoteViews.setViewVisibility(R.id.notification_iv_stop, View.VISIBLE);
            Intent intentStart = new Intent(service, RecorderService.class);
            intentStart.putExtra("sound_meter_service_one", 100);
            // Request code 2 with action 100 is also used by the idle state, and both send the
            // same action.
            PendingIntent pendingIntent = PendingIntent.getService(service, 2, intentStart, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.notification_iv_record_operation, pendingIntent);

            /*stop*/
            Intent intentStop = new Intent(service, RecorderService.class);
            intentStop.putExtra("sound_meter_service_one", 102);
            PendingIntent pendingIntentStop = PendingIntent.getService(service, 4, intentStop, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.notification_iv_stop, pendingIntentStop);

            /*Main interface*/
            builder.setSmallIcon(iconId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(mRemoteViews);
                builder.setCustomBigContentView(mRemoteViews);
            } else {
                builder.setContent(mRemoteViews);
            }
            Intent intent = new Intent(service, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentMain = PendingIntent.getActivity(service, 1, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntentMain);
            // startForeground followed at once by stopForeground(false) posts or updates the
            // notification, then leaves the foreground while keeping it on screen.
            service.startForeground(notificationId, builder.build());
            service.stopForeground(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the idle state, with no reading. The decibel views and stop button are hidden, the
     * description line is shown, and the only button sends action 100.
     */
    public static void showIdleNotification(Service service, int iconId, int notificationId, NotificationManager manager) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new Notification.Builder(service, "channel_1");
                NotificationChannel notificationChannel = new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW);
                if (manager != null) {
                    manager.createNotificationChannel(notificationChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            builder = new Notification.Builder(service);
        }
        try {
            /*Launch initialization*/
            builder.setOngoing(false);
            RemoteViews mRemoteViews;
            UiModeManager uiModeManager = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                mRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_dark_layout);
                mRemoteViews.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop_black);
            } else {
                mRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_white_layout);
                mRemoteViews.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop);
            }

            /*sound meter*/
            mRemoteViews.setViewVisibility(R.id.notification_ll_db_des, View.INVISIBLE);
            // The decibel group above is INVISIBLE, so it keeps its space in the layout, while
            // this value view and the stop button use GONE and take none.
            mRemoteViews.setViewVisibility(R.id.notification_tv_db_value, View.GONE);

            /*stop*/
            mRemoteViews.setViewVisibility(R.id.notification_iv_stop, View.GONE);
            // The description line takes the place of the hidden reading.
            mRemoteViews.setViewVisibility(R.id.notification_tv_des, View.VISIBLE);
            Intent intentStart = new Intent(service, RecorderService.class);
            intentStart.putExtra("sound_meter_service_one", 100);
            PendingIntent pendingIntent = PendingIntent.getService(service, 2, intentStart, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.notification_iv_record_operation, pendingIntent);

            /*Main interface*/
            builder.setSmallIcon(iconId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(mRemoteViews);
                builder.setCustomBigContentView(mRemoteViews);
            } else {
                builder.setContent(mRemoteViews);
            }
            Intent intent = new Intent(service, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentMain = PendingIntent.getActivity(service, 1, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_MUTABLE);
            builder.setContentIntent(pendingIntentMain);
            // This is the same post-then-leave-foreground pair as in the paused state.
            service.startForeground(notificationId, builder.build());
            service.stopForeground(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
