/*
 * Lays out a hint screen with exactly two required children, a puzzle view and a controller frame.
 * They go side by side when the content is wider than tall, otherwise the puzzle goes above the
 * controller. Each arrangement sizes the puzzle from its intrinsic aspect ratio while keeping a
 * minimum share for the controller, fills two shared rects from the content origin, and onLayout
 * shifts them by the padding before laying out each child at exact size.
 */
package calc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Objects;

/**
 * The hint layout.
 */
public class HintLayout extends ViewGroup {

    private static final Logger LOG = LoggerFactory.getLogger("HintLayout");

    /**
     * Pixel spacing between the two regions, taken from the first styleable attribute, defaulting
     * to 8dp rounded.
     */
    private final int gap;

    private BelraRaView puzzleView;
    private ViewGroup controllerFrame;

    private final Rect puzzleRect = new Rect();
    private final Rect controllerRect = new Rect();
    private boolean leftHanded = false;

    public HintLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.hintLayoutStyle);
    }

    public HintLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HintLayout, defStyleAttr, 0);
        gap = a.getDimensionPixelSize(0, DisplayUtils.dpToPxRounded(context, 8f));
        a.recycle();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    private static void layoutChild(final View child, final Rect rect) {
        LOG.debug("layoutChild(view={}, rect={})", child, rect);

        // A missing child is accepted only with an empty rect; otherwise IllegalStateException is
        // thrown.
        if (child == null) {
            if (!rect.isEmpty()) {
                throw new IllegalStateException();
            }

            return;
        }

        final int widthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);

        child.measure(widthSpec, heightSpec);
        child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void findViews() {
        // Looks the children up once; a missing puzzle or controller frame fails with a
        // NullPointerException.
        if (puzzleView != null) {
            return;
        }

        puzzleView = Objects.requireNonNull(findViewById(R.id.puzzleView));
        controllerFrame = Objects.requireNonNull(findViewById(R.id.controllerFrame));
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        LOG.trace("onLayout(changed={}, left={}, top={}, right={}, bottom={})", changed, left, top, right, bottom);

        findViews();

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int width = right - left - (paddingRight + paddingLeft);
        final int height = bottom - top - (paddingBottom + paddingTop);

        LOG.debug("width = {}, height = {}", width, height);

        // A square area counts as tall and uses the stacked arrangement.
        if (width > height) {
            layoutHorizontally(width, height);
        } else {
            layoutVertically(width, height);
        }

        puzzleRect.offset(paddingLeft, paddingTop);
        controllerRect.offset(paddingLeft, paddingTop);

        layoutChild(puzzleView, puzzleRect);
        layoutChild(controllerFrame, controllerRect);
    }

    private void layoutHorizontally(final int width, final int height) {
        LOG.debug("layoutHorizontally(width={}, height={})", width, height);

        final int adjustedWidth = width - gap;
        // Puzzle width that would fill the full height at the view's aspect ratio.
        final int desiredWidth = Math.round(height * puzzleView.getIntrinsicAspectRatio());
        // The puzzle is granted at least half the adjusted width, or more if its aspect ratio
        // wants it. With width 1008, height 600 and ratio 1, the adjusted width 1000 leaves 1000 -
        // max(500, 600) = 400.
        final int gapFromPuzzleWidthToControllerWidth = adjustedWidth - Math.max(Math.round(adjustedWidth * 0.5f), desiredWidth);
        // The controller never drops below 40% of the adjusted width, so in the example it takes
        // max(400, 400) = 400 and the puzzle gets 600.
        final int controllerWidth = Math.max(Math.round(adjustedWidth * 0.4f), gapFromPuzzleWidthToControllerWidth);

        puzzleRect.set(0, 0, adjustedWidth - controllerWidth, height);
        controllerRect.set(0, 0, controllerWidth, height);

        // Left-handed mode puts the controller on the left; the stacked arrangement ignores this
        // setting.
        if (leftHanded) {
            puzzleRect.offset(controllerRect.width() + gap, 0);
        } else {
            controllerRect.offset(puzzleRect.width() + gap, 0);
        }

        final int horizontalOffset = (adjustedWidth - (puzzleRect.width() + controllerRect.width())) / 2;

        puzzleRect.offset(horizontalOffset, 0);
        controllerRect.offset(horizontalOffset, 0);
    }

    private void layoutVertically(final int width, final int height) {
        LOG.debug("layoutVertically(width={}, height={})", width, height);

        final int adjustedHeight = height - gap;
        final int desiredHeight = Math.round(width / puzzleView.getIntrinsicAspectRatio());
        // The puzzle is granted at least a square of the full width, or more if its aspect ratio
        // is taller. With width 600, height 1008 and ratio 1, the adjusted height 1000 leaves 400.
        final int gapFromPuzzleHeightToControllerHeight = adjustedHeight - Math.max(width, desiredHeight);
        // The controller keeps at least a third of the adjusted height: max(330, 400) = 400, so
        // the puzzle gets 600 and the controller starts at 608.
        final int controllerHeight = Math.max(Math.round(adjustedHeight * 0.33f), gapFromPuzzleHeightToControllerHeight);
        final int puzzleHeight = adjustedHeight - controllerHeight;

        puzzleRect.set(0, 0, width, puzzleHeight);
        controllerRect.set(0, 0, width, controllerHeight);
        controllerRect.offset(0, puzzleHeight + gap);
    }

    /**
     * Switches between the left-handed and the right-handed arrangement.
     *
     * @param leftHanded true if the layout should be adjusted for left-handed users, false otherwise
     */
    public void setLeftHandedMode(final boolean leftHanded) {
        // An unchanged mode skips the relayout.
        if (this.leftHanded == leftHanded) {
            return;
        }

        this.leftHanded = leftHanded;
        requestLayout();
    }
}
