package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Every method here does nothing when context is null.
 */
public class GlideUtils {
    
    public static void loadImage(String url, Context context, ImageView view) {
        if(context!=null) {
            Glide.c(context)
                    .b(url)
                    .a(view);
        }
    }

    /**
     * Builds the same request chain as loadImage.
     */
    public static void loadImageDefault(String url, Context context, ImageView view) {
        if(context!=null) {
            Glide.c(context)
                    .b(url)
                    .a(view);
        }
    }

    public static void loadImageWithPlaceholder(String url, Context context, ImageView view,int phId) {
        if(context!=null) {
            Glide.c(context)
                    .b(url)
                    .a(new RequestOptions()
                            .m()
                            .b(DiskCacheStrategy.a)
                            .f(phId)
                            .h(phId)
                            .m())
                    .a(view);
        }
    }

    public static void loadResourceImage(int resId, Context context, ImageView view) {
        if(context!=null) {
            Glide.c(context)
                    .b(resId)
                    .a(new RequestOptions()
                            .m())
                    .a(new DrawableTransitionOptions()
                            .c(500))
                    .a(view);
        }
    }

    public static void loadImageSimple(String uri, Context context,
                                       ImageView iv) {

        if (context != null) {
            Glide.c(context)
                    .b(uri)
                    .a(iv);
        }
    }

    public static void loadRoundedImage(String uri, Context context,
                                   ImageView iv, float radius, boolean roundTopLeft, boolean roundTopRight,
                                   boolean roundBottomLeft, boolean roundBottomRight) {
        if (context != null) {

            // A new transform is made per call because setCornerRounding and transform both change
            // its state.
            GlideRoundTransform roundTransform = new GlideRoundTransform(context, radius);
            roundTransform.setCornerRounding(roundTopLeft, roundTopRight,
                    roundBottomLeft, roundBottomRight);
            RequestOptions options = new RequestOptions()
                    .b(roundTransform);

            Glide.c(context).j()
                    .b(uri)
                    .a(options)
                    .a(iv);
        }
    }

    /**
     * Same chain shape as loadImageWithPlaceholder, without the final .m() call.
     */
    public static void loadImageWithFallback(String url, Context context, ImageView view,int fallbackResId) {
        if (context != null) {
            Glide.c(context)
                    .b(url)
                    .a(new RequestOptions()
                            .d()
                            .b(DiskCacheStrategy.a)
                            .f(fallbackResId)
                            .h(fallbackResId))
                    .a(view);
        }
    }

}
