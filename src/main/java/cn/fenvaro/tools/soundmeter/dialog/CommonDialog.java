/*
 * Themed confirm/cancel dialog with a title, a description and a custom OK label. onCreate
 * inflates the layout, bindViews then looks up the views, and setupWindow sizes the window, shows
 * the optional logo, applies light or dark colors together with the texts, and wires both buttons.
 * Each step needs the one before it, so the order must stay. A click on OK or Cancel tells the
 * ConfirmListener and then closes the dialog.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import app.soundmeter.util.DisplayUtils;

public class CommonDialog extends AlertDialog implements View.OnClickListener {

    private final Context context;
    private final boolean lightTheme;
    private boolean showLogo;
    /**
     * Required: onClick calls it without a null check.
     */
    private final ConfirmListener listener;
    private String titleText;
    private String describeText;
    private String okText;
    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView describeView;
    private TextView cancelView;
    private TextView okView;

    public CommonDialog(Context context, boolean lightTheme, boolean showLogo, String title, String describe, String okText, ConfirmListener listener) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.showLogo = showLogo;
        this.titleText = title;
        this.describeText = describe;
        this.okText = okText;
        this.listener = listener;
    }

    private void setupWindow() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is 86% of the screen width, truncated, so a 1080 px screen gives 928 px.
        lp.width = (int) (DisplayUtils.getScreenWidth(context) * 0.86);
        window.setAttributes(lp);

        // This only turns the logo on; with showLogo false the logo keeps whatever visibility the
        // layout gives it.
        if (showLogo) {
            ImageView ivLogo = findViewById(R.id.dialog_common_iv_logo);
            ivLogo.setVisibility(View.VISIBLE);
        }

        applyTheme();
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_common_ll_root);
        titleView = findViewById(R.id.dialog_common_tv_title);
        describeView = findViewById(R.id.dialog_common_tv_describe);
        cancelView = findViewById(R.id.dialog_common_tv_cancel);
        okView = findViewById(R.id.dialog_common_tv_ok);
    }

    /**
     * This sets the colors and also the three texts, so the texts reach the views only through
     * applyTheme. Cancel shares the description color, while OK gets its own color.
     */
    private void applyColors(int bgRes,
                             int titleColor,
                             int descColor,
                             int okColor,
                             int btnBgRes) {

        rootLayout.setBackgroundResource(bgRes);
        cancelView.setBackgroundResource(btnBgRes);
        okView.setBackgroundResource(btnBgRes);

        titleView.setTextColor(titleColor);
        describeView.setTextColor(descColor);
        cancelView.setTextColor(descColor);
        okView.setTextColor(okColor);

        titleView.setText(titleText);
        describeView.setText(describeText);
        okView.setText(okText);
    }

    private void applyTheme() {

        // The light theme pairs the white background with dark text, and the dark theme pairs the
        // dark background with white text. Both use colorAccent for OK.
        if (lightTheme) {

            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.dark),
                    context.getResources().getColor(R.color.dialog_theme_02_context_text),
                    context.getResources().getColor(R.color.colorAccent),
                    R.drawable.dialog_ripple_effect_border_light);

        } else {

            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.dialog_theme_04_context_text),
                    context.getResources().getColor(R.color.colorAccent),
                    R.drawable.dialog_ripple_effect_border_dark);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Cancel and OK each call their own listener method; dismiss follows for either one, after
        // the listener returns.
        if (id == R.id.dialog_common_tv_ok) {
            listener.onConfirm();
        } else if (id == R.id.dialog_common_tv_cancel) {
            listener.onCancel();
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        bindViews();
        setupWindow();
    }

    /**
     * Callback for the two buttons. Neither method is called when the dialog closes some other
     * way, such as by Back.
     */
    public interface ConfirmListener {

        void onConfirm();

        void onCancel();
    }

}
