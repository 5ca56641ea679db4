/*
 * Draws a horizontal progress bar as two vertically centred rounded rectangles. One is a
 * background spanning the width between the paddings; the other is a progress part whose length is
 * progress/max of that width. The constructors read the colours, max and both heights from styled
 * attributes into fields, then build the two fill paints from them. onMeasure sizes the view, and
 * each onDraw recomputes both rectangles from the current size, padding, max and progress before
 * drawing them. Colour setters change the paints directly and redraw, while setProgress clamps to
 * max and posts a redraw.
 */
package com.dralador.virtuallauncher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dralador.virtuallauncher.R;

public class MyProgressBar extends View {
    /**
     * 进度条背景色
     */
    private int barBgColor;
    /**
     * 进度条进度颜色
     */
    private int barSeekColor;
    /**
     * 最大值
     */
    private int max;
    /**
     * 进度
     */
    private int progress;

    private int viewWidth;
    private int viewHeight;

    /**
     * 默认进度条高度
     */
    private float defaultBarHeight;
    /**
     * 进度条高度
     */
    private float barHeight;
    /**
     * 默认进度高度
     */
    private float defaultSeekHeight;
    /**
     * 进度的高度
     */
    private float seekHeight;

    /**
     * Both rectangles are overwritten in place by updateRects on every draw rather than recreated.
     */
    private RectF bgRect = new RectF(0, 0, 0, 0);
    private RectF seekRect = new RectF(0, 0, 0, 0);

    private Paint bgPaint;
    private Paint seekPaint;

