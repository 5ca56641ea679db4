/*
 * Clips its children to a rounded rectangle with a radius of 7 pixels, covering the view's
 * measured size.
 */
package com.dralador.virtuallauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FilletFrameLayout extends FrameLayout {
    public FilletFrameLayout(@NonNull Context context) {
        super(context);
    }

    public FilletFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FilletFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path path = new Path();
        // The path is rebuilt from the measured size on every draw, so the clip follows any
        // resize.
        RectF re = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        path.addRoundRect(re, 7.0f, 7.0f, Path.Direction.CW);
        // Region.Op.REPLACE replaces the canvas's existing clip rather than intersecting with it.
        canvas.clipPath(path, Region.Op.REPLACE);
        super.dispatchDraw(canvas);
    }
}
