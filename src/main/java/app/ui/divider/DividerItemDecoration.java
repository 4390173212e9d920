/*
 * Draws a divider drawable under the items of a RecyclerView. getItemOffsets reserves
 * dividerHeight pixels below each item, and onDraw paints the drawable into that space. Both
 * methods ask shouldDrawDivider, so space is reserved exactly where a divider is drawn. Subclasses
 * can override that method to skip items; by default every item gets a divider.
 */
package app.ui.divider;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int dividerHeight;

    public DividerItemDecoration(int dividerHeight, Drawable divider) {
        this.dividerHeight = dividerHeight;
        this.divider = divider;
    }

    private void drawDivider(Canvas canvas, View view) {
        // The bounds cover the child's full width and start at its bottom edge, filling the strip
        // that getItemOffsets reserved.
        divider.setBounds(
                view.getLeft(),
                view.getBottom(),
                view.getRight(),
                view.getBottom() + dividerHeight
        );
        divider.draw(canvas);
    }

    // Reserves room below each item that gets a divider.
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (shouldDrawDivider(view, parent, state)) {
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            // The rect is reset to zero here, so an item without a divider gets no extra space.
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        // Only children currently attached to the RecyclerView are visited, which means only the
        // visible items are drawn.
        for (int i = 0; i < childCount; i++) {
            var child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent, state)) {
                drawDivider(canvas, child);
            }
        }
    }

    protected boolean shouldDrawDivider(View view, RecyclerView parent, RecyclerView.State state) {
        return true;
    }
}
