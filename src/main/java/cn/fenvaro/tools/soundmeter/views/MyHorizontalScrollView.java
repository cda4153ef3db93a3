/*
 * Extends a horizontal scroll view so that one listener hears about raw offset changes, each
 * ACTION_DOWN, and a three-state scroll phase. Move events report TOUCH_SCROLL and cancel any
 * pending poll. Lifting the finger starts a poll on the handler, which reports FLING while the
 * offset still changes and IDLE once it stops. onTouchEvent and the poll runnable share the phase
 * and the last polled offset.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
    /**
     * onScrolled fires for each offset change and onTouchDown for each ACTION_DOWN.
     * onScrollStateChanged fires for each phase report, so FLING repeats once per 50 ms poll.
     */
    public interface OnScrollListener {
        void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY);

        void onScrollStateChanged(ScrollType scrollType);

        void onTouchDown();
    }

    public enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING;
    }

    private OnScrollListener scrollListener;
    private Handler handler = new Handler();
    /**
     * Starts far from any real offset, so the first poll ever made reports FLING. After that it
     * keeps the offset from the last poll, so a release with no movement since then reports IDLE
     * at once.
     */
    private int lastScrollX = -9999999;
    private ScrollType scrollType;
    /**
     * Polls every 50 ms, so frames can move the view between two checks. While scrollX keeps
     * changing it reports FLING on every check and reposts itself. The first check that finds
     * scrollX unchanged reports IDLE and stops.
     */
    private Runnable scrollChecker = new Runnable() {
        public void run() {
            if (getScrollX() == lastScrollX) {
                scrollType = ScrollType.IDLE;
                if (scrollListener != null)
                    scrollListener.onScrollStateChanged(scrollType);
                // Also drops any other queued copy, such as one posted by a second ACTION_UP, so
                // polling ends here.
                handler.removeCallbacks(scrollChecker);
                return;
            }
            scrollType = ScrollType.FLING;
            if (scrollListener != null)
                scrollListener.onScrollStateChanged(scrollType);
            lastScrollX = getScrollX();
            handler.postDelayed(scrollChecker, 50);
        }
    };

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null)
            this.scrollListener.onScrolled(l, t, oldl, oldt);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            default:
                break;
            case MotionEvent.ACTION_MOVE:
                this.scrollType = ScrollType.TOUCH_SCROLL;
                if (this.scrollListener != null)
                    this.scrollListener.onScrollStateChanged(this.scrollType);
                // A finger that is still moving means no fling, so a poll left pending from an
                // earlier release is cancelled.
                this.handler.removeCallbacks(this.scrollChecker);
                break;

            case MotionEvent.ACTION_UP:
                this.handler.post(this.scrollChecker);
                break;

            case MotionEvent.ACTION_DOWN:
                if (this.scrollListener != null)
                    this.scrollListener.onTouchDown();
                break;
        }
        // The phase is reported before the parent handles the event, and the parent's return value
        // is passed back unchanged.
        return super.onTouchEvent(ev);
    }

    public MyHorizontalScrollView(Context context) {
        this(context, null);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scrollListener = null;
        this.scrollType = ScrollType.IDLE;
    }

    public void setOnScrollListener(OnScrollListener l) {
        this.scrollListener = l;
    }
}
