/*
 * Arranges the game screen's title, timer, puzzle, info and controller frame children by hand
 * rather than through layout params. On each layout pass it looks the children up once by id and
 * measures the title bar and info view. It then picks a side-by-side arrangement when the content
 * is wider than tall, and a stacked one otherwise. Both arrangements fill shared Rect fields
 * relative to the content origin, which onLayout shifts by the padding and applies to each child
 * with exact sizes. The arrangement also sets keypad orientation, puzzle edge flags and info
 * corner flags, and draw shades a strip of controlsSize along the right or bottom edge.
 */
package calc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.util.DisplayUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Objects;

import keypad.Orientation;

/**
 * Layout used for the game screen.
 */
public class GameLayout extends ViewGroup {

    private static final Logger LOG = LoggerFactory.getLogger("GameLayout");

    /**
     * Spacing in pixels between regions, read from the first styleable attribute, defaulting to
     * 8dp rounded.
     */
    private final int gap;

    private TextView titleView;
    private TextView timerView;
    private BelraRaView puzzleView;
    private CalcInfoView infoView;
    private ViewGroup controllerFrame;

    /**
     * Recomputed on every layout pass; an empty rect means the child gets zero size or, when the
     * child is absent, must stay empty.
     */
    private final Rect titleRect = new Rect();
    private final Rect timerRect = new Rect();
    private final Rect puzzleRect = new Rect();
    private final Rect infoRect = new Rect();
    private final Rect controllerRect = new Rect();

    private boolean hasTitle;
    private boolean leftHanded = false;
    /**
     * Set by onLayout: true in the wide arrangement, where the shaded strip runs down the right
     * edge; false means the strip runs along the bottom.
     */
    private boolean clipRight;
    /**
     * Thickness of the strip reserved along the controls edge; onLayout subtracts it from the
     * matching dimension, and draw shades the strip only when it is positive.
     */
    private int controlsSize;

    private TouchDownListener touchDownListener;

