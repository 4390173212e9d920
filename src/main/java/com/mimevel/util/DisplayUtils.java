package com.mimevel.util;

import android.content.Context;

/**
 * Conversions between dp and px with the display density of a context.
 */
public final class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxRounded(Context context, float dp) {
        return Math.round(dpToPx(context, dp));
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int pxToDpRounded(Context context, float px) {
        return Math.round(pxToDp(context, px));
    }
}
