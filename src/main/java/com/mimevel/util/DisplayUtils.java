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
}
