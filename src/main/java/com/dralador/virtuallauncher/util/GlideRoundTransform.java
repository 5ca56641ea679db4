/*
 * A Glide bitmap transformation that crops the source around its center to the aspect ratio of the
 * requested output and draws it with rounded corners. The crop size is worked out in source
 * pixels, the corner radius is scaled to match, and the crop is drawn through a shader translated
 * to the center. Corners that are not flagged as rounded are painted back square.
 * setCornerRounding must be called before the transformation is used, and the radius and the four
 * flags form the disk cache key.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class GlideRoundTransform implements Transformation<Bitmap> {

    private BitmapPool bitmapPool;
    private float radius;
    /**
     * All four flags start as false, so without setCornerRounding every corner is painted square
     * and no rounding shows.
     */
    private boolean roundTopLeft, roundTopRight, roundBottomLeft, roundBottomRight;

    public GlideRoundTransform(Context context, float radius) {
        this.bitmapPool = Glide.get(context).getBitmapPool();
        this.radius = radius;
    }

    public void setCornerRounding(boolean roundTopLeft, boolean roundTopRight,
                                  boolean roundBottomLeft, boolean roundBottomRight) {
        this.roundTopLeft = roundTopLeft;
        this.roundTopRight = roundTopRight;
        this.roundBottomLeft = roundBottomLeft;
        this.roundBottomRight = roundBottomRight;
    }

    @NonNull
    @Override
    public Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int outWidth, int outHeight) {

        Bitmap source = resource.get();

        // 计算缩放参数

        int width = 0;
        int height = 0;

        // Finds the largest region of the source that has the output's aspect ratio. Example:
        // output 200x100 and source 400x300 give sx 0.5, width 400 and height 200, which fits
        // within 300.
        if (outWidth > outHeight) {
            float sx = (float) outHeight / (float) outWidth;
            width = source.getWidth();
            height = (int) (source.getWidth() * sx);
            // The full-width crop is too tall, so the crop is limited by height instead: output
            // 200x100 and source 300x100 first give height 150, then height 100 and width 200.
            if (height > source.getHeight()) {
                height = source.getHeight();
                width = (int) (source.getHeight() * ((float) outWidth / (float) outHeight));
            }
        } else if (outWidth < outHeight) {
            // Portrait case, the mirror of the branch above: output 100x200 and source 300x300
            // give height 300 and width 150.
            float sx = (float) outWidth / (float) outHeight;
            height = source.getHeight();
            width = (int) (source.getHeight() * sx);
            if (width > source.getWidth()) {
                width = source.getWidth();
                height = (int) (source.getWidth() * ((float) outHeight / (float) outWidth));
            }
        } else {
            // For a square output, both sides are set to the shorter source side.
            width = Math.min(source.getWidth(), source.getHeight());
            height = width;
        }

        // radius is given in output pixels, so it is scaled by crop height over output height: a
        // crop 200 high for an output 100 high doubles it.
        float radius = this.radius * (float) height / outHeight;

        Bitmap bitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        // If bitmapPool.get returns null, a new ARGB_8888 bitmap of the crop size is created
        // instead.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        // Offsets that center the crop: a 400x300 source with a 400x200 crop gives moveX 0 and
        // moveY 50, so the shader is shifted up by 50.
        int moveX = (source.getWidth() - width)/2;
        int moveY = (source.getHeight() - height)/2;
        if (moveX != 0 || moveY != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-moveX, -moveY);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // 一张矩形带圆弧的图片能够画出四个角的圆角
        RectF rectF = new RectF(0f, 0f, canvas.getWidth(), canvas.getHeight());
        // Draws the whole crop with all four corners rounded; the corner squares below then paint
        // over the unwanted ones.
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Each square has the radius as its side and uses the same shader, so it fills that corner
        // with the image and makes it square again.
        if (!roundTopLeft) {
            canvas.drawRect(0, 0, radius, radius, paint);
        }
        if (!roundTopRight) {
            canvas.drawRect(canvas.getWidth() - radius, 0, canvas.getWidth(), radius, paint);
        }
        if (!roundBottomLeft) {
            canvas.drawRect(0, canvas.getHeight() - radius, radius, canvas.getHeight(), paint);
        }
        if (!roundBottomRight) {
            canvas.drawRect(canvas.getWidth() - radius, canvas.getHeight() - radius, 
                    canvas.getWidth(), canvas.getHeight(), paint);
        }

        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        // Radius and flags are part of the key, so cached results are shared only by transforms
        // with the same settings; CHARSET is the UTF-8 charset that Glide's Key interface defines.
        digest.update((getClass().getName() + radius + roundTopLeft + roundTopRight
                + roundBottomLeft + roundBottomRight).getBytes(CHARSET));
    }

}
