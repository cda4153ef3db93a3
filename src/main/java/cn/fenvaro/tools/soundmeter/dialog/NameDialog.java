/*
 * Dialog that asks for a name, with a prefilled value, a hint, a clear button, and a custom title
 * and OK label. onCreate inflates the layout and binds the views, then setupWindow themes and
 * fills the views, limits the field to one or four lines, schedules the keyboard and wires the
 * buttons. On OK the trimmed text is checked against existing record names unless duplicates are
 * allowed. A taken name shows a toast and keeps the dialog open; otherwise
 * NameActionListener.onConfirm receives the name and the dialog closes.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import app.soundmeter.util.DisplayUtils;
import app.soundmeter.util.EditTextUtils;
import app.soundmeter.util.RecordNameChecker;

/**
 * 命名
 */
public class NameDialog extends AlertDialog implements View.OnClickListener {
    private final Activity activity;
    private final Context context;
    private final boolean lightTheme;
    private boolean singleLine;
    /**
     * When false, OK refuses any name that RecordNameChecker reports as taken.
     */
    private boolean allowDuplicate;
    private NameActionListener listener;
    private String title;
    private String name;
    private String hint;
    private String okText;
    private LinearLayout rootLayout;
    private EditText nameEdit;
    private ImageView clearIcon;
    private TextView titleView;
    private TextView cancelView;
    private TextView okView;

    public NameDialog(Activity activity, Context context, boolean lightTheme, boolean singleLine, boolean allowDuplicate, String title, String name, String hint, String okText, NameActionListener listener) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.lightTheme = lightTheme;
        this.singleLine = singleLine;
        this.allowDuplicate = allowDuplicate;
        this.title = title;
        this.name = name;
        this.hint = hint;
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

        applyTheme();

        nameEdit.setHint(hint);

        // singleLine caps the field at one visible line, and otherwise at four. maxLines limits
        // the field's height, not how much text can be typed.
        if (singleLine) {
            nameEdit.setMaxLines(1);
        } else
            nameEdit.setMaxLines(4);
        // Clearing these flags lets the window take focus and connect the EditText to the input
        // method.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The keyboard stays hidden as the window opens, then showKeyboard requests it 100 ms
        // later through a Handler on the UI thread. ADJUST_PAN keeps the field in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        new Handler().postDelayed(this::showKeyboard, 100);

        nameEdit.setSelectAllOnFocus(true);
        EditTextUtils.bindClearButton(nameEdit, clearIcon);
        // Back still cancels the dialog, but that path skips onClick, so onCancel is not called.
        setCanceledOnTouchOutside(false);// 外部点击不取消
        setCancelable(true);


        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_name_ll_root);
        nameEdit = findViewById(R.id.dialog_name_et_name);
        clearIcon = findViewById(R.id.dialog_name_iv_delete);
        titleView = findViewById(R.id.dialog_name_tv_title);
        cancelView = findViewById(R.id.dialog_name_tv_cancel);
        okView = findViewById(R.id.dialog_name_tv_ok);
    }

    /**
     * This also fills in the name, title and OK label, so applyTheme is the only place these texts
     * reach the views.
     */
    private void applyColors(int bgRes,
                             int textColor,
                             int cancelTextColor,
                             int okTextColor,
                             int btnBgRes) {

        rootLayout.setBackgroundResource(bgRes);

        cancelView.setBackgroundResource(btnBgRes);
        okView.setBackgroundResource(btnBgRes);

        nameEdit.setTextColor(textColor);
        titleView.setTextColor(textColor);

        cancelView.setTextColor(cancelTextColor);
        okView.setTextColor(okTextColor);

        nameEdit.setText(name);
        titleView.setText(title);
        okView.setText(okText);
    }

    private void applyTheme() {

        if (lightTheme) {

            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.theme_02_default_text),
                    context.getResources().getColor(R.color.dialog_theme_02_context_text),
                    context.getResources().getColor(R.color.colorAccent),
                    R.drawable.dialog_ripple_effect_border_light);

        } else {

            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.theme_04_default_text),
                    context.getResources().getColor(R.color.dialog_theme_04_context_text),
                    context.getResources().getColor(R.color.colorAccent),
                    R.drawable.dialog_ripple_effect_border_dark);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.dialog_name_tv_ok) {
            // The trimmed text is what gets checked and what gets confirmed, so " rec " and "rec"
            // count as the same name.
            if (!allowDuplicate && RecordNameChecker.isNameTaken(context, nameEdit.getText().toString().trim())) {
                Toast.makeText(context, context.getResources().getString(R.string.repeat), Toast.LENGTH_SHORT).show();
                // Returning here skips dismiss, so the user can edit the name and press OK again.
                return;
            }
            // The listener runs before dismiss, so an exception from it leaves the dialog open.
            listener.onConfirm(nameEdit.getText().toString().trim());
            dismiss();
        } else if (id == R.id.dialog_name_tv_cancel) {
            listener.onCancel();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_name);
        bindViews();
        setupWindow();
    }


    private void showKeyboard() {
        EditTextUtils.requestFocusWithKeyboard(nameEdit, activity);
    }


    /**
     * onCancel fires only for the Cancel button, and onConfirm only for a name that passed the
     * duplicate check.
     */
    public interface NameActionListener {
        void onConfirm(String newName);

        void onCancel();
    }

}
