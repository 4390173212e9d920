/*
 * Builds an AnchorProvider that, on each call, searches the toolbar's direct children for an
 * ActionMenuView and returns the child whose layout params mark it as the overflow button.
 */
package app.tooltip;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

/**
 * Anchors a tooltip at a toolbar's overflow ("more options") button.
 */
public final class ToolbarOverflowAnchor {
    private ToolbarOverflowAnchor() {}

    public static AnchorProvider overflowButtonProvider(Toolbar toolbar) {
        return () -> findOverflowButton(toolbar);
    }

    private static View findOverflowButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ActionMenuView) {
                ActionMenuView menuView = (ActionMenuView) child;
                for (int j = 0; j < menuView.getChildCount(); j++) {
                    View button = menuView.getChildAt(j);
                    if (((ActionMenuView.LayoutParams) button.getLayoutParams()).isOverflowButton)
                        return button;
                }
            }
        }
        // Null when there is no menu view or it holds no overflow button yet; Tooltip's setAnchor
        // then ignores it and waits for a later layout.
        return null;
    }
}