    public MyProgressBar(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public MyProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);

    }

    public MyProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set before initAttributes, which uses them as the fallbacks when a height attribute is
        // absent.
        defaultBarHeight = dipToPx(1.5f);
        defaultSeekHeight = dipToPx(1f);

        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // The MyProgressBar_* indices are positions in R.styleable.MyProgressBar. Fallbacks are
        // white, red and max 100.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyProgressBar, defStyleAttr, R.style.progress_bar_view);

        barBgColor = typedArray.getColor(R.styleable.MyProgressBar_barBgColor, Color.WHITE);
        barSeekColor = typedArray.getColor(R.styleable.MyProgressBar_barSeekColor, Color.RED);
        max = typedArray.getInteger(R.styleable.MyProgressBar_barMax, 100);
        barHeight = typedArray.getDimension(R.styleable.MyProgressBar_barHeight, defaultBarHeight);
        seekHeight = typedArray.getDimension(R.styleable.MyProgressBar_seekHeight, defaultSeekHeight);

        // Recycled only after every value has been read, since a TypedArray must not be used after
        // recycle.
        typedArray.recycle();

        // Paints are built after the colours are read because createPaint takes the colour as an
        // argument.
        initPaints();
    }

    private void initPaints() {
        // Both paints fill with anti-aliasing and a SOLID blur mask of radius 50, which draws the
        // shape solid and adds a blurred halo of the same colour outside it.
        bgPaint = this.createPaint(barBgColor, 0,
                Paint.Style.FILL, 0);

        seekPaint = this.createPaint(barSeekColor, 0,
                Paint.Style.FILL, 0);
    }

    private Paint createTextPaint(int color, int textSize,
                                  Paint.Style style, int strokeWidth) {
        Paint textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(strokeWidth * 1.0f);
        textPaint.setDither(true);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(style);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);

        BlurMaskFilter maskFilterSecond = new BlurMaskFilter(50, BlurMaskFilter.Blur.SOLID);
        textPaint.setMaskFilter(maskFilterSecond);

        return textPaint;
    }

    private Paint createPaint(int color, int textSize,
                              Paint.Style style, int strokeWidth) {
        Paint textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(strokeWidth * 1.0f);
        textPaint.setDither(true);
        textPaint.setStyle(style);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);

        BlurMaskFilter maskFilterSecond = new BlurMaskFilter(50, BlurMaskFilter.Blur.SOLID);
        textPaint.setMaskFilter(maskFilterSecond);

        return textPaint;
    }

    private int getSpecSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        return size;
    }

    private int getSpecSizeOrDefault(int measureSpec) {
        int defSize = 100;
        int result = defSize;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.AT_MOST) {

        } else if (mode == MeasureSpec.EXACTLY) {
            result = size;
        }

        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getSpecSize(w);
        viewHeight = getSpecSizeOrDefault(h);
    }

    /**
     * 测量控件宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height go through the same helper but react differently to an AT_MOST limit.
        int width = measureDimension(widthMeasureSpec, true);
        int height = measureDimension(heightMeasureSpec, false);

        setMeasuredDimension(width, height);
    }

    /**
     * 测量宽度或者高度
     */
    private int measureDimension(int measureSpec, boolean isWidth) {
        int result = 0;

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = 0;
        if(isWidth) {
            padding = getPaddingLeft() + getPaddingRight();
        } else {
            padding = getPaddingTop() + getPaddingBottom();
        }

        // EXACTLY takes the given size as is. Otherwise the result starts at padding plus the
        // suggested minimum. Under AT_MOST the width grows to the whole limit, while the height is
        // capped by it. Example: width AT_MOST 1080 with no padding gives 1080; height AT_MOST 200
        // with 4 px top and bottom padding and minimum 0 gives min(8, 200) = 8. UNSPECIFIED keeps
        // padding plus minimum for both.
        if(mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = padding;
            if (isWidth) {
                result += getSuggestedMinimumWidth();
                if (mode == MeasureSpec.AT_MOST) {
                    result = Math.max(result, size);
                }
            } else {
                result += getSuggestedMinimumHeight();
                if (mode == MeasureSpec.AT_MOST) {
                    result = Math.min(result, size);
                }
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Done on every draw, so the rectangles follow any change of size, padding, max or
        // progress without separate bookkeeping.
        updateRects();

        // bgRect spans the full inner width and seekRect only the progress length. Drawing
        // bgRect first keeps the progress part on top.
        canvas.drawRoundRect(bgRect, 20, 20, bgPaint);
        canvas.drawRoundRect(seekRect, 20, 20, seekPaint);
    }

    private void drawBackgroundBar(Canvas canvas) {
        bgRect = new RectF(0, viewHeight, viewWidth, 0);

        canvas.drawRoundRect(bgRect, 150, 150, bgPaint);
    }

    private void drawProgressBar(Canvas canvas) {
        float ratio = progress * 1.0f / max;
        float right = viewWidth * ratio;
        seekRect = new RectF(0, viewHeight, right, 0);

        Log.d("-----drawProgressSeek", "progress=" + progress + " max=" + max + " 比例=" + right);

        canvas.drawRoundRect(seekRect, 15, 15, seekPaint);
    }

    private void updateRects() {
        bgRect.left = getPaddingLeft();
        // Both rectangles are centred vertically. Example: width 300, no padding, max 100 and
        // progress 40 give seekRect.right = 300 / 100 × 40 = 120.
        bgRect.top = getHeight() / 2.0f - barHeight / 2.0f;
        bgRect.right = getWidth() - getPaddingRight();
        bgRect.bottom = getHeight() / 2.0f + barHeight / 2.0f;

        seekRect.left = getPaddingLeft();
        seekRect.top = getHeight() / 2.0f - seekHeight / 2.0f;
        // Inner width divided by max, times progress, shifted by the left padding. With max 0 the
        // float division yields infinity, or NaN when progress is also 0.
        seekRect.right =
                (getWidth() - getPaddingLeft() - getPaddingRight()) / (getMax() * 1.0f) * getProgress() + getPaddingLeft();
        seekRect.bottom = getHeight() / 2.0f + seekHeight / 2.0f;
    }

    /**
     * 进度条背景颜色Setter
     */
    public void setBarBgColor(int color) {
        this.barBgColor = color;
        // The paint is updated along with the field because drawing reads only the paint.
        bgPaint.setColor(color);
        invalidate();
    }

    /**
     * 进度条背景颜色Getter
     */
    public int getBarBgColor() {
        return barBgColor;
    }

    /**
     * 进度条进度颜色Setter
     */
    public void setBarSeekColor(int color) {
        this.barSeekColor = color;
        seekPaint.setColor(color);
        invalidate();
    }

    /**
     * 进度颜色Getter
     */
    public int getBarSeekColor() {
        return barSeekColor;
    }

    /**
     * Synchronized together with setMax and the progress accessors, so updateRects on the UI
     * thread reads values written under the same lock elsewhere.
     */
    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }

        // Neither the stored progress nor the view is touched here. A progress above a lowered max
        // stays until the next setProgress, and the bar reflects the new max on the next draw.
        this.max = max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }

        // Example: with max 100, setProgress(150) stores 100.
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            // postInvalidate schedules the redraw through the UI thread's message queue, so this
            // setter also works when called off the UI thread.
            postInvalidate();
        }
    }

    /**
     * dp转px
     *
     * @param dipValue dp值
     * @return 像素大小
     */
    public float dipToPx(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;

        // Example: at density 2.0, 1.5 dp gives 1.5 × 2 + 0.5 = 3.5; the added 0.5 stays in the
        // float result.
        return dipValue * scale + 0.5f;
    }
}