    public GameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.gameLayoutStyle);
    }

    public GameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameLayout, defStyleAttr, 0);
        gap = a.getDimensionPixelSize(0, DisplayUtils.dpToPxRounded(context, 8f));
        a.recycle();
    }

    private static int computeColumnWidth(final int availableWidth, final int availableHeight, final int minPuzzleWidth) {
        // Controller column width: at least what remains after the puzzle's width, and at least
        // the larger of 0.381966 of the width and half the height, capped at the height. With
        // width 1000, height 600 and puzzle 500 this gives max(500, max(382, 300)) = 500, then
        // min(500, 600) = 500.
        return Math.min(Math.max(availableWidth - minPuzzleWidth, Math.max(Math.round(availableWidth * 0.381966f), Math.round(availableHeight * 0.5f))), availableHeight);
    }

    private static int computeRowHeight(final int availableWidth, final int availableHeight, final int infoHeight, final int minPuzzleHeight) {
        // Controller row height: at least the space left after info and puzzle, and at least a
        // quarter of the larger side. With width 600, height 1000, info 100 and puzzle 600 this
        // gives max(300, max(250, 150)) = 300.
        return Math.max(availableHeight - infoHeight - minPuzzleHeight, Math.max(Math.round(availableHeight * 0.25f), Math.round(availableWidth * 0.25f)));
    }

    private static void layoutChild(final View child, final Rect rect) {
        LOG.debug("layoutChild(view={}, rect={})", child, rect);

        // An optional child that is missing may only have an empty rect; a non-empty rect for it
        // throws IllegalStateException.
        if (child == null) {
            if (!rect.isEmpty()) {
                throw new IllegalStateException();
            }

            return;
        }

        final int widthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);

        // Measuring with EXACTLY specs first makes the child's measured size match the bounds it
        // is given next.
        child.measure(widthSpec, heightSpec);
        child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void applyHorizontalKeypadLayout() {
        final int count = controllerFrame.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = controllerFrame.getChildAt(i);

            // Only direct Keypad children of the controller frame are adjusted; other children
            // keep their settings.
            if (child instanceof Keypad) {
                final Keypad keypad = (Keypad) child;

                // Used by the stacked arrangement, where the controller is a wide row below the
                // puzzle.
                keypad.setOrientation(Orientation.HORIZONTAL);
                keypad.setLeftHandedMode(leftHanded);
                keypad.setHorizontalBias(0.5f);
                keypad.setVerticalBias(0.15f);
            }
        }
    }

    private void applyVerticalKeypadLayout() {
        final int count = controllerFrame.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = controllerFrame.getChildAt(i);

            if (child instanceof Keypad) {
                final Keypad keypad = (Keypad) child;

                // Used by the side-by-side arrangement; the horizontal bias is mirrored between
                // 0.8 and 0.2 by left-handedness.
                keypad.setOrientation(Orientation.VERTICAL);
                keypad.setLeftHandedMode(leftHanded);
                keypad.setHorizontalBias(leftHanded ? 0.2f : 0.8f);
                keypad.setVerticalBias(0.5f);
            }
        }
    }

    private int getTitleBarHeight() {
        // Relies on measureTitleBar having run earlier in the same pass, which onLayout does
        // whenever hasTitle is true.
        return hasTitle ? Math.max(titleView.getMeasuredHeight(), timerView.getMeasuredHeight()) : 0;
    }

    private void findViews() {
        // Runs only once; a non-null puzzleView marks the lookup as done.
        if (puzzleView != null) {
            return;
        }

        titleView = findViewById(R.id.title);
        timerView = findViewById(R.id.timer);
        puzzleView = Objects.requireNonNull(findViewById(R.id.puzzleView));
        infoView = findViewById(R.id.infoView);
        controllerFrame = Objects.requireNonNull(findViewById(R.id.controllerFrame));

        hasTitle = titleView != null;

        // The title comes paired with the timer, and the info view is optional. With a title and
        // an info view the layout expects 2 + 3 = 5 children, and with neither it expects 2; any
        // other count throws.
        int childCount = hasTitle ? 2 : 0;
        childCount += infoView == null ? 2 : 3;

        if (getChildCount() != childCount) {
            throw new IllegalStateException();
        }
    }

    @SuppressLint("SetTextI18n")
    private void measureTitleBar(final int availableWidth, final int availableHeight) {
        final CharSequence timerText = timerView.getText();
        // Measuring against a wide placeholder keeps the timer's width from changing as its text
        // ticks; the real text is restored right after.
        timerView.setText("000:00:00");

        final int widthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
        final int heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);

        titleView.measure(widthSpec, heightSpec);
        timerView.measure(widthSpec, heightSpec);

        timerView.setText(timerText);
    }

    private int measureInfoHeight(final int width, final int height) {
        // A missing or GONE info view takes no height, which makes both arrangements leave
        // infoRect empty.
        if (infoView == null || infoView.getVisibility() == GONE) {
            return 0;
        }

        infoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return infoView.getMeasuredHeight();
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first, so the translucent gray strip is painted over them.
        super.draw(canvas);

        final int controlsSize = this.controlsSize;

        if (controlsSize > 0) {
            final int width = getWidth();
            final int height = getHeight();

            if (clipRight) {
                canvas.clipRect(width - controlsSize, 0, width, height);
            } else {
                canvas.clipRect(0, height - controlsSize, width, height);
            }

            canvas.drawColor(0xc0808080);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Notifies the listener of every first-pointer down before any child sees it. It then
        // returns the default result, so events are not stolen from children.
        if (touchDownListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownListener.onTouchDown();
        }

        return super.onInterceptTouchEvent(ev);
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

        if (hasTitle) {
            measureTitleBar(width, height);
        }

        // Only the stacked arrangement may fill these two rects; in the wide arrangement they stay
        // empty and the title and timer are laid out at zero size.
        titleRect.setEmpty();
        timerRect.setEmpty();

        // A square content area counts as tall and takes the stacked arrangement.
        if (width > height) {
            layoutHorizontally(width - controlsSize, height);

            clipRight = true;
        } else {
            layoutVertically(width, height - controlsSize);

            clipRight = false;
        }

        // Both arrangements compute rects from (0, 0), so all of them are shifted by the padding
        // here, in one place.
        titleRect.offset(paddingLeft, paddingTop);
        timerRect.offset(paddingLeft, paddingTop);
        puzzleRect.offset(paddingLeft, paddingTop);
        infoRect.offset(paddingLeft, paddingTop);
        controllerRect.offset(paddingLeft, paddingTop);

        layoutChild(titleView, titleRect);
        layoutChild(timerView, timerRect);
        layoutChild(puzzleView, puzzleRect);
        layoutChild(infoView, infoRect);
        layoutChild(controllerFrame, controllerRect);

        if (controlsSize > 0) {
            // Repaints so the shaded strip follows the new size and edge.
            invalidate();
        }
    }

    private void layoutHorizontally(final int width, final int height) {
        LOG.debug("layoutHorizontally(width={}, height={})", width, height);

        applyVerticalKeypadLayout();

        // One gap is reserved between the puzzle and the controller columns.
        final int adjustedWidth = width - gap;
        final int infoHeight = measureInfoHeight(width, height);
        // Narrow and wide puzzle widths for the full height; each one yields its own candidate
        // column width below.
        final int minPuzzleWidth = puzzleView.measureWidth(height, false);
        final int maxPuzzleWidth = puzzleView.measureWidth(height, true);
        final int adjustedHeight = infoHeight == 0 ? height : height - infoHeight - gap;
        final int minColumnWidth = computeColumnWidth(adjustedWidth, adjustedHeight, minPuzzleWidth);
        final int maxColumnWidth = computeColumnWidth(adjustedWidth, adjustedHeight, maxPuzzleWidth);
        final int maxControllerWidth = Math.round(height * 0.6f);
        // If the wide-based column fits under 60% of the height, the controller takes the smaller
        // of that cap and the narrow-based column; otherwise it takes the wide-based column. With
        // height 600 the cap is 360, so a maxColumnWidth of 300 and a minColumnWidth of 400 give
        // min(360, 400) = 360.
        final int controllerWidth = maxColumnWidth <= maxControllerWidth ? Math.min(maxControllerWidth, minColumnWidth) : maxColumnWidth;

        final int puzzleWidth = Math.min(adjustedWidth - controllerWidth, maxPuzzleWidth);
        // Checks whether the puzzle, at the chosen width, fits under the info row. If it does,
        // info spans the full width on top; otherwise the puzzle uses the full height and info
        // sits only above the controller column.
        final int diff = puzzleView.measureHeight(puzzleWidth, false) - (height - infoHeight);
        final boolean moveInfo = diff <= 0;

        if (moveInfo) {
            final int maxPuzzleWidth2 = puzzleView.measureWidth(adjustedHeight, true);

            // The width is capped again from the height that remains below the info row and its
            // gap.
            puzzleRect.set(0, 0, Math.min(puzzleWidth, maxPuzzleWidth2), height - infoHeight);
        } else {
            puzzleRect.set(0, 0, puzzleWidth, height);
        }

        // The controller always sits below the info row and its gap when info is shown.
        controllerRect.set(0, 0, controllerWidth, adjustedHeight);

        if (infoHeight > 0) {
            controllerRect.offset(0, infoHeight + gap);
        }

        if (moveInfo) {
            puzzleRect.offset(0, infoHeight);
        }

        if (leftHanded) {
            puzzleRect.offset(controllerRect.width() + gap, 0);
        } else {
            controllerRect.offset(puzzleRect.width() + gap, 0);
        }

        // Centers the pair in the leftover width: an adjusted width of 992 with widths 500 and 360
        // leaves 132, so both shift right by 66.
        final int horizontalOffset = (adjustedWidth - (puzzleRect.width() + controllerRect.width())) / 2;

        puzzleRect.offset(horizontalOffset, 0);
        controllerRect.offset(horizontalOffset, 0);

        if (moveInfo) {
            infoRect.set(0, 0, width, infoHeight);
        } else if (leftHanded) {
            infoRect.set(0, 0, puzzleRect.left, infoHeight);
        } else { // !moveInfo && !leftHanded
            infoRect.set(puzzleRect.right, 0, width, infoHeight);
        }

        // Edge and corner flags are set only for sides that touch the info area. The empty case is
        // checked first, so setClipCorners is never called when the info view is missing.
        if (infoRect.isEmpty()) {
            puzzleView.setDisplayEdges(true, true, true, true);
        } else if (moveInfo) {
            puzzleView.setDisplayEdges(false, false, true, true);
            infoView.setClipCorners(true, true, true, true);
        } else if (leftHanded) {
            puzzleView.setDisplayEdges(false, true, true, true);
            infoView.setClipCorners(true, false, true, false);
        } else { // !moveInfo && !leftHanded
            puzzleView.setDisplayEdges(true, false, true, true);
            infoView.setClipCorners(false, true, false, true);
        }
    }

    private void layoutVertically(final int width, final int height) {
        LOG.debug("layoutVertically(width={}, height={})", width, height);

        applyHorizontalKeypadLayout();

        // One gap is reserved between the info row and the controller row.
        final int adjustedHeight = height - gap;
        final int infoHeight = measureInfoHeight(width, adjustedHeight);
        final int minPuzzleHeight = puzzleView.measureHeight(width, false);
        final int maxPuzzleHeight = puzzleView.measureHeight(width, true);
        final int minRowHeight = computeRowHeight(width, adjustedHeight, infoHeight, minPuzzleHeight);
        final int maxRowHeight = computeRowHeight(width, adjustedHeight, infoHeight, maxPuzzleHeight);
        final int maxControllerHeight = Math.round(width * 0.4f);

        // Same rule as the column width, with the cap at 40% of the width.
        final int rowHeight = maxRowHeight <= maxControllerHeight ? Math.min(maxControllerHeight, minRowHeight) : maxRowHeight;
        // The puzzle gets what remains after info and the controller row, capped at its wide
        // measurement.
        final int puzzleHeight = Math.min(adjustedHeight - infoHeight - rowHeight, maxPuzzleHeight);

        puzzleRect.set(0, 0, width, puzzleHeight);
        infoRect.set(0, 0, width, infoHeight);
        infoRect.offset(0, puzzleRect.height());

        controllerRect.set(0, 0, width, rowHeight);
        controllerRect.offset(0, puzzleRect.height() + infoHeight + gap);

        final int titleBarHeight = getTitleBarHeight();
        // Spare height is how far the controller row exceeds half the width; width 600 with a row
        // of 400 leaves 100.
        int spareHeight = Math.round(rowHeight - width * 0.5f);

        // The title bar is placed only if it fits in the spare height. Everything shifts down by
        // its height, and the controller's bottom is pulled back up so its bottom edge stays in
        // place.
        if (hasTitle && spareHeight >= titleBarHeight) {
            puzzleRect.offset(0, titleBarHeight);
            infoRect.offset(0, titleBarHeight);
            controllerRect.offset(0, titleBarHeight);
            controllerRect.bottom -= titleBarHeight;

            if (timerView.getVisibility() != GONE) {
                timerRect.set(0, 0, timerView.getMeasuredWidth(), timerView.getMeasuredHeight());
                // The timer sits at the top right, just above the puzzle.
                timerRect.offset(puzzleRect.right - timerRect.width(), puzzleRect.top - timerRect.height());
            }

            // When the timer is GONE its rect stays empty, so the title takes the whole row width.
            titleRect.set(0, 0, puzzleRect.width() - timerRect.width(), titleView.getMeasuredHeight());
            titleRect.offset(puzzleRect.left, puzzleRect.top - titleRect.height());

            spareHeight -= titleBarHeight;
        }

        // Spare height of 100 gives 12 and 29; every rect moves down by 29, and the controller's
        // top moves down by 41 while its bottom edge stays put.
        if (spareHeight > 0) {
            // spread the remaining space above the puzzle and above the controller
            final int keypadTopPaddingScaled = Math.round(spareHeight * 0.12f);
            final int keypadBottomPaddingScaled = Math.round(spareHeight * 0.29304f);

            titleRect.offset(0, keypadBottomPaddingScaled);
            timerRect.offset(0, keypadBottomPaddingScaled);
            puzzleRect.offset(0, keypadBottomPaddingScaled);
            infoRect.offset(0, keypadBottomPaddingScaled);
            controllerRect.offset(0, keypadBottomPaddingScaled + keypadTopPaddingScaled);
            controllerRect.bottom -= keypadBottomPaddingScaled + keypadTopPaddingScaled;
        }

        if (infoRect.isEmpty()) {
            puzzleView.setDisplayEdges(true, true, true, true);
        } else {
            puzzleView.setDisplayEdges(true, true, false, false);
            infoView.setClipCorners(false, false, true, true);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false shows pressed states on children at once instead of waiting to see
        // whether a touch becomes a scroll.
        return false;
    }

    /**
     * Switches between the left-handed and the right-handed arrangement.
     *
     * @param leftHanded true if the layout should be adjusted for left-handed users, false otherwise
     */
    public void setLeftHandedMode(final boolean leftHanded) {
        // Skips the relayout when the mode does not change; otherwise the next pass also passes
        // the new mode to the keypads.
        if (this.leftHanded == leftHanded) {
            return;
        }

        this.leftHanded = leftHanded;
        requestLayout();
    }

    public void setOnTouchEventDownListener(final TouchDownListener listener) {
        touchDownListener = listener;
    }

    public interface TouchDownListener {
        void onTouchDown();
    }
}
