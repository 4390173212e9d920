package com.mimevel.util;

import android.content.Context;

/**
 * Converts between dp and pixels.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxRounded(Context context, float dp) {
        return Math.round(dpToPx(context, dp));
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
