package cn.fenvaro.tools.soundmeter.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.lang.ref.WeakReference;

/**
 * One shared loading dialog. showLoading reuses the live instance, and dismiss clears it so the
 * next call builds a new one.
 */
public class DialogLoading extends AlertDialog {
    private Context context;
    private boolean lightTheme;
    String message;
    CardView cardView;
    BackListener backListener;
    TextView messageView;
    ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private static DialogLoading instance;
    boolean keyHandled = false;

    protected DialogLoading(Context context, boolean lightTheme, String message) {
        super(context, R.style.Loading_Dialog);
        this.context = context;
        this.lightTheme = lightTheme;
        this.message = message;
    }

    public static DialogLoading showLoading(WeakReference<Context> context, boolean lightTheme, String message, boolean isCancelable, boolean isOutSizeCancel) {
        try {
            // The context, theme and message apply only when a new instance is created. A reused
            // instance keeps its first ones; use updateMessage to change the text. An instance whose
            // activity was destroyed before it was dismissed can no longer show, so it is replaced.
            if (instance == null || instance.context instanceof Activity && ((Activity) instance.context).isDestroyed()) {
                instance = new DialogLoading(context.get(), lightTheme, message);
            }
            instance.show();
            instance.setCanceledOnTouchOutside(isOutSizeCancel);
            instance.setCancelable(isCancelable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }
    public void updateMessage(String message) {
        if(messageView != null) messageView.setText(message);
    }

    /**
     * 处理返回键
     * 前提是设置了监听并且需要{@link #keyHandled}
     *
     * @param dialog  dialog
     * @param keyCode 按键code
     * @param event   事件
     * @return true表示处理，否则不处理
     */
    private boolean handleKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only Back key-down is considered. The listener is asked only while keyHandled is true,
        // and its answer replaces keyHandled. Back is consumed while keyHandled is true and
        // passed on to default cancel handling while it is false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (backListener != null && keyHandled) {
                keyHandled = backListener.handleBack();
            }
            return keyHandled;
        }
        return false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the static reference lets the next showLoading build a fresh dialog and stops
        // the static field from holding this dialog's context.
        instance = null;
        backListener = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading);
        if (getWindow() != null) {
            // The window lays out behind a transparent status bar.
            int uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().
                    getDecorView().setSystemUiVisibility(uiOptions);
            getWindow().
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            Display d = getWindow().getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
            WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
            // Width is 85% of the display width, truncated; for example, 1080 px gives 918 px.
            p.width = (int) (d.getWidth() * 0.85);//调整dialog宽度
            getWindow().setAttributes(p);     //设置生效
        }
        cardView = findViewById(R.id.loading_cv_root);
        messageView = findViewById(R.id.tv_loading_text);
        progressBar = findViewById(androidx.appcompat.R.id.progress_circular);
        if (lightTheme) {
            cardView.setBackgroundResource(R.drawable.dialog_warning_method_white_bg);
        } else {
            cardView.setBackgroundResource(R.drawable.dialog_warning_method_dark_bg);
        }
        updateMessage(message);
        // Back handling follows handleKey, on top of the cancelable flag set in showLoading.
        setOnKeyListener(this::handleKey);
    }

    public interface BackListener {
        public boolean handleBack();
    }

}
