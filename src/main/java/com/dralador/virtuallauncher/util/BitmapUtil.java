package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class BitmapUtil {

    /**
     * The image resource scaled to width x height, for a seek bar thumb.
     */
    public static BitmapDrawable getSeekThumbDrawable(Context context, int resId, int width, int height) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        return new BitmapDrawable(context.getResources(), scaled);
    }
}
