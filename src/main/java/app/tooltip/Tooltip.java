/*
 * show adds a hidden, full-size Overlay to the parent and listens for global layouts. Each layout
 * asks the AnchorProvider again and passes the view to the Overlay, which records the anchor's
 * rectangle in its own coordinates and turns visible. The Overlay's onLayout then scales the
 * arrow, sets its tip under the anchor and puts the bubble under the arrow. dismiss undoes show
 * and then tells the listener.
 */
package app.tooltip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mimevel.calcudoku.R;
import com.mimevel.tooltip.TooltipConstraintLayout;

import java.util.function.Consumer;

/**
 * A bubble with an arrow pointing at an anchor view, over a parent group. Any tap dismisses it;
 * the dismiss listener hears true when the tap was on the anchor.
 */
public final class Tooltip {
    private final ViewGroup parent;
    private final AnchorProvider anchor;
    private final Overlay overlay;
    private final Consumer<Boolean> dismissListener;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private Tooltip(Builder b) {
        parent = b.parent;
        anchor = b.anchor;
        dismissListener = b.dismissListener;
        overlay = new Overlay(parent.getContext(), b.arrow);
        TooltipConstraintLayout bubble = (TooltipConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tooltip, overlay, false);
        ((TextView) bubble.findViewById(R.id.tooltipText)).setText(b.textRes);
        overlay.setBubble(bubble);
        // The anchor is re-read on every layout of the parent, so a moved or late-appearing view
        // is followed.
        layoutListener = () -> overlay.setAnchor(anchor.getAnchor());
    }

    public static Builder create(ViewGroup parent) {
        return new Builder(parent);
    }

    public void show() {
        // Stays invisible until setAnchor has a measured anchor to place against.
        overlay.setVisibility(View.INVISIBLE);
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void dismiss(boolean onAnchor) {
        parent.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        parent.removeView(overlay);
        if (dismissListener != null)
            dismissListener.accept(onAnchor);
    }

    public static final class Builder {
        private final ViewGroup parent;
        private AnchorProvider anchor;
        private Path arrow;
        private int textRes;
        private Consumer<Boolean> dismissListener;

        private Builder(ViewGroup parent) {
            this.parent = parent;
        }

        public Builder withAnchor(AnchorProvider anchor) {
            this.anchor = anchor;
            return this;
        }

        /**
         * The path is in dp with its tip at (0, 0); the overlay scales it by density and stretches
         * it to the bubble's arrow height.
         */
        public Builder withArrow(Path arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withText(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder withDismissListener(Consumer<Boolean> dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }

    /**
     * Covers the parent, places the bubble below the anchor and draws the arrow between them.
     */
    private final class Overlay extends FrameLayout {
        private final Path arrowDp;
        private final Path arrow = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect anchorRect = new Rect();
        private TooltipConstraintLayout bubble;

        Overlay(Context context, Path arrowDp) {
            super(context);
            this.arrowDp = arrowDp;
            setWillNotDraw(false);
        }

        void setBubble(TooltipConstraintLayout bubble) {
            this.bubble = bubble;
            // The arrow is painted in the bubble's background color so both read as one shape.
            paint.setColor(bubble.getBackgroundColor());
            // A tap on the bubble also dismisses, reported as off the anchor.
            bubble.setOnClickListener(v -> dismiss(false));
            addView(bubble);
        }

        void setAnchor(View view) {
            if (view == null || view.getWidth() == 0)
                return;
            // Subtracting the overlay's window location turns the anchor's into overlay
            // coordinates: anchor at (300, 500), overlay at (0, 200) gives a top-left of (300,
            // 300).
            int[] at = new int[2];
            int[] own = new int[2];
            view.getLocationInWindow(at);
            getLocationInWindow(own);
            Rect rect = new Rect(at[0] - own[0], at[1] - own[1],
                    at[0] - own[0] + view.getWidth(), at[1] - own[1] + view.getHeight());
            // requestLayout leads to another global layout, which calls this again; only an
            // unchanged rectangle on a visible overlay ends that cycle.
            if (!rect.equals(anchorRect) || getVisibility() != VISIBLE) {
                anchorRect.set(rect);
                setVisibility(VISIBLE);
                requestLayout();
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (anchorRect.isEmpty())
                return;
            float density = getResources().getDisplayMetrics().density;
            Matrix m = new Matrix();
            m.setScale(density, density);
            arrow.set(arrowDp);
            arrow.transform(m);
            RectF bounds = new RectF();
            arrow.computeBounds(bounds, true);
            // Stretches the arrow to the bubble's arrow height: at density 2 an 8 dp tall arrow is
            // 16 px, so an arrow height of 12 px scales it by 0.75. A flat path is left unscaled.
            if (bounds.height() > 0) {
                m.setScale(1, bubble.getArrowHeight() / bounds.height());
                arrow.transform(m);
                arrow.computeBounds(bounds, true);
            }
            float tipX = anchorRect.centerX();
            float tipY = anchorRect.bottom + bubble.getAnchorDistance();
            arrow.offset(tipX, tipY);
            int width = bubble.getMeasuredWidth();
            int height = bubble.getMeasuredHeight();
            int margin = Math.round(8 * density);
            // Centers the bubble on the tip but keeps it margin px from both sides: width 1080,
            // bubble 400, margin 16 and tip 1000 give 800, capped at 664. A bubble wider than the
            // space sits at the left margin.
            int left = Math.max(margin, Math.min(Math.round(tipX - width / 2f), r - l - margin - width));
            // The bubble starts one pixel above the arrow's base, overlapping it.
            int top = Math.round(tipY + bounds.height()) - 1;
            bubble.layout(left, top, left + width, top + height);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawn after the children, so the arrow lies over the bubble's edge.
            super.dispatchDraw(canvas);
            canvas.drawPath(arrow, paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The anchor test is in overlay coordinates, the same as anchorRect.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                dismiss(anchorRect.contains((int) event.getX(), (int) event.getY()));
            return true;
        }
    }
}
