package cn.fenvaro.tools.soundmeter.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * The small home-screen widget: the current dB and one button that starts or resumes (code 100)
 * and pauses (code 101) the measurement. SoundRecordWidgetTwo is the large one.
 */
public class SoundRecordWidgetOne extends AppWidgetProvider {

    private static SoundRecordWidgetOne instance;
    // 0 idle, 1 recording, 2 paused
    private int state;
    private String value = "";

    public static synchronized SoundRecordWidgetOne getInstance() {
        if (instance == null) {
            instance = new SoundRecordWidgetOne();
        }
        return instance;
    }

    protected int getLayoutId() {
        return R.layout.widget_one_layout;
    }

    public void updateState(Context context, int state) {
        this.state = state;
        pushViews(context);
    }

    public void updateValue(Context context, String dB) {
        this.value = dB;
        pushViews(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        state = RecorderService.state;
        pushViews(context);
    }

    /**
     * Sends the views to every placed widget of this provider.
     */
    private synchronized void pushViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        views.setTextViewText(R.id.widget_tv_db, TextUtils.isEmpty(value)
                ? context.getString(R.string.widget_idle)
                : value + " " + context.getString(R.string.db));
        views.setImageViewResource(R.id.widget_iv_operation,
                state == 1 ? R.drawable.ic_notice_star_black : R.drawable.ic_notice_stop_black);
        Intent intent = new Intent(context, RecorderService.class);
        int code = state == 1 ? 101 : 100;
        intent.putExtra("sound_meter_service_one", code);
        // The code doubles as the request code, so the start and pause intents stay apart.
        views.setOnClickPendingIntent(R.id.widget_iv_operation, PendingIntent.getService(context,
                code, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, getClass())), views);
    }
}
