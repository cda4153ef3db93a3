/*
 * Draws marker circles on a strip whose width is one pixel per 40 ms time point. setTimeList fills
 * timePoints and requests a layout, and onMeasure uses their count as the width. setMarks swaps in
 * the marker list, and onDraw places each marker by its index and level, using the heights from
 * onSizeChanged. In right-to-left layouts the x position is mirrored from the right edge.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.models.SettingItem;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import app.soundmeter.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayRecordMarkView extends View {
    /**
     * Height in pixels of the band that levels map into, measured down from centerY.
     */
    private int baseline;
    private final ArrayList<Integer> timePoints = new ArrayList<>();
    private int viewWidth;

    private Paint markPaint;
    private int centerY;
    private float leftPadding;
    private boolean isRtl;
    private final Context context;
    private List<SettingItem> marks = new ArrayList<>();

    public PlayRecordMarkView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initPaint();
    }

    public PlayRecordMarkView(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }

    private void drawMarks(Canvas canvas) {
        if (marks != null) {
            int count = marks.size();
            if (count == 0) {
                return;
            }

            for (int i = 0; i < count; i++) {
                SettingItem item = marks.get(i);
                int index = item.getIndex();

                // 2.5 px per index unit at 40 ms per pixel is 100 ms per unit, e.g. index 40 sits
                // 100 px past leftPadding. In RTL, x is measured from the right edge.
                float x = (!isRtl) ? (leftPadding + index * 2.5f) : (viewWidth - (leftPadding + index * 2.5f));
                // Level 120 sits on centerY and level 0 at centerY plus baseline. With baseline
                // 200, for example, a level of 60 is 100 px below centerY.
                float y = centerY + (baseline * (120 - item.getLevel())) / 120f;
                canvas.drawCircle(x, y, 8, markPaint);
            }
        }
    }

    public void initPaint() {
        isRtl = DisplayUtils.isRtlLayout(context);
        // Half of the screen width minus dpToPx(32). It shifts index 0 to the right, and
        // setTimeList adds it twice to the width.
        leftPadding = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 32.0f)) / 2f;
        markPaint = new Paint();
        markPaint.setColor(context.getResources().getColor(R.color.mark_color));
        markPaint.setAntiAlias(true);
        markPaint.setStrokeWidth(2f);
    }

    /**
     * When isPlaying is false, no redraw is requested, so the new list appears only at the next
     * draw.
     */
    public void setMarks(List<SettingItem> marks, boolean isPlaying) {
        this.marks = marks;
        if (isPlaying) {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMarks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the number of time points, so it stays 0 until setTimeList runs.
        int width = timePoints.size();
        setMeasuredDimension(width, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        int markHeight = DisplayUtils.dpToPx(context, 10.0f);
        this.viewWidth = w;
        // Marks use the lower three quarters of the height minus dpToPx(10). For example, h 400
        // with a 30 px value gives centerY 100 and baseline 270.
        baseline = (h * 3 / 4) - markHeight;
        centerY = h / 4;
    }

    /**
     * Adds one point per pixel across duration plus twice leftPadding, each point holding its time
     * in ms. For example, duration 100 with leftPadding 50 gives 200 points, from 0 to 7960 ms.
     */
    public void setTimeList(long duration) {
        int time = 0;
        timePoints.clear();
        int i = 0;
        try {
            // 每个像素对应40毫秒
            while (i < duration + leftPadding * 2.0f) {
                timePoints.add(time);
                time += 40;
                i++;
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        requestLayout();
    }
}
