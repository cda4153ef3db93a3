/*
 * Dialog for picking a warning threshold with a SeekBar. The bar works in offsets from 20: the
 * starting value becomes progress value − 20, and every move writes progress + 20 back into
 * warningValue and the label. onCreate inflates the layout and binds the views, then sets up the
 * window, theme, bar and buttons in that order. Only OK reports the chosen value to
 * WarningListener; Cancel just closes the dialog.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import app.soundmeter.util.DisplayUtils;

public class DbWarningDialog extends AlertDialog implements View.OnClickListener {
    private Context context;
    private ConstraintLayout rootLayout;
    private AppCompatTextView titleView;
    private AppCompatTextView warningValueView;
    private SeekBar seekBar;
    private AppCompatTextView startValueView;
    private AppCompatTextView endValueView;
    private AppCompatTextView cancelView;
    private AppCompatTextView okView;

    private boolean lightTheme;
    private WarningListener listener;
    /**
     * Current threshold. It starts as the caller's value and is replaced on every SeekBar move, so
     * OK reports the last position.
     */
    private int warningValue;

    public DbWarningDialog(Context context, boolean lightTheme, int warningValue, WarningListener listener) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.warningValue = warningValue;
        this.listener = listener;
    }

    /**
     * Needs bindViews to have run first, because every view field it touches is null before that.
     */
    private void setupWindow() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is 90% of the screen width, truncated, so a 1080 px screen gives 972 px.
        lp.width = (int) (DisplayUtils.getScreenWidth(context) * 0.9);
        window.setAttributes(lp);

        applyTheme();

        warningValueView.setText(String.valueOf(warningValue));
        // Maps the threshold onto the bar, so a value of 85 sets progress 65. It runs before the
        // listener is attached, so this first set does not rewrite warningValue.
        seekBar.setProgress(warningValue - 20);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and code changes alike. Progress 0 means 20, and progress
                // 65 means 85.
                warningValue = progress + 20;
                warningValueView.setText(String.valueOf(warningValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_db_warning_cl_root);
        titleView = findViewById(R.id.dialog_db_warning_tv_title);
        warningValueView = findViewById(R.id.dialog_db_warning_tv_warning_value);
        seekBar = findViewById(R.id.dialog_db_warning_seekbar);
        startValueView = findViewById(R.id.dialog_db_warning_tv_start_value);
        endValueView = findViewById(R.id.dialog_db_warning_tv_end_value);
        cancelView = findViewById(R.id.dialog_db_warning_tv_cancel);
        okView = findViewById(R.id.dialog_db_warning_tv_ok);
    }

    private void applyTheme() {
        // Both branches set the background, the title and value colors, the button backgrounds and
        // the bar color. The start and end labels keep their layout colors.
        if (!lightTheme) {
            rootLayout.setBackground(context.getResources().getDrawable(R.drawable.dialog_warning_method_dark_bg));
            titleView.setTextColor(context.getResources().getColor(R.color.white));
            warningValueView.setTextColor(context.getResources().getColor(R.color.white));
            cancelView.setBackground(context.getResources().getDrawable(R.drawable.dialog_ripple_effect_border_dark));
            okView.setBackground(context.getResources().getDrawable(R.drawable.dialog_ripple_effect_border_dark));
            // The cast needs the bar's progress drawable to be a LayerDrawable. Only its first
            // layer is recolored, and SRC mode replaces its pixels with the flat color; invalidate
            // then redraws the bar.
            LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
            Drawable progress = layerDrawable.getDrawable(0);
            progress.setColorFilter(context.getResources().getColor(R.color.setting_seekbar_dark_color), PorterDuff.Mode.SRC);
            seekBar.invalidate();
        } else {
            rootLayout.setBackground(context.getResources().getDrawable(R.drawable.dialog_warning_method_white_bg));
            titleView.setTextColor(context.getResources().getColor(R.color.dark));
            warningValueView.setTextColor(context.getResources().getColor(R.color.dark));
            cancelView.setBackground(context.getResources().getDrawable(R.drawable.dialog_ripple_effect_border_light));
            okView.setBackground(context.getResources().getDrawable(R.drawable.dialog_ripple_effect_border_light));
            LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
            Drawable progress = layerDrawable.getDrawable(0);
            progress.setColorFilter(context.getResources().getColor(R.color.item_history_dividing_line_white), PorterDuff.Mode.SRC);
            seekBar.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any click other than OK closes the dialog without telling the listener, so Cancel leaves
        // the caller's threshold unchanged.
        if (id == R.id.dialog_db_warning_tv_ok) {
            listener.onConfirm(warningValue);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_db_warning);
        bindViews();
        setupWindow();
    }

    /**
     * Receives the threshold on the same scale as the constructor's warningValue, that is,
     * progress + 20.
     */
    public interface WarningListener {
        void onConfirm(int warningValue);
    }

}
