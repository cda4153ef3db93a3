/*
 * Scroll view that calls one optional listener each time a touch ends with ACTION_UP, before the
 * normal scroll handling runs; every constructor starts the listener as null.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private OnTouchUpListener touchUpListener;

    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_UP counts, so a gesture that ends in ACTION_CANCEL gives no callback.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (this.touchUpListener != null)
                this.touchUpListener.onTouchUp();
        }
        return super.onTouchEvent(ev);
    }

    public MyScrollView(Context context) {
        super(context);
        this.touchUpListener = null;
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchUpListener = null;
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.touchUpListener = null;
    }

    public void setOnTouchEventCallBack(OnTouchUpListener listener) {
        this.touchUpListener = listener;
    }

    public interface OnTouchUpListener {
        void onTouchUp();
    }
}
