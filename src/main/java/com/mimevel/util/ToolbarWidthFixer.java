package com.mimevel.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lets the title and subtitle of a toolbar show in full instead of being cut with an ellipsis
 * (the game shows its timer in the subtitle).
 */
public final class ToolbarWidthFixer {
    private ToolbarWidthFixer() {
    }

    public static void fixTitleWidths(View toolbar) {
        final ViewGroup group = (ViewGroup) toolbar;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                ((TextView) group.getChildAt(i)).setEllipsize(null);
            }
        }
    }
}
