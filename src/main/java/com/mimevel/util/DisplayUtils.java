/*
 * Converts between dp and px by multiplying or dividing by the display density of the context's
 * resources, and reports the display size in dp. For example, at density 2.0, 10 dp is 20 px and
 * 20 px is 10 dp.
 */
package com.mimevel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

/**
 * Conversions between dp and px with the display density of a context.
 */
public final class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxRounded(Context context, float dp) {
        // Math.round rounds halves up, so 7 dp at density 1.5 gives 10.5 px and rounds to 11.
        return Math.round(dpToPx(context, dp));
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int pxToDpRounded(Context context, float px) {
        return Math.round(pxToDp(context, px));
    }

    /**
     * The size of the window's display area in dp, written into out.
     */
    public static PointF getScreenSizeDp(Context context, PointF out) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both pixel sizes are divided by the density, so 1080 px wide at density 3.0 gives 360
        // dp.
        out.set(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
        return out;
    }

    public static float getScreenWidthDp(Activity activity) {
        // A fresh PointF on each call, of which only the asked axis is returned.
        return getScreenSizeDp(activity, new PointF()).x;
    }

    public static float getScreenHeightDp(Activity activity) {
        return getScreenSizeDp(activity, new PointF()).y;
    }
}
