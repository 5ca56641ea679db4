/*
 * Clips what the view draws through dispatchDraw to a rounded rectangle with a radius of 7 pixels,
 * in the same way as FilletFrameLayout.
 */
package com.dralador.virtuallauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class FilletSurfaceView extends SurfaceView {
    public FilletSurfaceView(Context context) {
        super(context);
    }

    public FilletSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilletSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A new Path and RectF are built from the measured size on every draw.
        Path path = new Path();
        RectF re = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        path.addRoundRect(re, 7.0f, 7.0f, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.REPLACE);
        super.dispatchDraw(canvas);
    }
}
