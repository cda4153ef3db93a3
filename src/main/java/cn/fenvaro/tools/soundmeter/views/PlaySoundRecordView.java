/*
 * Draws a playback timeline as a background band, a time ruler with labelled ticks, and a volume
 * polyline built from string samples. The strip is one pixel wide per 40 ms time point.
 * setHorizontalScrollView pairs it with a MyHorizontalScrollView and turns that view's events into
 * ScrollCallback calls and a position in ms. Once scrolling stops, a runnable snaps the scroller
 * to roughly a 2-pixel step. onDraw walks every pixel column and advances the ruler and the
 * polyline together, mirroring x in right-to-left layouts.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import app.soundmeter.util.DisplayUtils;
import app.soundmeter.util.TimeFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class PlaySoundRecordView extends View {
    private String[] volumeValues;
    /**
     * Position in ms derived from the last scroll offset; it is passed to onScrollStarted.
     */
    private int scrollPosition;
    private boolean isWhiteTheme;
    /**
     * Next sample to draw. onDraw resets it to 0 each frame, and drawVolumeLine advances it after
     * every segment it draws.
     */
    private int drawIndex;

    /**
     * onScrolled and onTouchDown are called without a null check, so the callback has to be set
     * before the scroller is touched or moved.
     */
    public interface ScrollCallback {
        void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY);

        void onTouchDown();

        void onScrollStarted(int position);

        void onScrollIdle();

    }

    private MyHorizontalScrollView scrollView;
    private Handler handler = null;
    private ScrollCallback scrollCallback = null;

    private final ArrayList<Integer> timePoints = new ArrayList<>();
    /**
     * Set to 5 in initPaints and read only by the snap runnable, which multiplies it by 4 to get
     * 20 px.
     */
    private int stepPerUnit;
    /**
     * Half of contentWidth. Time zero and sample zero both start this far into the strip, and
     * setTimeList pads the strip by twice this amount.
     */
    private float centerOffset;
    private float contentWidth;
    private Paint volumePaint;
    private int waveHeight;

    private Paint scalePaint;
    private Paint minorScalePaint;
    private Paint textPaint;
    private final Context context;
    private int viewWidth;

    private int majorTopStart;
    private int majorTopEnd;
    private int minorTopStart;
    private int minorTopEnd;
    private int majorBottomStart;
    private int majorBottomEnd;
    private int minorBottomStart;
    private int minorBottomEnd;
    private int labelY;

    private int topOffset;
    private int valueBaseline;
    private boolean isReversed;

    /**
     * End point of the last segment, so each new segment starts where the previous one ended.
     */
    private float prevX;
    private float prevY;

    public PlaySoundRecordView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initPaints();
    }

    public PlaySoundRecordView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    private void drawBackground(Canvas canvas) {
        int count = canvas.save();
        // Clipping limits the fill to the band between topOffset and topOffset plus waveHeight,
        // and restoreToCount removes the clip before the ticks are drawn.
        canvas.clipRect(new Rect(0, topOffset, viewWidth, topOffset + waveHeight));
        if (isWhiteTheme) {
            canvas.drawColor(getResources().getColor(R.color.play_sound_view_white_bg));
        } else {
            canvas.drawColor(getResources().getColor(R.color.play_sound_view_black_bg));
        }
        canvas.restoreToCount(count);
    }

    private void drawVolumeLine(Canvas canvas, int index) {
        // Draws only while samples remain and the next segment starts left of viewWidth minus
        // centerOffset, so the line stays out of the trailing padding. Each sample is 5 px, or 200
        // ms.
        if (volumeValues.length != 0 && drawIndex != volumeValues.length && centerOffset + (drawIndex * 5) < viewWidth - centerOffset) {
            float startX;
            float startY;
            float endX;
            // A value containing a comma uses the field after the first comma, so "1200,65" gives
            // 65.
            int value = !volumeValues[drawIndex].contains(",") ?
                    Integer.parseInt(volumeValues[drawIndex]) :
                    Integer.parseInt(volumeValues[drawIndex].split(",")[1]);

            // Sample 0 draws a flat 5 px segment at its own level, and later samples slope from
            // the previous end point to centerOffset plus 5 times (index + 1).
            if (drawIndex == 0) {   // 第一个点采样,起始点和终点坐标
                startY = topOffset + (waveHeight * (120 - value) / 120f);
                startX = (!isReversed) ? centerOffset : viewWidth - centerOffset;
                endX = (!isReversed) ? centerOffset + 5 : viewWidth - (centerOffset + 5);
            } else {
                startX = prevX;
                startY = prevY;
                endX = (!isReversed) ? (centerOffset + ((index + 1) * 5)) : viewWidth - (centerOffset + ((index + 1) * 5));
            }

            float endY = topOffset + (waveHeight * (120 - value) / 120f);

            // 记录当前的坐标点.
            prevX = endX;
            prevY = endY;
            drawIndex++;
            canvas.drawLine(startX, startY, endX, endY, volumePaint);
        }

    }

    private void drawScaleTicks(Canvas canvas, int index) {
        // timePoints holds 40 times index, so time is 40 ms times the distance past centerOffset.
        // With centerOffset 164, index 164 gets the 0 label and index 364 the 8000 ms label.
        long time = (long) (timePoints.get(index) - 40f * centerOffset);
        if (time % 8000 == 0) {
            float x = (!isReversed) ? index : viewWidth - index;

            // Major ticks fall every 8000 ms (200 px) and minor ticks every 2000 ms (50 px). Ticks
            // left of time zero are still drawn, but they get no label.
            if (time >= 0) {
                canvas.drawText(
                        TimeFormatter.formatDuration((int) (time / 1000)),
                        x,
                        labelY,
                        textPaint
                );
            }
            canvas.drawLine(x, majorTopStart, x, majorTopEnd, scalePaint);
            canvas.drawLine(x, majorBottomStart, x, majorBottomEnd, scalePaint);
        } else if (time % 2000 == 0) {
            float x = (!isReversed) ? index : viewWidth - index;
            canvas.drawLine(x, minorTopStart, x, minorTopEnd, minorScalePaint);
            canvas.drawLine(x, minorBottomStart, x, minorBottomEnd, minorScalePaint);
        }
    }

    private Runnable smoothScrollRunnable;
    private int lastScrollX;
    private DecimalFormat decimalFormat;

    {
        lastScrollX = -999999999;
        // Locale.US keeps "." as the decimal separator, so Double.parseDouble can read the
        // formatted text back in any locale.
        decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        drawIndex = 0;
        // 滚动停止后吸附到最近的刻度
        smoothScrollRunnable = new Runnable() {
            public void run() {
                // Snaps only after two polls 50 ms apart see the same offset. It rounds scrollX/20
                // to one decimal and multiplies back, which gives steps of about 2 px. The very
                // large starting lastScrollX forces at least one repost first.
                if (lastScrollX == scrollView.getScrollX()) {
                    try {
                        float tempScrollX = (float) scrollView.getScrollX() / (stepPerUnit * 4);
                        int targetX = (int) (Double.parseDouble(decimalFormat.format(tempScrollX)) * stepPerUnit * 4.0);
                        scrollView.smoothScrollTo(targetX, 0);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    handler.removeCallbacks(smoothScrollRunnable);
                } else {
                    lastScrollX = scrollView.getScrollX();
                    handler.postDelayed(smoothScrollRunnable, 50);
                }
            }
        };
    }

    private void setTheme(boolean isWhite) {
        if (isWhite) {
            volumePaint.setColor(getResources().getColor(R.color.play_sound_view_white_volume_color));       // 音量曲线颜色
            scalePaint.setColor(getResources().getColor(R.color.play_sound_view_white_scale_color));         // 主刻度颜色
            minorScalePaint.setColor(getResources().getColor(R.color.play_sound_view_white_scale_color));    // 副刻度颜色
            textPaint.setColor(getResources().getColor(R.color.play_sound_view_white_scale_text_color));     // 刻度文字颜色
        } else {
            volumePaint.setColor(getResources().getColor(R.color.play_sound_view_black_volume_color));
            scalePaint.setColor(getResources().getColor(R.color.play_sound_view_black_scale_color));
            minorScalePaint.setColor(getResources().getColor(R.color.play_sound_view_black_scale_color));
            textPaint.setColor(getResources().getColor(R.color.play_sound_view_black_scale_text_color));
        }
    }

    int scrollX = 0;
    /**
     * Converts the scroller offset to ms at 40 ms per pixel. For example, l 250 gives 2.5 s, then
     * 2500, and times 4 gives 10000 ms. In right-to-left layouts the offset is measured as
     * viewWidth minus contentWidth minus l.
     */
    public void updateScrollPosition(int l, int t, int oldl, int oldt) {
        if (!isReversed) {
            scrollX = l;
        } else {
            scrollX = viewWidth - (int) contentWidth - l;
        }
        float seconds = scrollX / 100f;
        scrollPosition = (int) (seconds * 1000f) * 4; // 横向毫秒数据
    }


    public void setVolumeData(boolean isWhite, String[] data) {
        isWhiteTheme = isWhite;
        volumeValues = data;
        setTheme(isWhite);
    }

    public void initPaints() {
        isReversed = DisplayUtils.isRtlLayout(context);
        stepPerUnit = 5;
        // Screen width minus dpToPx(32). It also serves as the visible width when the
        // right-to-left scroll offset is mirrored.
        contentWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 32.0f);
        centerOffset = contentWidth / 2;

        handler = new Handler(context.getMainLooper());

        volumePaint = new Paint();
        volumePaint.setStrokeWidth(4.0f);

        scalePaint = new Paint();
        scalePaint.setStrokeWidth(2.0f);
        scalePaint.setAntiAlias(true);

        minorScalePaint = new Paint();
        minorScalePaint.setAntiAlias(true);
        minorScalePaint.setStrokeWidth(2.0f);

        textPaint = new Paint();
        textPaint.setTextSize(DisplayUtils.dpToPx(context, 13.0f));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 背景
        drawBackground(canvas);
        // 坐标轴
        int count = timePoints.size();
        // Restarting drawIndex here lets every frame redraw the polyline from its first sample.
        drawIndex = 0;
        for (int index = 0; index < count; index++) {
            // 绘制刻度线
            drawScaleTicks(canvas, index);
            drawVolumeLine(canvas, index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = timePoints.size();
        setMeasuredDimension(width, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        int majorTick = DisplayUtils.dpToPx(context, 10.0f);      // 横向大刻度高度
        int minorTopTick = DisplayUtils.dpToPx(context, 20.0f);
        int minorBottomTick = DisplayUtils.dpToPx(context, 16.0f);
        int labelSpacing = DisplayUtils.dpToPx(context, 6.0f);
        viewWidth = w;
        // For example, h 400 with a 30 px majorTick gives topOffset 100 and waveHeight 270, so the
        // band spans 100 to 370. Top ticks rise above the band, and bottom ticks rise from its
        // lower edge.
        waveHeight = (h * 3 / 4) - majorTick;
        topOffset = h / 4;
        valueBaseline = (waveHeight * 3 / 4) + topOffset;
        labelY = topOffset - minorTopTick;

        majorTopStart = topOffset - majorTick;
        majorTopEnd = topOffset;
        majorBottomStart = h - minorTopTick;
        majorBottomEnd = h - majorTick;

        minorTopStart = topOffset - labelSpacing;
        minorTopEnd = topOffset;
        minorBottomStart = h - minorBottomTick;
        minorBottomEnd = h - majorTick;
    }

    /**
     * Scrolls to a quarter of entriesCount in pixels, so 800 gives 200 px, which
     * updateScrollPosition reads as 8000 ms. setHorizontalScrollView has to run first.
     */
    public void setDefaultScaleValue(int entriesCount) {
        int halfScaleValue = entriesCount / 4;
        if (!isReversed) {
            scrollView.smoothScrollTo(halfScaleValue, 0);
        } else {
            scrollView.smoothScrollTo(viewWidth - (int) contentWidth - halfScaleValue, 0);
        }
    }

    public void setHorizontalScrollView(MyHorizontalScrollView scrollView) {
        this.scrollView = scrollView;
        scrollView.setOnScrollListener(new MyHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrolled(int l, int t, int oldl, int oldt) {
                scrollCallback.onScrolled(l, t, oldl, oldt);
                updateScrollPosition(l, t, oldl, oldt);
            }

            @Override
            public void onScrollStateChanged(MyHorizontalScrollView.ScrollType type) {
                // Every move event and every FLING poll restarts the snap runnable, so it begins
                // counting only after the last movement report.
                if (type == MyHorizontalScrollView.ScrollType.FLING || type == MyHorizontalScrollView.ScrollType.TOUCH_SCROLL) {
                    if (scrollCallback != null) {
                        scrollCallback.onScrollStarted(scrollPosition);
                    }
                    handler.removeCallbacks(smoothScrollRunnable);
                    handler.post(smoothScrollRunnable);
                } else if (type == MyHorizontalScrollView.ScrollType.IDLE) {
                    if (scrollCallback != null) {
                        scrollCallback.onScrollIdle();
                    }
                }
            }

            @Override
            public void onTouchDown() {
                scrollCallback.onTouchDown();
            }
        });
    }

    public void setTimeList(long duration) {
        int time = 0;
        timePoints.clear();
        int i = 0;
        try {
            // 每个像素对应40毫秒
            while (i < duration + centerOffset * 2.0f) {
                timePoints.add(time);
                time += 40;
                i++;
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        requestLayout();
    }

    public void setOnScrollListenerCallback(ScrollCallback cb) {
        scrollCallback = cb;
    }
}
