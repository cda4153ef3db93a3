/*
 * Dialog for editing the text mark of one entry given by a time and a dB value. It shows the
 * formatted time, the dB value, the noise level text and icon, and an editable mark with a clear
 * button. onCreate inflates the layout and binds the views, then setupWindow themes, fills and
 * wires everything and schedules the keyboard. OK passes the trimmed mark to
 * MarkActionListener.onConfirm, Delete calls onDelete, and Cancel only closes; all three close the
 * dialog before any listener call.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import app.soundmeter.util.DisplayUtils;
import app.soundmeter.util.EditTextUtils;
import app.soundmeter.util.NoiseLevelIcons;
import app.soundmeter.util.TimeFormatter;

public class MarkDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Kept apart from context because the keyboard helper takes the Activity.
     */
    private final Activity activity;
    private final Context context;
    private boolean lightTheme;
    private final boolean showDelete;
    private final MarkActionListener listener;
    /**
     * Passed unchanged to TimeFormatter.formatDuration, in whatever unit that method expects.
     */
    private final int time;
    private final int dbValue;
    private final String markText;
    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView timeView;
    private TextView dbView;
    private TextView dbStatusView;
    private ImageView dbStatusIcon;
    private EditText markEdit;
    private ImageView clearIcon;
    private TextView deleteView;
    private TextView cancelView;
    private TextView okView;

    public MarkDialog(Activity activity, Context context, boolean lightTheme, int time, int dbValue, String mark, boolean showDeleteButton, MarkActionListener listener) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.lightTheme = lightTheme;
        this.time = time;
        this.dbValue = dbValue;
        this.markText = mark;
        this.showDelete = showDeleteButton;
        this.listener = listener;
    }

    private void setupWindow() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (DisplayUtils.getScreenWidth(context) * 0.86);
        window.setAttributes(lp);

        applyTheme();

        // Delete is hidden, not just disabled, when showDeleteButton is false, so onDelete cannot
        // be reached.
        deleteView.setVisibility(showDelete ? View.VISIBLE : View.GONE);

        // 设置时间
        timeView.setText(TimeFormatter.formatDuration(time));

        // 设置Db
        dbView.setText(String.format("%d", dbValue) + context.getResources().getString(R.string.db));

        // 设置Db等级
        TimeFormatter.setLevelText(context, dbStatusView, dbValue);

        // 设置标签
        markEdit.setText(markText);
        // Clearing these flags lets the window take focus and connect the EditText to the input
        // method, so the keyboard can appear.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The keyboard stays hidden as the window opens and is asked for 100 ms later by
        // showKeyboard. ADJUST_PAN shifts the window so the field stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // new Handler() binds to the calling thread's looper, which here is the UI thread that
        // runs onCreate.
        new Handler().postDelayed(this::showKeyboard, 100);
        // With select-all on focus, the first character typed replaces the old mark instead of
        // adding to it.
        markEdit.setSelectAllOnFocus(true);

        EditTextUtils.bindClearButton(markEdit, clearIcon);

        NoiseLevelIcons.setLevelIcon(dbValue, dbStatusIcon);

        // Back can still cancel the dialog, but that path skips onClick, so the listener hears
        // nothing.
        setCanceledOnTouchOutside(false);// 外部点击不取消
        setCancelable(true);

        deleteView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_mark_ll_root);
        titleView = findViewById(R.id.dialog_mark_tv_title);
        timeView = findViewById(R.id.dialog_mark_tv_time);
        dbView = findViewById(R.id.dialog_mark_tv_db);
        dbStatusView = findViewById(R.id.dialog_mark_tv_db_status);
        dbStatusIcon = findViewById(R.id.dialog_mark_iv_db_status);
        markEdit = findViewById(R.id.dialog_mark_et_mark);
        clearIcon = findViewById(R.id.dialog_mark_iv_clear);
        deleteView = findViewById(R.id.dialog_mark_tv_delete);
        cancelView = findViewById(R.id.dialog_mark_tv_cancel);
        okView = findViewById(R.id.dialog_mark_tv_ok);
    }

    /**
     * One text color covers the time, dB, level, mark, title and Cancel. Delete and OK keep their
     * layout text colors.
     */
    private void applyColors(int bgRes, int textColor, int btnBgRes) {
        rootLayout.setBackgroundResource(bgRes);
        timeView.setTextColor(textColor);
        dbView.setTextColor(textColor);
        dbStatusView.setTextColor(textColor);
        deleteView.setBackgroundResource(btnBgRes);
        cancelView.setBackgroundResource(btnBgRes);
        okView.setBackgroundResource(btnBgRes);
        markEdit.setTextColor(textColor);
        titleView.setTextColor(textColor);
        cancelView.setTextColor(textColor);
    }

    private void applyTheme() {
        if (lightTheme) {
            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.black),
                    R.drawable.dialog_ripple_effect_border_light);
        } else {
            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.white),
                    R.drawable.dialog_ripple_effect_border_dark);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Reading the EditText after dismiss still works because the views stay alive. The mark is
        // trimmed, so "  loud  " is passed as "loud" and an entry of only spaces arrives as an
        // empty string.
        if (id == R.id.dialog_mark_tv_ok) {

            dismiss();
            String mark = markEdit.getText().toString().trim();
            listener.onConfirm(mark);

        } else if (id == R.id.dialog_mark_tv_cancel) {

            dismiss();

        } else if (id == R.id.dialog_mark_tv_delete) {
            // The keyboard is hidden explicitly before closing on Delete; OK and Cancel close
            // without this call.
            EditTextUtils.hideKeyboard(markEdit);
            dismiss();
            listener.onDelete();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mark);
        bindViews();
        setupWindow();
    }

    private void showKeyboard() {
        EditTextUtils.requestFocusWithKeyboard(markEdit, activity);
    }

    public interface MarkActionListener {
        void onConfirm(String newMark);

        void onDelete();
    }

}
