/*
 * Draws a puzzle board inside padding and a rounded clip path, using a renderer picked from the
 * board's variant. The view also tracks scrolling, zoom, cell selection, a paused overlay, a
 * preview fade, a short centred flash and an optional touch-ripple overlay. Setters and board
 * changes only store state and call invalidate or requestRedraw; requestRedraw also marks the
 * renderer state stale. onDraw then refreshes the renderer if stale, recomputes the viewport and
 * scroll limits, applies any pending visible area, and paints the layers in a fixed order.
 * Measuring sizes the view from the renderer's total board size, clamped by the zoom rules in
 * clampZoom.
 */
package calc.widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.constraint.PuzzleParser;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.PuzzleType;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.mimevel.util.Position;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import anim.AnimatedColorMap;
import anim.AnimatedSet;

import com.mimevel.calcudoku.R;

import game.GameRecord;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BelraRaView extends View {
    private static final Logger log = LoggerFactory.getLogger("BelraRaView");
    /**
     * Shared by every FlashEffect through getInterpolator to shape its 0..1 age.
     */
    private static final TimeInterpolator interpolator = GameRecord.DECELERATE;
    /**
     * Registered on the current board by setPuzzle and removed there when the board is replaced,
     * so only one board at a time can trigger redraws.
     */
    private final Board.BoardListener puzzleListener = b -> {
        onPuzzleChanged(b);
    };
    private final Paint paint = new Paint();
    /**
     * Cached by updateViewport: padding offsets, and the content size left after subtracting
     * padding from the view size.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    /**
     * Passed to RoundedRectPaths.roundRectPath when the clip path is built; setDisplayEdges
     * changes them and requests layout so the path is rebuilt.
     */
    private boolean showEdgeTop = true;
    private boolean showEdgeRight = true;
    private boolean showEdgeBottom = true;
    private boolean showEdgeLeft = true;
    /**
     * Pixel offset of the content origin within the renderer's outer area; it can be negative when
     * a board smaller than the content area is positioned by gravity.
     */
    private float scrollOffsetX = 0;
    private float scrollOffsetY = 0;
    /**
     * Bounds recomputed by updateScrollLimits; the setters clamp into them, so they must be
     * current before offsets are set.
     */
    private float minScrollX = 0;
    private float maxScrollX = 0;
    private float minScrollY = 0;
    private float maxScrollY = 0;
    private SelectionListener selectionListener;
    /**
     * Selected cell positions; selectedUnits is kept equal to the regions that every selected cell
     * shares.
     */
    private final Set<Position> selection = new HashSet<>();
    private final Set<Cage> selectedUnits = new HashSet<>();
    /**
     * Scratch objects reused to avoid allocation while drawing: getVisiblePuzzleRect returns
     * visibleRect itself, and tmpPoint is overwritten by cellAt, zoomToArea and
     * getVisibleCellsArea.
     */
    private final RectF visibleRect = new RectF();
    private final PointF tmpPoint = new PointF();
    /**
     * Set by requestRedraw and cleared in onDraw after renderer.updateState runs.
     */
    private boolean puzzleDirty;
    /**
     * True between a real invalidate and the next onDraw, so repeated invalidate calls in that
     * window are dropped.
     */
    private boolean invalidated;
    private boolean preview = false;
    private boolean paused = false;
    /**
     * previewFader follows the preview flag and feeds getPreviewAlpha; pausedFader holds key 0 as
     * the board tint and key 1 as the paused drawable colour.
     */
    private final AnimatedSet<BelraRaView> previewFader = new AnimatedSet<>(333);
    private final AnimatedColorMap<Integer> pausedFader = new AnimatedColorMap<>(333);
    private PuzzleBoardView puzzleRenderer;
    private Board puzzle;
    private Drawable pausedDrawable;
    private Drawable positiveFlashDrawable;
    private Drawable negativeFlashDrawable;
    /**
     * Receives touches and draws ripples only while flag 4 is set.
     */
    private final RippleInteraction overlay;
    /**
     * 186 has bits 2, 8, 16, 32 and 128 set and bit 4 clear, so the extra canvas save and the
     * ripple overlay stay off until setFlags(4).
     */
    private int flags = 186;
    private FlashEffect flashEffect;
    /**
     * Gravity as a factor: 0 for start, 0.5 for centre, 1 for end; used to place a board smaller
     * than the content area.
     */
    private float gravityX;
    private float gravityY;
    private Path clipPath;
    /**
     * One-shot request from setVisibleCellsArea, consumed during the next draw.
     */
    private RectF pendingVisibleArea;
    /**
     * Zero means no target set, and clampZoom then falls back to the fit factor; setPuzzle resets
     * it to zero.
     */
    private float targetZoomFactor;
    /**
     * The three variant styles fall back to defaultStyle when their style attribute is 0: primary
     * is used for Kakuro boards, secondary for Sudoku and tertiary for Calcudoku.
     */
    private final PuzzleStyle defaultStyle;
    private final PuzzleStyle primaryStyle;
    private final PuzzleStyle secondaryStyle;
    private final PuzzleStyle tertiaryStyle;
    private final boolean boolFlag;
    private final float cornerRadius;
    /**
     * Upper bound for zoom when a target is applied; the constructor rejects values below 1.
     */
    private final float maxZoomFactor;
    private boolean zoomEnabled;
    /**
     * A value of 0 turns off the paused tint and drawable entirely.
     */
    private final int pausedDrawableRes;
    /**
     * Index 0 tints the visible board rectangle; index 1 colours the paused drawable.
     */
    private final int[] pausedColors;
    private final int positiveFlashRes;
    private final int positiveFlashColor;
    private final int negativeFlashRes;
    private final int negativeFlashColor;

    /**
     * Uses the theme attribute belraRaStyle as the default style source.
     */
    public BelraRaView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.belraRaStyle);
    }

    /**
     * Every attribute is read before the TypedArray is recycled. The zoom bound is checked before
     * the dependent objects are built.
     */
    public BelraRaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        boolean isInEditMode = isInEditMode();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BelraRaView, defStyle, 0);
        // setGravity runs before the other fields are assigned; it only writes the gravity factors
        // and calls invalidate.
        setGravity(a.getInt(R.styleable.BelraRaView_android_gravity, Gravity.CENTER));
        boolFlag = a.getBoolean(R.styleable.BelraRaView_previewBoard, false);
        cornerRadius = a.getDimensionPixelSize(R.styleable.BelraRaView_boardCornerRadius, 0);
        maxZoomFactor = a.getFloat(R.styleable.BelraRaView_maxZoomFactor, 3.0f);
        zoomEnabled = a.getBoolean(R.styleable.BelraRaView_zoomEnabled, true);
        pausedDrawableRes = a.getResourceId(R.styleable.BelraRaView_pausedDrawable, 0);
        pausedColors = new int[]{
                a.getColor(R.styleable.BelraRaView_pausedTintColor, 0xB0F0F0F0),
                a.getColor(R.styleable.BelraRaView_pausedDrawableColor, 0xFFA0A0A0)
        };
        int primaryStyleId = a.getResourceId(R.styleable.BelraRaView_kakuroStyle, 0);
        int secondaryStyleId = a.getResourceId(R.styleable.BelraRaView_sudokuStyle, 0);
        int tertiaryStyleId = a.getResourceId(R.styleable.BelraRaView_calcudokuStyle, 0);
        positiveFlashRes = a.getResourceId(R.styleable.BelraRaView_positiveFlashDrawable, 0);
        positiveFlashColor = a.getColor(R.styleable.BelraRaView_positiveFlashColor, 0);
        negativeFlashRes = a.getResourceId(R.styleable.BelraRaView_negativeFlashDrawable, 0);
        negativeFlashColor = a.getColor(R.styleable.BelraRaView_negativeFlashColor, 0);
        // These three colours are handed straight to RippleInteraction in this order.
        int backgroundColor = a.getColor(R.styleable.BelraRaView_cellTapColor, 0x20000000);
        int previewColor = a.getColor(R.styleable.BelraRaView_fixedCellTapColor, 0x40B71C1C);
        int pausedColor = a.getColor(R.styleable.BelraRaView_cellPressedColor, 0x20000000);
        a.recycle();

        if (maxZoomFactor < 1) {
            throw new IllegalStateException();
        }

        overlay = new RippleInteraction(this, backgroundColor, previewColor, pausedColor);

        // The variant styles are built with no default style attribute, so they take values only
        // from their own style resource.
        defaultStyle = new PuzzleStyle(context, attrs, defStyle, 0, isInEditMode);

        this.primaryStyle = primaryStyleId == 0
                ? defaultStyle
                : new PuzzleStyle(context, attrs, 0, primaryStyleId, isInEditMode);
        secondaryStyle = secondaryStyleId == 0
                ? defaultStyle
                : new PuzzleStyle(context, attrs, 0, secondaryStyleId, isInEditMode);
        tertiaryStyle = tertiaryStyleId == 0
                ? defaultStyle
                : new PuzzleStyle(context, attrs, 0, tertiaryStyleId, isInEditMode);

        // In the layout editor, a fixed sample board is parsed so the preview has something to
        // draw.
        if (isInEditMode) {
            setPuzzle(PuzzleParser.parse("t=G;r=16+A2A3 18+r3B1 6+C1C2;c=12+c3A2 14+A3B3 14+B1C1"));
        }

        // The outline uses the same path as the drawing clip, so shadows and outline clipping
        // follow the rounded board shape. setConvexPath expects a convex path.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(final View view, final Outline outline) {
                outline.setConvexPath(((BelraRaView) view).getClipPath());
            }
        });
    }

    private static TimeInterpolator getInterpolator() {
        return interpolator;
    }

    /**
     * Returns a zoom between min(factor, max) and max. The base is the target if one is set;
     * otherwise it is the fit factor when that is at least 0.9, else 1. Example with max 3 and no
     * target: a factor of 0.5 gives base 1 and result 1, so the board keeps its natural size and
     * scrolls; a factor of 2 gives 2. With forTarget false, max is 1, so a factor of 2 returns 1
     * and measurement never enlarges the board.
     */
    private float clampZoom(final float factor, final boolean forTarget) {
        float max = forTarget ? maxZoomFactor : 1;
        float min = Math.min(factor, max);
        float c = targetZoomFactor;
        // Without a target zoom, use the given factor only if it is at least 0.9
        float base = c == 0 ? (factor >= 0.9f ? factor : 1) : c;
        return Math.max(Math.min(base, max), min);
    }

    private void onPuzzleChanged(final Board puzzle) {
        requestRedraw();
    }

    /**
     * Layer order: clip and pad, background outside the board, board, paused overlay, flash. The
     * save around drawPuzzle keeps renderer transforms from leaking into later layers. Only when
     * flag 4 is set is the clip undone, and ripples are then drawn over the whole view.
     */
    private void drawContent(final Canvas canvas) {
        final boolean clipEnabled = hasFlag(4);
        if (clipEnabled) {
            canvas.save();
        }

        clipAndTranslate(canvas);
        drawOutside(canvas);
        canvas.save();
        puzzleRenderer.drawPuzzle(canvas, scrollOffsetX, scrollOffsetY);
        canvas.restore();
        drawPausedOverlay(canvas);
        drawFlash(canvas);

        if (clipEnabled) {
            canvas.restore();
            overlay.drawRipples(canvas, getPreviewAlpha());
        }
    }

    /**
     * The renderer is refreshed lazily in onDraw, so many changes in one frame cost one
     * updateState.
     */
    private void requestRedraw() {
        puzzleDirty = true;
        invalidate();
    }

    /**
     * The clip is applied before the translate, so it is in view coordinates that include the
     * padding.
     */
    private void clipAndTranslate(final Canvas canvas) {
        canvas.clipPath(getClipPath());
        canvas.translate(paddingLeft, paddingTop);
    }

    /**
     * When the board fits, min and max collapse to one gravity-based offset. Example: outer width
     * 300, content 400, gravity 0.5 gives -50, which shifts the board 50 px right to centre it.
     * When the board is larger, for example 600 against 400, the range is 0..200. The current
     * offset is then re-clamped to the new limits.
     */
    private void updateScrollLimits() {
        final float outerWidth = puzzleRenderer.getOuterWidth();
        if (outerWidth <= contentWidth) {
            minScrollX = maxScrollX = (outerWidth - contentWidth) * gravityX;
        } else {
            minScrollX = 0;
            maxScrollX = outerWidth - contentWidth;
        }
        scrollOffsetX = Math.max(minScrollX, Math.min(maxScrollX, scrollOffsetX));

        final float outerHeight = puzzleRenderer.getOuterHeight();
        if (outerHeight <= contentHeight) {
            minScrollY = maxScrollY = (outerHeight - contentHeight) * gravityY;
        } else {
            minScrollY = 0;
            maxScrollY = outerHeight - contentHeight;
        }
        scrollOffsetY = Math.max(minScrollY, Math.min(maxScrollY, scrollOffsetY));
    }

    /**
     * Intersects the regions of every selected cell. An empty selection yields no units; one cell
     * yields all of its regions. Callers must ensure a board is set.
     */
    private void updateSelectedUnits() {
        Set<Cage> set = null;
        for (final Position pos : selection) {
            final Board.Cell cel = puzzle.getCell(pos);
            if (set == null) {
                set = new HashSet<>(cel.getRegions());
            } else {
                set.retainAll(cel.getRegions());
            }
        }

        selectedUnits.clear();
        if (set != null) {
            selectedUnits.addAll(set);
        }
    }

    /**
     * Content size must be updated before getCurrentZoomFactor, which divides it by the board's
     * total size. The clip path is built only when null; onMeasure clears it so a new size gets a
     * new path.
     */
    private void updateViewport() {
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        contentWidth = getWidth() - paddingLeft - getPaddingRight();
        contentHeight = getHeight() - paddingTop - getPaddingBottom();

        if (clipPath == null) {
            clipPath = createClipPath();
        }

        if (puzzleRenderer != null) {
            puzzleRenderer.setViewport(contentWidth, contentHeight, getCurrentZoomFactor());
        }
    }

    /**
     * When zoom is disabled, the request is dropped rather than kept for later.
     */
    private void applyPendingVisibleArea() {
        final RectF area = pendingVisibleArea;
        if (area != null) {
            if (zoomEnabled) {
                zoomToArea(area);
            }
            pendingVisibleArea = null;
        }
    }

    /**
     * The area is in cell units, with x as column and y as row. The zoom shows an area with the
     * view's aspect: w=1000, h=500 and a 4x2 area give sqrt(8*2)=4 columns; with baseCellSize 50
     * the zoom is 1000/(4*50)=5. setTargetZoomFactor runs first, so the limits and cellToScreen
     * reflect the new zoom before the centre is scrolled to the view's middle.
     */
    private void zoomToArea(final RectF area) {
        final int w = getWidth();
        final int h = getHeight();
        final float cellArea = area.width() * area.height();

        setTargetZoomFactor(w / ((float) Math.sqrt(cellArea * w / h) * puzzleRenderer.style.baseCellSize));

        final PointF pt = puzzleRenderer.cellToScreen(area.centerY(), area.centerX(), tmpPoint);
        setScrollOffsetX(pt.x - w / 2f + paddingLeft);
        setScrollOffsetY(pt.y - h / 2f + paddingTop);
    }

    /**
     * A null board gets a checkerboard placeholder. Kakuro chooses between two renderers by the
     * style variant, and any other unmatched variant throws.
     */
    private PuzzleBoardView createRenderer(final Board puzzle) {
        if (puzzle == null) {
            return new CheckerboardView(this, defaultStyle);
        }

        final PuzzleType variant = puzzle.getVariant();
        if (variant.isKakuro()) {
            if (primaryStyle.style == StyleVariant.STYLE_1) {
                return new DiagonalCornerPainter(this, puzzle, primaryStyle);
            }
            return new HintOverlayView(this, puzzle, primaryStyle);
        }
        if (variant.isSudoku()) {
            return new ConstraintLayer(this, puzzle, secondaryStyle);
        }
        if (variant.isCalcudoku()) {
            return new ConstraintLayer(this, puzzle, tertiaryStyle);
        }
        throw new IllegalArgumentException();
    }

    private Path createClipPath() {
        return createPath(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight, 0);
    }

    /**
     * The outline provider can ask for the path before any measure or draw, so it is built on
     * demand here.
     */
    private Path getClipPath() {
        if (clipPath == null) {
            updateViewport();
        }
        return clipPath;
    }

    /**
     * Fills the style's background colour around the board and skips the fill when that colour is
     * fully transparent. If the renderer draws its own background, the whole view is filled.
     * Otherwise four strips are filled, above, below, left and right of the visible board, rounded
     * inward with ceil and floor so edge pixels are covered. A cornerRadius square is then filled
     * at each inner corner.
     */
    private void drawOutside(final Canvas canvas) {
        final int col = puzzleRenderer.style.backgroundColor;
        if (Color.alpha(col) == 0) {
            return;
        }

        final Paint paint = this.paint;
        paint.setColor(col);

        final int left = 0;
        final int top = 0;
        final int right = getWidth();
        final int bottom = getHeight();

        if (puzzleRenderer.hasCustomBackground()) {
            canvas.drawRect(left, top, right, bottom, paint);
            return;
        }

        final RectF pr = getVisiblePuzzleRect();
        final int ofsLeft = (int) Math.ceil(pr.left);
        final int ofsTop = (int) Math.ceil(pr.top);
        final int ofsBottom = (int) Math.floor(pr.bottom);
        final int ofsRight = (int) Math.floor(pr.right);

        canvas.drawRect(left, top, right, ofsTop, paint);
        canvas.drawRect(left, ofsBottom, right, bottom, paint);
        canvas.drawRect(left, ofsTop, ofsLeft, ofsBottom, paint);
        canvas.drawRect(ofsRight, ofsTop, right, ofsBottom, paint);

        if (cornerRadius > 0) {
            canvas.drawRect(ofsLeft, ofsTop, ofsLeft + cornerRadius, ofsTop + cornerRadius, paint);
            canvas.drawRect(ofsRight - cornerRadius, ofsTop, ofsRight, ofsTop + cornerRadius, paint);
            canvas.drawRect(ofsLeft, ofsBottom - cornerRadius, ofsLeft + cornerRadius, ofsBottom, paint);
            canvas.drawRect(ofsRight - cornerRadius, ofsBottom - cornerRadius, ofsRight, ofsBottom, paint);
        }
    }

    /**
     * Works in view coordinates including padding. Example: paddingTop 10, scroll -50, content
     * height 400 and outer height 300 give top 60 and bottom 10+min(400,350)=360. The shared
     * visibleRect is returned, so copy it before calling again.
     */
    private RectF getVisiblePuzzleRect() {
        final float contentWidth = puzzleRenderer.getOuterWidth();
        final float contentHeight = puzzleRenderer.getOuterHeight();

        float sy1;
        if (scrollOffsetY < 0) {
            sy1 = paddingTop - scrollOffsetY;
        } else {
            sy1 = paddingTop;
        }
        final float sy2 = paddingTop + Math.min(this.contentHeight, contentHeight - scrollOffsetY);

        float sx1;
        if (scrollOffsetX < 0) {
            sx1 = paddingLeft - scrollOffsetX;
        } else {
            sx1 = paddingLeft;
        }
        final float sx2 = paddingLeft + Math.min(this.contentWidth, contentWidth - scrollOffsetX);

        visibleRect.set(sx1, sy1, sx2, sy2);
        return visibleRect;
    }

    /**
     * Scale at which the whole board fits the content area. Example: content 400x800 and total
     * 200x100 give min(2, 8)=2.
     */
    private float getFullZoomFactor() {
        return Math.min(contentWidth / puzzleRenderer.getTotalWidth(), contentHeight / puzzleRenderer.getTotalHeight());
    }

    /**
     * An expired flash is dropped here, which also stops onDraw from requesting more frames for
     * it.
     */
    private void drawFlash(final Canvas canvas) {
        if (flashEffect == null) {
            return;
        }

        final long ct = System.currentTimeMillis();
        if (flashEffect.isExpired(ct)) {
            flashEffect = null;
            return;
        }

        flashEffect.drawFlashFrame(canvas, ct, getWidth(), getHeight());
    }

    /**
     * After painting, another frame is requested while either fader is still animating, so the
     * fades progress.
     */
    private void drawPausedOverlay(final Canvas canvas) {
        if (pausedDrawableRes == 0) {
            return;
        }

        final int argb1 = pausedFader.get(0);
        final int argb2 = pausedFader.get(1);
        if (Color.alpha(argb1) != 0 || Color.alpha(argb2) != 0) {
            drawPausedBackground(canvas, argb1, argb2);
        }

        if (previewFader.isAnimating() || pausedFader.isAnimating()) {
            invalidate();
        }
    }

    /**
     * The board rectangle is rounded outward here, the reverse of drawOutside, so the tint covers
     * partial edge pixels. The drawable takes argb2 made opaque as its colour filter, with the
     * real alpha applied separately. Example: min(w,h)=300 gives about 250 px when transparent and
     * 240 px when opaque.
     */
    private void drawPausedBackground(final Canvas canvas, final int argb1, final int argb2) {
        final RectF pr = getVisiblePuzzleRect();
        final int left = (int) Math.floor(pr.left);
        final int top = (int) Math.floor(pr.top);
        final int bottom = (int) Math.ceil(pr.bottom);
        final int right = (int) Math.ceil(pr.right);

        paint.setColor(argb1);
        canvas.drawRect(left, top, right, bottom, paint);

        final Drawable pbd = getPausedDrawable();
        if (pbd == null) {
            return;
        }

        final int alpha = Color.alpha(argb2);
        final int w = right - left;
        final int h = bottom - top;
        final int size;

        // The drawable shrinks slightly as its colour becomes opaque.
        size = Math.round(Math.min(w, h) * (.8f + (255 - alpha) / (255.f * 30)));

        final int x = left + (w - size) / 2;
        final int y = top + (h - size) / 2;

        pbd.setBounds(x, y, x + size, y + size);
        pbd.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(argb2 | 0xff000000, BlendModeCompat.SRC_ATOP));
        pbd.setAlpha(alpha);
        pbd.draw(canvas);
    }

    /**
     * Loaded once on first use; mutate gives this view its own drawable state, so the bounds,
     * filter and alpha set here do not change other users of the same resource.
     */
    private Drawable getPausedDrawable() {
        if (pausedDrawable == null && pausedDrawableRes != 0) {
            pausedDrawable = AppCompatResources.getDrawable(getContext(), pausedDrawableRes);
            if (pausedDrawable != null) {
                pausedDrawable.mutate();
            }
        }
        return pausedDrawable;
    }

    /**
     * Measuring can happen before any board is set, so a placeholder renderer supplies sizes.
     */
    private void ensureRenderer() {
        if (puzzleRenderer == null) {
            setPuzzleRenderer(new CheckerboardView(this, defaultStyle));
        }
    }

    /**
     * The listener gets a read-only view of the live set, not a copy.
     */
    private void notifySelectionChanged() {
        final SelectionListener l = selectionListener;
        if (l != null) {
            l.onSelectionChanged(Collections.unmodifiableSet(selection));
        }
    }

    private Drawable getNegativeFlashDrawable() {
        if (negativeFlashDrawable == null && negativeFlashRes != 0) {
            negativeFlashDrawable = AppCompatResources.getDrawable(getContext(), negativeFlashRes);
            if (negativeFlashDrawable != null) {
                negativeFlashDrawable.mutate();
            }
        }
        return negativeFlashDrawable;
    }

    private Drawable getPositiveFlashDrawable() {
        if (positiveFlashDrawable == null && positiveFlashRes != 0) {
            positiveFlashDrawable = AppCompatResources.getDrawable(getContext(), positiveFlashRes);
            if (positiveFlashDrawable != null) {
                positiveFlashDrawable.mutate();
            }
        }
        return positiveFlashDrawable;
    }

    /**
     * A null drawable clears any running flash. The start time lies 50 ms ahead, so nothing is
     * drawn for the first 50 ms and the flash ends about 650 ms after this call.
     */
    private void startFlash(final Drawable drawable, final int argb) {
        flashEffect = (drawable == null) ? null : new FlashEffect(
                drawable, argb, System.currentTimeMillis() + 50
        );
        invalidate();
    }

    private void setPuzzleRenderer(final PuzzleBoardView puzzleRenderer) {
        this.puzzleRenderer = puzzleRenderer;
    }

    /**
     * True only when every bit of flag is set; hasFlag(6) needs both 2 and 4.
     */
    boolean hasFlag(final int flag) {
        return (flags & flag) == flag;
    }

    boolean isBoolFlagSet() {
        return boolFlag;
    }

    /**
     * Height for a given outer width. With zoom off, the aspect ratio is kept: width 500, padding
     * 20 and a 200x100 board give 480/2=240 plus vertical padding. With zoom on and aspectFit
     * false, the scale is capped at 1: 480/200=2.4 clamps to 1, giving 100 plus vertical padding.
     */
    int measureHeight(int w, final boolean aspectFit) {
        ensureRenderer();
        final float contentWidth = puzzleRenderer.getTotalWidth();
        final float contentHeight = puzzleRenderer.getTotalHeight();
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();
        w = Math.max(0, w - padding);

        if (!zoomEnabled) {
            final float aspectRatio = contentWidth / contentHeight;
            final float newHeight = w / aspectRatio;
            return vertPadding + Math.round(newHeight);
        }

        final float zoomFactor = clampZoom(w / contentWidth, aspectFit);
        return vertPadding + Math.round(contentHeight * zoomFactor);
    }

    /**
     * Mirror of measureHeight: the width that fits a given outer height, under the same zoom
     * rules.
     */
    int measureWidth(final int h, final boolean aspectFit) {
        ensureRenderer();
        final float contentWidth = puzzleRenderer.getTotalWidth();
        final float contentHeight = puzzleRenderer.getTotalHeight();
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();
        int hh = h;
        hh = Math.max(0, hh - vertPadding);

        if (!zoomEnabled) {
            final float aspectRatio = contentWidth / contentHeight;
            final float newWidth = hh * aspectRatio;
            return padding + Math.round(newWidth);
        }

        final float zoomFactor = clampZoom(hh / contentHeight, aspectFit);
        return padding + Math.round(contentWidth * zoomFactor);
    }

    public void highlightCells(final Position cell, final Set<Position> cells) {
        PuzzleAnimations.animateRippleByDistance(puzzle, puzzleRenderer, cell, cells);
    }

    public void flagCells(final Position cell, final Set<Position> cells) {
        PuzzleAnimations.animateRippleSlow(puzzle, puzzleRenderer, cell, cells);
    }

    public void highlightUnit(final Cage cag) {
        PuzzleAnimations.animateFlash(puzzleRenderer, cag.positions);
    }

    public void highlightCell(final Position pos) {
        PuzzleAnimations.animateRipple(puzzle, puzzleRenderer, pos);
    }

    /**
     * Does nothing when all four flags are unchanged; otherwise requestLayout leads to onMeasure
     * clearing the clip path so it is rebuilt.
     */
    public void setDisplayEdges(final boolean top, final boolean right, final boolean bottom, final boolean left) {
        if (showEdgeTop == top && showEdgeRight == right && showEdgeBottom == bottom && showEdgeLeft == left) {
            return;
        }
        showEdgeTop = top;
        showEdgeRight = right;
        showEdgeBottom = bottom;
        showEdgeLeft = left;
        requestLayout();
        invalidate();
    }

    // Sets selected cells, and returns true if selection changed.
    public boolean setSelection(final Set<Position> cellPositions) {
        if (puzzle == null) {
            throw new IllegalStateException();
        }

        if (selection.equals(cellPositions)) {
            return false;
        }

        selection.clear();
        selection.addAll(cellPositions);
        updateSelectedUnits();
        puzzleRenderer.setSelectedCells(cellPositions);

        notifySelectionChanged();
        requestRedraw();
        return true;
    }

    /**
     * While paused or in preview, normal touch handling is skipped. With flag 4 set, the ripple
     * overlay sees every event, even when paused, and the event is always reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        boolean pressed = false;
        if (!paused && !preview) {
            pressed = super.dispatchTouchEvent(event);
        }
        if (hasFlag(4)) {
            final View view = this;
            overlay.onTouch(view, event);
            return true;
        }
        return pressed;
    }

    /**
     * The inset is subtracted from the corner radius so a nested path keeps concentric corners.
     */
    Path createPath(final float left, final float top, final float right, final float bottom, final float inset) {
        final float rad = cornerRadius - inset;
        return RoundedRectPaths.roundRectPath(left, top, right, bottom, rad, showEdgeTop, showEdgeRight, showEdgeBottom, showEdgeLeft);
    }

    /**
     * Uses -1 as the no-digit value.
     */
    public void clearAccentedValue() {
        setAccentedValue(-1);
    }

    public int getAccentedValue() {
        return puzzleRenderer.getSelectedDigit();
    }

    float getCellSize() {
        return puzzleRenderer.cellSize;
    }

    /**
     * With zoom off, the plain fit factor is used; with zoom on, a target or the clampZoom
     * fallback decides.
     */
    public float getCurrentZoomFactor() {
        final float full = getFullZoomFactor();
        return zoomEnabled ? clampZoom(full, true) : full;
    }

    /**
     * Defaults to 1 before any renderer exists.
     */
    public float getIntrinsicAspectRatio() {
        return puzzleRenderer == null ? 1f : puzzleRenderer.getTotalWidth() / puzzleRenderer.getTotalHeight();
    }

    /**
     * Maps a fader value of 0 to 255 and a value of 1 to 0.
     */
    int getPreviewAlpha() {
        return Math.round(255 - previewFader.get(this) * 255);
    }

    public Board getPuzzle() {
        return puzzle;
    }

    public long getRemainingCellFlareDuration() {
        return puzzleRenderer.getRemainingAnimationTime();
    }

    public float getScrollOffsetX() {
        return scrollOffsetX;
    }

    public float getScrollOffsetY() {
        return scrollOffsetY;
    }

    public Set<Cage> getSelectedUnits() {
        return Collections.unmodifiableSet(selectedUnits);
    }

    public Set<Position> getSelection() {
        return Collections.unmodifiableSet(selection);
    }

    public float getTargetZoomFactor() {
        return targetZoomFactor;
    }

    /**
     * Maps the view's corners, including padding, into cell coordinates. Top-left values are read
     * out before the second call overwrites tmpPoint.
     */
    public RectF getVisibleCellsArea() {
        viewToPuzzle(0, 0, tmpPoint);
        final PointF topLeft = tmpPoint;
        final float w = getWidth();
        final float h = getHeight();
        float left = topLeft.x;
        float top = topLeft.y;
        viewToPuzzle(w, h, tmpPoint);
        float right = tmpPoint.x;
        float bottom = tmpPoint.y;
        return new RectF(left, top, right, bottom);
    }

    /**
     * Returns early when none of the bits are set, avoiding a needless redraw.
     */
    public void clearFlags(final int flags) {
        final int oldFlags = this.flags;

        if ((oldFlags & flags) == 0) {
            return;
        }

        this.flags = oldFlags & ~flags;
        requestRedraw();
    }

    public boolean clearSelection() {
        return setSelection(Collections.emptySet());
    }

    // Coalesces invalidations until the next draw.
    @Override
    public void invalidate() {
        if (invalidated) {
            return;
        }
        super.invalidate();
        invalidated = true;
    }

    /**
     * Ends every running animation at once: renderer effects, both faders and the flash.
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        final PuzzleBoardView renderer = puzzleRenderer;
        if (renderer != null) {
            renderer.reset();
        }
        previewFader.finishAnimations();
        pausedFader.finishAnimations();
        flashEffect = null;
    }

    /**
     * Renderer state is refreshed before the viewport is recomputed, and the pending area is
     * applied after the scroll limits so its offsets clamp against current limits. A live flash
     * keeps frames coming.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        invalidated = false;

        if (canvas == null) {
            return;
        }

        if (puzzleDirty) {
            puzzleRenderer.updateState();
            puzzleDirty = false;
        }

        updateViewport();
        updateScrollLimits();
        applyPendingVisibleArea();

        final long startTime = System.nanoTime();
        drawContent(canvas);
        final long endTime = System.nanoTime();

        if (flashEffect != null) {
            invalidate();
        }
    }

    /**
     * Layout only refreshes the cached viewport and scroll limits; no children are placed.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        log.debug("onLayout(changed={}, left={}, top={}, right={}, bottom={})", changed, left, top, right, bottom);
        updateViewport();
        updateScrollLimits();
    }

    /**
     * UNSPECIFIED becomes Integer.MAX_VALUE so the min calls let the board's own size win. When
     * neither side is EXACTLY, width is chosen from the height bound, then height from that width.
     * Example: a 1000x1000 bound and a 200x100 board measure 200x100, because the scale is capped
     * at 1.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        log.debug("onMeasure(widthMeasureSpec={}, heightMeasureSpec={})", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec));
        ensureRenderer();

        clipPath = null;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int w = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int h = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.EXACTLY) {
                setMeasuredDimension(w, h);
            } else {
                final int mh = measureHeight(w, false);
                setMeasuredDimension(w, Math.min(h, mh));
            }
        } else {
            if (heightMode == MeasureSpec.EXACTLY) {
                final int mw = measureWidth(h, false);
                setMeasuredDimension(Math.min(w, mw), h);
            } else {
                int mw = measureWidth(h, false);
                mw = Math.min(w, mw);

                final int mh = measureHeight(mw, false);
                setMeasuredDimension(mw, Math.min(h, mh));
            }
        }
    }

    public void flashNegative() {
        startFlash(getNegativeFlashDrawable(), negativeFlashColor);
    }

    public void setAccentedValue(final int value) {
        puzzleRenderer.setSelectedDigit(value);
        requestRedraw();
    }

    /**
     * Requires a board, like the other setters that pass data to the renderer.
     */
    public void setDecorations(final PuzzleDecorations dec) {
        if (puzzle == null) {
            throw new IllegalStateException();
        }
        puzzleRenderer.setRenderContext(dec);
        invalidate();
    }

    /**
     * Returns early when every requested bit is already set.
     */
    public void setFlags(final int flags) {
        final int oldFlags = this.flags;
        if ((oldFlags & flags) == flags) {
            return;
        }
        this.flags = oldFlags | flags;
        requestRedraw();
    }

    /**
     * An axis without gravity defaults to centre. Example: Gravity.TOP gives x 0.5 and y 0. Only
     * the factors change; limits are recomputed on the next draw or layout.
     */
    public void setGravity(int gravity) {
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.CENTER_VERTICAL;
        }
        gravityX = horizontalGravityFactor(gravity);
        gravityY = verticalGravityFactor(gravity);
        invalidate();
    }

    public void setHighlightedPositions(final CellMarks hp) {
        setHighlightedPositions(hp.marks);
    }

    /**
     * A redraw is requested only when the renderer reports that the overrides changed.
     */
    private void setHighlightedPositions(final Map<Position, Integer> highlighted) {
        if (puzzle == null) {
            throw new IllegalStateException();
        }

        if (puzzleRenderer.setCellColorOverrides(highlighted)) {
            requestRedraw();
        }
    }

    /**
     * A newly set listener immediately receives the current selection if it is non-empty.
     */
    public void setOnSelectionChangedListener(final SelectionListener listener) {
        if (selectionListener == listener) {
            return;
        }
        selectionListener = listener;
        if (!selection.isEmpty()) {
            notifySelectionChanged();
        }
    }

    /**
     * Fades both paused colours in, or out to fully transparent 0, so the overlay disappears by
     * fading.
     */
    public void setPaused(final boolean paused) {
        if (this.paused == paused) {
            return;
        }
        this.paused = paused;
        pausedFader.put(0, paused ? pausedColors[0] : 0);
        pausedFader.put(1, paused ? pausedColors[1] : 0);
        invalidate();
    }

    public void setPencilMode(final boolean pencilMode) {
        puzzleRenderer.setHighlightSelected(pencilMode);
        requestRedraw();
    }

    public void setPreview(final boolean preview) {
        if (this.preview == preview) {
            return;
        }
        this.preview = preview;
        previewFader.set(this, preview);
        invalidate();
    }

    /**
     * The old listener is detached before the new board is attached. Selection is cleared, and
     * listeners are notified only if it was non-empty. Scroll and zoom target are reset, and a
     * null board is allowed, drawing the placeholder.
     */
    public void setPuzzle(final Board puzzle) {
        Board oldPuzzle = this.puzzle;
        if (oldPuzzle != null) {
            oldPuzzle.removeListener(puzzleListener);
        }

        this.puzzle = puzzle;

        setPuzzleRenderer(createRenderer(puzzle));

        boolean changed = !selection.isEmpty();
        selection.clear();
        selectedUnits.clear();
        if (changed) {
            notifySelectionChanged();
        }

        scrollOffsetX = 0;
        scrollOffsetY = 0;
        targetZoomFactor = 0;

        Board newPuzzle = this.puzzle;
        if (newPuzzle != null) {
            newPuzzle.addListener(puzzleListener);
        }

        requestLayout();
        requestRedraw();
    }

    /**
     * Clamped against the limits as last computed; onDraw clamps again after recomputing them.
     */
    public void setScrollOffsetX(float scrollOffsetX) {
        log.debug("setScrollOffsetX(scrollOffsetX={})", scrollOffsetX);

        scrollOffsetX = Math.max(minScrollX, Math.min(maxScrollX, scrollOffsetX));
        if (this.scrollOffsetX == scrollOffsetX) {
            return;
        }

        this.scrollOffsetX = scrollOffsetX;
        invalidate();
    }

    public void setScrollOffsetY(float scrollOffsetY) {
        log.debug("setScrollOffsetY(scrollOffsetY={})", scrollOffsetY);

        scrollOffsetY = Math.max(minScrollY, Math.min(maxScrollY, scrollOffsetY));
        if (this.scrollOffsetY == scrollOffsetY) {
            return;
        }

        this.scrollOffsetY = scrollOffsetY;
        invalidate();
    }

    /**
     * Negative values throw and 0 clears the target. Before the first layout, with contentWidth 0,
     * the value is only stored and takes effect on the next updateViewport.
     */
    public void setTargetZoomFactor(final float targetZoomFactor) {
        log.debug("setTargetZoomFactor(targetZoomFactor={})", targetZoomFactor);

        if (targetZoomFactor < 0) {
            throw new IllegalArgumentException();
        }

        if (this.targetZoomFactor == targetZoomFactor) {
            return;
        }

        this.targetZoomFactor = targetZoomFactor;

        if (contentWidth <= 0) {
            return;
        }

        updateViewport();
        updateScrollLimits();
        invalidate();
    }

    /**
     * The area is copied so the caller can reuse its RectF; it is applied during the next draw,
     * after the viewport is known.
     */
    public void setVisibleCellsArea(final RectF area) {
        pendingVisibleArea = new RectF(area);
        invalidate();
    }

    /**
     * A change affects measured size, so layout is requested as well as a redraw.
     */
    public void setZoomEnabled(final boolean zoomEnabled) {
        if (this.zoomEnabled == zoomEnabled) {
            return;
        }
        this.zoomEnabled = zoomEnabled;
        requestLayout();
        invalidate();
    }

    public void flashPositive() {
        startFlash(getPositiveFlashDrawable(), positiveFlashColor);
    }

    /**
     * The mask drops the relative-direction bit, so END resolves to RIGHT; LEFT, START and any
     * other value give 0.
     */
    private float horizontalGravityFactor(final int gravity) {
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return .5f;
            default:
                return 0;
            case Gravity.RIGHT:
                return 1;
        }
    }

    private float verticalGravityFactor(final int gravity) {
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                return .5f;
            default:
                return 0;
            case Gravity.BOTTOM:
                return 1;
        }
    }

    /**
     * Undoes padding and scroll, then lets the renderer convert pixels to cell units, with x as
     * column and y as row.
     */
    public PointF viewToPuzzle(final float viewX, final float viewY, final PointF out) {
        final float x = viewX - paddingLeft + scrollOffsetX;
        final float y = viewY - paddingTop + scrollOffsetY;
        return puzzleRenderer.screenToCell(x, y, out);
    }

    /**
     * Negative coordinates are rejected before the int cast, since a cast would turn -0.5 into 0
     * and wrongly hit the first cell.
     */
    public Position cellAt(final float viewX, final float viewY) {
        final PointF p = viewToPuzzle(viewX, viewY, tmpPoint);
        return p.x < 0 || p.y < 0 || p.x >= puzzle.getWidth() || p.y >= puzzle.getHeight()
                ? null : Position.of((int) p.y, (int) p.x);
    }

    /**
     * Returns one unit that is both selected and in units, or null. With several matches, which
     * one is returned depends on HashSet order.
     */
    public Cage findSelectedUnit(final Set<Cage> units) {
        return selectedUnits.stream()
                .filter(units::contains)
                .findAny()
                .orElse(null);
    }

    /**
     * Inverse of viewToPuzzle for a cell centre, adding padding and removing scroll.
     */
    public PointF cellCenterToView(final Position pos, final PointF out) {
        puzzleRenderer.cellToScreen(pos.row + .5f, pos.column + .5f, out);
        out.x += paddingLeft - scrollOffsetX;
        out.y += paddingTop - scrollOffsetY;
        return out;
    }

    public interface SelectionListener {
        void onSelectionChanged(Set<Position> cellPositions);
    }

    /**
     * A centred drawable that fades and grows slightly over 600 ms from its start time.
     */
    private static final class FlashEffect {
        final Drawable drawable;
        final long startTime;
        final int color;

        FlashEffect(final Drawable drawable, final int color, final long startTime) {
            this.drawable = drawable;
            this.startTime = startTime;
            this.color = color;
        }

        /**
         * Scales only the alpha and keeps RGB. Example: 0x80FF0000 at 0.5 gives alpha 64, so
         * 0x40FF0000.
         */
        private int colorWithAlpha(final float fraction) {
            final int alpha = (int) (fraction * (color >>> 24));
            return alpha << 24 | color & ~(255 << 24);
        }

        /**
         * Returns -1 outside the 600 ms window, including before a start time that lies ahead;
         * otherwise the interpolated fraction.
         */
        private float getRelativeAge(final long ct) {
            final float age = (ct - startTime) / 600f;
            return age < 0 || age > 1 ? -1 : getInterpolator().getInterpolation(age);
        }

        /**
         * Alpha falls as 1-age, and size grows from 62% to 64.5% of the smaller view side. The
         * colour filter uses the opaque colour while the alpha is set separately.
         */
        void drawFlashFrame(final Canvas canvas, final long ct, final int width, final int height) {
            final float age = getRelativeAge(ct);
            if (age < 0) {
                return;
            }

            final int color = colorWithAlpha(1 - age);
            final int alpha = Color.alpha(color);
            if (alpha == 0) {
                return;
            }

            final int size = (int) (Math.min(width, height) * (.62f + age * .025f));
            final int x = (width - size) / 2;
            final int y = (height - size) / 2;

            drawable.setBounds(x, y, x + size, y + size);
            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color | 0xff000000, BlendModeCompat.SRC_ATOP));
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
        }

        /**
         * Used by drawFlash to drop the effect after 600 ms.
         */
        boolean isExpired(final long ct) {
            return ct - startTime >= 600;
        }
    }
}
