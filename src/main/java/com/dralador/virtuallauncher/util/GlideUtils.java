/*
 * Static wrappers that start a Glide load into an ImageView with different request options: plain
 * loads, a centre crop with placeholder and error image, a resource load with a cross-fade,
 * rounded corners through GlideRoundTransform, and a fit-centre load. Every method first checks
 * that the context is not null and returns without loading when it is.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class GlideUtils {
    
    /**
     * loadImage, loadImageDefault and loadImageSimple build the same chain: the URL is loaded with
     * Glide's default options and no placeholder.
     */
    public static void loadImage(String url, Context context, ImageView view) {
        if(context!=null) {
            Glide.with(context)
                    .load(url)
                    .into(view);
        }
    }

    public static void loadImageDefault(String url, Context context, ImageView view) {
        if(context!=null) {
            Glide.with(context)
                    .load(url)
                    .into(view);
        }
    }

    /**
     * phId is shown both while loading and when the load fails; DiskCacheStrategy.ALL caches both
     * the original data and the transformed result.
     */
    public static void loadImageWithPlaceholder(String url, Context context, ImageView view,int phId) {
        if(context!=null) {
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(phId)
                            .error(phId)
                            .centerCrop())
                    .into(view);
        }
    }

    /**
     * Loads a drawable resource, centre-cropped, and fades it in over 500 milliseconds.
     */
    public static void loadResourceImage(int resId, Context context, ImageView view) {
        if(context!=null) {
            Glide.with(context)
                    .load(resId)
                    .apply(new RequestOptions()
                            .centerCrop())
                    .transition(new DrawableTransitionOptions()
                            .crossFade(500))
                    .into(view);
        }
    }

    public static void loadImageSimple(String uri, Context context,
                                       ImageView iv) {

        if (context != null) {
            Glide.with(context)
                    .load(uri)
                    .into(iv);
        }
    }

    /**
     * Radius is in output pixels; GlideRoundTransform scales it to the source crop. A corner is
     * rounded only when its flag is true.
     */
    public static void loadRoundedImage(String uri, Context context,
                                   ImageView iv, float radius, boolean roundTopLeft, boolean roundTopRight,
                                   boolean roundBottomLeft, boolean roundBottomRight) {
        if (context != null) {

            // A new transform is made per call because setCornerRounding changes its state.
            GlideRoundTransform roundTransform = new GlideRoundTransform(context, radius);
            roundTransform.setCornerRounding(roundTopLeft, roundTopRight,
                    roundBottomLeft, roundBottomRight);
            RequestOptions options = new RequestOptions()
                    .transform(roundTransform);

            // asBitmap makes the request decode to a Bitmap, the type GlideRoundTransform
            // transforms.
            Glide.with(context).asBitmap()
                    .load(uri)
                    .apply(options)
                    .into(iv);
        }
    }

    /**
     * Same chain shape as loadImageWithPlaceholder, without the final .centerCrop() call.
     */
    public static void loadImageWithFallback(String url, Context context, ImageView view,int fallbackResId) {
        // fitCenter scales the whole image to fit inside the view without cropping; fallbackResId
        // serves as both placeholder and error image.
        if (context != null) {
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(fallbackResId)
                            .error(fallbackResId))
                    .into(view);
        }
    }

}
