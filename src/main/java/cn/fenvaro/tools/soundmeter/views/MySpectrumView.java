/*
 * Draws a sliding 30-second plot of sound levels as a polyline of samples, three second labels
 * below it, and circles for marker items. addSample appends each reading, slides the labels once
 * time passes the right label, and requests a redraw. onDraw then draws the labels, the line and
 * the markers in that order, using geometry computed in onSizeChanged. Levels map linearly from 0
 * at the plot bottom to 120 at its top. markOffset ties marker indexes, counted in tenths of a
 * second, to the left edge of the window.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.models.Sample;
import cn.fenvaro.tools.soundmeter.models.SettingItem;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import app.soundmeter.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class MySpectrumView extends View {
    /**
     * Gap between the left and middle labels and between the middle and right labels, which is
     * half of the 30-second span.
     */
    private final int secondsStep = 15;   // 每15秒更新一次横坐标
    private List<Sample> samples = new ArrayList<>();   // 音量采样数据, 最多保留150个
    private List<Sample> waveSamples = new ArrayList<>();   // 绘制时使用的采样数据副本
    /**
     * Cleared by the first addSample call, which anchors the labels to that sample's second.
     */
    private boolean awaitingFirstSample = true;
    private final Paint linePaint; //绘制画笔
    private final Paint textPaint;
    private Paint markPaint;

    private boolean isRtl;
    private int leftLabelSec;
    private int rightLabelSec;
    private int midLabelSec;
    /**
     * Plot geometry in pixels, set in onSizeChanged. The plot runs from leftX to rightX (6/7 of
     * the width) and from topMargin down 6/7 of the height.
     */
    private float leftX;
    private float rightX;
    private float plotWidth;
    private float plotHeight;
    private float stepWidth;
    private float textOffset;
    private float bottomLabelY;
    private float topMargin;

    private float viewHeight;
    private float viewWidth;

    /**
     * Tenth-of-second index at the left edge of the window. Markers with a larger index are drawn
     * to the right of leftX.
     */
    private int markOffset = 0;
    private List<SettingItem> markers = new ArrayList<>();

    public MySpectrumView(Context context) {
        this(context, null);
    }


    /**
     * 释放内存
     */
    public void release() {
        // Once the lists are null, addSample skips all its work, and drawWave's exception handler
        // catches the failed copy.
        if (samples != null) {
            samples.clear();
            samples = null;
        }
        if (waveSamples != null) {
            waveSamples.clear();
            waveSamples = null;
        }
    }

    /**
     * Restores the 0, 15, 30 label window and empties the samples and markers. The marker list
     * cleared here is the same list object passed to setMarkList.
     */
    public void reset() {
        leftLabelSec = 0;
        midLabelSec = secondsStep;
        rightLabelSec = 30;
        samples.clear();
        markOffset = 0;
        if (markers.size() > 0) {
            markers.clear();
        }
        postInvalidate();
    }

    /**
     * ms is elapsed time. sec is whole seconds and tenths is tenths of a second, e.g. ms 31250
     * gives sec 31 and tenths 312.
     */
    public void addSample(float db, long ms) {
        int sec = (int) (ms / 1000);
        int tenths = (int) (ms / 100);
        if (samples != null) {
            // Once time reaches the right label, the window slides. The right edge follows the
            // current second, and markOffset becomes the tenth at the left edge, e.g. tenths 312
            // gives markOffset 12.
            if (sec >= rightLabelSec) {
                // Drops the oldest sample only when the list holds exactly 150, so the sliding
                // window stays at 150 points.
                if (samples.size() == 150) {
                    samples.remove(0);
                }
                samples.add(new Sample(tenths, db));

                rightLabelSec = sec;
                midLabelSec = sec - secondsStep;
                leftLabelSec = sec - 30;

                markOffset = tenths - 300;
            } else {
                samples.add(new Sample(tenths, db));

                // Before the window slides, the first sample fixes the labels. For example, a
                // first reading at ms 5400 gives labels 5, 20 and 35 and markOffset 54, while a
                // reading under one second keeps 0, 15 and 30.
                if (sec > 0) {
                    if (awaitingFirstSample) {
                        leftLabelSec = sec;
                        midLabelSec = sec + secondsStep;
                        rightLabelSec = sec + 30;
                        markOffset = tenths;
                        awaitingFirstSample = false;
                    }
                } else {
                    if (awaitingFirstSample) {
                        leftLabelSec = 0;
                        midLabelSec = secondsStep;
                        rightLabelSec = 30;
                        markOffset = 0;
                        awaitingFirstSample = false;
                    }
                }
            }
            postInvalidate();
        }
    }

    /**
     * Walks the markers from last to first and stops at the first one that is neither past
     * markOffset nor the index-0 case. With indexes in ascending order, this draws every marker
     * still inside the window. x advances stepWidth/2 per tenth, so index 40 with markOffset 0
     * sits 20 steps right of leftX.
     */
    private void drawMarks(Canvas canvas) {
        int count = markers.size();
        for (int i = 0; i < count; i++) {
            SettingItem item = markers.get(count - i - 1);
            int index = item.getIndex();

            if (index > markOffset) {
                int level = item.getLevel();
                float x = leftX + ((index - markOffset) * stepWidth) / 2;
                // Level 120 lands on topMargin and level 0 on the plot bottom, so a level of 60
                // sits half way down.
                float y = topMargin + plotHeight * ((120 - level) / 120f);
                canvas.drawCircle(x, y, 8, markPaint);
            } else if (index == 0 && markOffset == 0) {
                int level = item.getLevel();
                float x = leftX;
                float y = topMargin + plotHeight * ((120 - level) / 120f);
                canvas.drawCircle(x, y, 8, markPaint);
            } else {
                break;
            }
        }
    }

    /**
     * The left label starts at leftX, the middle label is centred on the plot and the right label
     * ends at rightX. Each baseline is bottomLabelY plus that text's own height and textOffset.
     */
    private void drawLabels(Canvas canvas) {
        String leftLabel = String.valueOf(leftLabelSec);
        canvas.drawText(leftLabel, leftX, bottomLabelY + measureTextHeight(leftLabel) + textOffset, textPaint);

        String middleLabel = String.valueOf(midLabelSec);
        canvas.drawText(middleLabel, leftX + (plotWidth / 2) - (measureTextWidth(middleLabel) / 2), bottomLabelY + measureTextHeight(middleLabel) + textOffset, textPaint);

        String rightLabel = String.valueOf(rightLabelSec);
        canvas.drawText(rightLabel, rightX - measureTextWidth(rightLabel), bottomLabelY + measureTextHeight(rightLabel) + textOffset, textPaint);
    }

    private void drawWave(Canvas canvas) {
        try {
            // Copies samples into waveSamples first, so the loop reads a snapshot. Any exception,
            // such as one caused by lists nulled in release, is printed, and the frame is drawn
            // without the line.
            waveSamples.clear();
            waveSamples.addAll(samples);

            float startX;
            float startY;
            float endX;
            float endY;

            int count = waveSamples.size();
            for (int i = 0; i < count - 1; i++) {
                startX = leftX + (stepWidth * i);
                // Point i sits i steps right of leftX, but the segment starting at index 148 is
                // pinned to end at rightX, which is 150 steps from leftX.
                endX = i < 148 ? leftX + (stepWidth * (i + 1)) : rightX;
                startY = topMargin + plotHeight * ((120 - waveSamples.get(i).getValue()) / 120f);
                endY = topMargin + plotHeight * ((120 - waveSamples.get(i + 1).getValue()) / 120f);
                canvas.drawLine(startX, startY, endX, endY, linePaint);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private float measureTextHeight(String text) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    private float measureTextWidth(String text) {
        return textPaint.measureText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制坐标
        drawLabels(canvas);
        // 绘制波形图
        drawWave(canvas);
        // 绘制标记点
        drawMarks(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.viewHeight = h;
        this.viewWidth = w;
        leftX = 0.8f * w / 7f;
        rightX = 6.8f * w / 7f;
        topMargin = 0.2f * h / 7f;
        bottomLabelY = 6.2f * h / 7f;              // 底部横坐标text偏移 Label Y 轴距离
        plotWidth = w * 6f / 7f;             // 波形图宽度
        plotHeight = 6f * h / 7f;            // 波形图高度
        textOffset = h / 30f;
        stepWidth = plotWidth / 150f;
    }

    /**
     * Only the label colour changes here. invalidate, unlike the postInvalidate used by the data
     * setters, has to be called on the UI thread.
     */
    public void setIsLight(boolean isLight) {
        if (isLight) {
            // 灰色字体
            textPaint.setColor(getResources().getColor(R.color.my_spectrum_view_grey_text));
        } else {
            // 白色字体
            textPaint.setColor(getResources().getColor(R.color.my_spectrum_view_light_text));
        }
        invalidate();
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to that list, and the clear in
     * reset, act on the same object that drawMarks reads on every draw.
     */
    public void setMarkList(List<SettingItem> markers) {
        this.markers = markers;
        postInvalidate();
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public MySpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isRtl = DisplayUtils.isRtlLayout(context);

        // 手绘画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);                                       // 抗锯齿
        linePaint.setColor(getResources().getColor(R.color.my_spectrum_view_draw_paint));                                          // 画笔颜色
        linePaint.setStrokeWidth(2.0f);                                     // 笔触宽度

        // 文字 Paint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);                                   // 抗锯齿
        textPaint.setTextSize(DisplayUtils.dpToPx(context, 12.0f));     // 坐标字体大小

        markPaint = new Paint();
        markPaint.setAntiAlias(true);
        markPaint.setStrokeWidth(4f);
        markPaint.setColor(getResources().getColor(R.color.mark_color));

        // Starts with the same 0, 15, 30 window that reset restores.
        leftLabelSec = 0;
        midLabelSec = secondsStep;
        rightLabelSec = 30;
    }

    public float getViewHeight() {
        return viewHeight;
    }
}
