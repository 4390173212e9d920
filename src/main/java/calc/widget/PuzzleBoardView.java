/*
 * Renders a puzzle board onto an Android Canvas: margins, row and column labels, cell fills, grid
 * lines, dot markers between cells, selection outlines and short-lived cell effects. setViewport
 * must run before any drawing, because it computes the scaled sizes and the clip path that
 * drawPuzzle uses. updateState turns the selection, the chosen digit and the color overrides into
 * target colors, which the animated maps then move toward frame by frame. drawPuzzle is the
 * per-frame entry: it sets the canvas and frame time, clips, and calls the subclass's drawContent
 * with the origin at the board's top-left cell. It then draws the border and keeps invalidating
 * the view while anything is still animating.
 */
package calc.widget;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.KropkiType;
import app.puzzle.Variant;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mimevel.util.ArgbColor;
import com.mimevel.util.Position;
import com.mimevel.util.Direction;

import anim.AnimatedColorMap;
import anim.AnimatedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Subclasses supply drawContent, which composes the protected draw helpers, and computeCellColor
 * for the non-animated fill path.
 */
public abstract class PuzzleBoardView {
    private static final Logger LOG = LoggerFactory.getLogger("BelraRaRenderer");

    protected final BelraRaView view;
    protected final Board puzzle;

    // The drawing style -- color, dimensions and so on.
    protected final PuzzleStyle style;

    /**
     * When true, constraint markers draw at full alpha instead of previewAlpha.
     */
    protected final boolean preview;

    // The margins around the board, in cells.
    protected final RectF margins;

    protected final int columnCount;
    protected final int rowCount;

    /**
     * Only used by setViewport to detect whether anything changed.
     */
    protected int viewWidth;
    protected int viewHeight;

    /**
     * Multiplies every unscaled style size; e.g. scale 2 with baseCellSize 50 gives cellSize 100.
     */
    protected float scale;

    // Scaled width of the grid lines.
    protected float thinLineWidth;

    // Scaled width of the selection outline.
    protected float thickLineWidth;

    // Scaled width of the border around the board.
    protected float borderWidth;

    // scaled size of cell.
    protected float cellSize;

    /**
     * Read from the view at the start of each drawPuzzle; 0 skips the overlays, fade edges and
     * constraint markers.
     */
    protected int previewAlpha;
    /**
     * Captured once per drawPuzzle so that every effect in one frame is evaluated at the same
     * instant.
     */
    protected long frameTime;

    /**
     * Set only by drawPuzzle; the helpers use it without null checks, so they must run from within
     * a drawPuzzle call.
     */
    @Nullable
    protected Canvas canvas;

    /**
     * Built in updateScaledSizes; it stays null until setViewport has triggered that at least
     * once.
     */
    @Nullable
    private Path clipPath;

    /**
     * Shared scratch color: blendColors, updateCellColor and addEffectColors all overwrite it, so
     * their use must not interleave.
     */
    protected final ArgbColor colorBlender = new ArgbColor();

    /**
     * Both paints are reused by the obtain* methods. A Paint they return is only valid until the
     * next obtain call.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final RectBlockDrawer cellPainter;
    private final BelraRaRenderer overlayPainter;

    /**
     * Per-cell colors that move toward the targets from computeCellColors; updateCellColor reads
     * the current value each frame.
     */
    private final AnimatedColorMap<Position> cellAnimators = new AnimatedColorMap<>(new DecelerateInterpolator());
    private final AnimatedColorMap<Cage> regionAnimator = new AnimatedColorMap<>();
    /**
     * Per-cell fade level driven on or off by updateSelectionAnimation; drawFadingEdges treats 0
     * as not shown.
     */
    private final AnimatedSet<Position> cellFades = new AnimatedSet<>();

    /**
     * Animates between the PuzzleDecorations targets given to setRenderContext; drawPuzzle samples
     * it each frame into renderContext.
     */
    private final PuzzleDecorationsAnimator renderContextRegistry = new PuzzleDecorationsAnimator();
    protected PuzzleDecorations renderContext;

    /**
     * Sorted per cell. Because the sets are TreeSets, two effects that compare equal count as
     * duplicates, which addEffect rejects.
     */
    private final Map<Position, SortedSet<CellFlare>> cellEffects = new HashMap<>();

    private final Set<Position> selectedCells = new HashSet<>();
    /**
     * Maps a cell to an index into style.markerColors, not to a color.
     */
    private final Map<Position, Integer> cellColorOverrides = new HashMap<>();
    private boolean highlightSelected = false;

    /**
     * -1 means no digit is selected.
     */
    private int selectedDigit = -1;
    /**
     * Called by drawPuzzle inside the clip, with the origin already moved past the margins to the
     * top-left cell.
     */
    protected abstract void drawContent();

    protected abstract int computeCellColor(Position cell);

    /**
     * Margins start empty, so the board gets only the style padding, plus the label strip when
     * that flag is set.
     */
    protected PuzzleBoardView(BelraRaView view, Board puzzle,
                              PuzzleStyle style) {
        this(view, puzzle, style, new RectF());
    }

    /**
     * Grows the caller's margins before storing them. Example: padding 0.25 with labels gives left
     * = top = 0.91 and right = bottom = 0.25 cells. updateRegionHighlights runs last; it is safe
     * here because field initializers such as regionAnimator run before the constructor body.
     */
    protected PuzzleBoardView(BelraRaView view, Board puzzle,
                              PuzzleStyle style, @NonNull RectF margins) {
        // Always have some padding around the margins.
        float padding = style.boardPadding;
        margins.top += padding;
        margins.bottom += padding;
        margins.left += padding;
        margins.right += padding;

        // Leave room for the row and column labels.
        if (view.hasFlag(64)) {
            margins.left += 0.66f;
            margins.top += 0.66f;
        }

        this.view = view;
        this.puzzle = puzzle;
        this.style = style;
        this.preview = view.isBoolFlagSet();

        this.margins = margins;
        this.columnCount = puzzle.getWidth();
        this.rowCount = puzzle.getHeight();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        cellPainter = new RectBlockDrawer(fillPaint, columnCount, rowCount);

        overlayPainter = new BelraRaRenderer(view, puzzle, style);
        updateRegionHighlights();
    }

    /**
     * Draws letters from 'A' upward, one per row. x is 0.33 cell in from the outer left edge of
     * the margin. The baseline of row 0 sits at (h + 1) / 2 cells, which centres text of height h;
     * for h = 0.3 that is 0.65 cell.
     */
    private void drawRowLabels(@NonNull Paint paint, float totalLabelHeight) {
        float startX = (-margins.left + 0.33f) * cellSize;
        float startY = (totalLabelHeight + 1) * 0.5f * cellSize;

        for (int i = 0; i < rowCount; i++) {
            String label = String.valueOf((char) ('A' + i));
            canvas.drawText(label, startX, startY + i * cellSize, paint);
        }
    }

    /**
     * Visits cells row by row. It reads the dimensions from the puzzle on each call rather than
     * from the cached fields.
     */
    private void forEachCell(Consumer<Position> consumer) {
        int columnCount = puzzle.getWidth();
        int rowCount = puzzle.getHeight();

        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                Position cell = Position.of(r, c);
                consumer.accept(cell);
            }
        }
    }

    /**
     * A cell holding the selected digit gets focusColor, and an empty cell with it as a candidate
     * gets focusBorderColor. A cell holding a different value is transparent and is never checked
     * for candidates.
     */
    @ColorInt
    private int pickCellColor(@NonNull Board.Cell cell) {
        if (selectedDigit != -1) {
            if (cell.hasValue()) {
                if (cell.getValue() == selectedDigit) {
                    return style.focusColor;
                }
            } else if (cell.hasCandidate(selectedDigit)) {
                return style.focusBorderColor;
            }
        }

        return Color.TRANSPARENT;
    }

    /**
     * Decides whether the horizontal line at the top of (row, col) is drawn: it is drawn if the
     * cell below or above it is editable. row may equal rowCount for the bottom edge, and col must
     * be in range.
     */
    private boolean hasVerticalWall(int row, int col) {
        return (row < rowCount && puzzle.getCellAt(row, col).isEditable())
                || (row > 0 && puzzle.getCellAt(row - 1, col).isEditable());
    }

    /**
     * Same test for the vertical line at the left of (row, col), using the cells to either side;
     * col may equal columnCount.
     */
    private boolean hasHorizontalWall(int row, int col) {
        return (col < columnCount && puzzle.getCellAt(row, col).isEditable())
                || (col > 0 && puzzle.getCellAt(row, col - 1).isEditable());
    }

    /**
     * The cell argument is ignored; it exists so the method fits computeIfAbsent's function shape.
     */
    @NonNull
    private static SortedSet<CellFlare> newEffectSet(@NonNull Position cell) {
        return new TreeSet<>();
    }

    /**
     * Non-animated path: writes the subclass color straight into cellPainter.
     */
    private void paintCellFill(@NonNull Position cell) {
        int color = computeCellColor(cell);

        cellPainter.setValue(cell, color);
    }

    /**
     * Starts from the animated base color scaled by previewAlpha and blends every live effect over
     * it. Only then does it read the result, since colorBlender holds the running value between
     * these steps.
     */
    private void updateCellColor(@NonNull Position cell) {
        int color = cellAnimators.get(cell);
        colorBlender.setColorWithAlpha(color, previewAlpha);

        addEffectColors(cell);

        cellPainter.setValue(cell, colorBlender.toArgb());
    }

    private boolean isEffectExpired(@NonNull CellFlare colorEffect) {
        return colorEffect.isFinished(frameTime);
    }

    /**
     * A cell missing from the map gets a transparent target, so a cleared override or selection
     * fades out instead of staying.
     */
    private void setAnimatedValue(Map<Position, Integer> map, Position cell) {
        int color = map.getOrDefault(cell, Color.TRANSPARENT);
        cellAnimators.put(cell, color);
    }

    /**
     * styleIndex is unboxed and used as an array index, so a null index or one outside
     * markerColors throws.
     */
    private void putStyleColor(Map<Position, Integer> map, Position cell, Integer styleIndex) {
        map.put(cell, style.markerColors[styleIndex]);
    }

    /**
     * Paints top over bottom. As a Map.merge function the existing value is bottom, so each later
     * layer lands on top.
     */
    @ColorInt
    private int blendColors(@ColorInt int bottom, @ColorInt int top) {
        return colorBlender.setColor(bottom).blendOver(top).toArgb();
    }

    private void mergeColorsInto(Map<Position, Integer> target, Set<Position> cells, @ColorInt int color) {
        for (Position cell : cells) {
            target.merge(cell, color, this::blendColors);
        }
    }

    /**
     * Effects are blended in their set's sort order, each scaled by previewAlpha.
     */
    private void addEffectColors(@NonNull Position cell) {
        Set<CellFlare> effects = cellEffects.get(cell);
        if (effects == null || effects.isEmpty())
            return;

        for (CellFlare effect : effects)
            colorBlender.blend(effect.colorAt(frameTime), previewAlpha);
    }

    /**
     * Prunes finished effects and returns true if any remain on any cell. Emptied sets stay in the
     * map but are skipped.
     */
    private boolean removeExpiredEffects() {
        int size = 0;

        for (var effects : cellEffects.values()) {
            if (!effects.isEmpty()) {
                effects.removeIf(this::isEffectExpired);
                size += effects.size();
            }
        }

        return size > 0;
    }

    /**
     * Numbers from 1 centred on each column. y is relative to the board origin: with margins.top
     * 0.91 and h 0.3 it is (-0.91 + 0.48) = -0.43 cell, i.e. inside the top margin.
     */
    private void drawColumnNumbers(@NonNull Paint textPaint, float totalLabelHeight) {
        float x = cellSize * 0.5f;
        float y = (-margins.top + ((totalLabelHeight + 0.66f) * 0.5f)) * cellSize;

        for (int i = 0; i < columnCount; i++) {
            String label = String.valueOf(i + 1);
            canvas.drawText(label, i * cellSize + x, y, textPaint);
        }
    }

    /**
     * styleIndex selects the pass: 0 draws a filled disc in gradientColors[0], and 1 draws a ring
     * in outlineColor; other values draw nothing. With cellSize 100 the radius is 7.75 px and the
     * ring stroke is 2.5 px.
     */
    private void drawConsecutiveMarker(int styleIndex, @NonNull Position cell,
                                       float xOffset, float yOffset) {
        int alpha = preview ? 255 : previewAlpha;
        float xCenter = (cell.column + xOffset) * cellSize;
        float yCenter = (cell.row + yOffset) * cellSize;
        float radius = 0.0775f * cellSize;

        if (styleIndex == 0) {
            int fillColor = ArgbColor.withScaledAlpha(style.gradientColors[0], alpha);
            Paint fillPaint = obtainFillPaint(fillColor);
            canvas.drawCircle(xCenter, yCenter, radius, fillPaint);
        }

        if (styleIndex == 1) {
            float strokeWidth = 0.025f * cellSize;
            int strokeColor = ArgbColor.withScaledAlpha(style.outlineColor, alpha);
            Paint circlePaint = obtainStrokePaint(strokeColor, strokeWidth);
            canvas.drawCircle(xCenter, yCenter, radius, circlePaint);
        }
    }

    /**
     * Only the second pass draws; it is a filled disc of 0.09 cell in outlineColor, 9 px at
     * cellSize 100.
     */
    private void drawDoubleMarker(int styleIndex, @NonNull Position cell,
                                  float xOffset, float yOffset) {
        if (styleIndex != 1) return;

        int alpha = preview ? 255 : previewAlpha;
        float xCenter = (cell.column + xOffset) * cellSize;
        float yCenter = (cell.row + yOffset) * cellSize;
        float radius = 0.0900f * cellSize;

        int fillColor = ArgbColor.withScaledAlpha(style.outlineColor, alpha);
        Paint fillPaint = obtainFillPaint(fillColor);

        canvas.drawCircle(xCenter, yCenter, radius, fillPaint);
    }

    /**
     * Runs only with view flag 2, the same flag that decides in updateState whether the overlay
     * sees selectedDigit. The digit highlight is blended over any override color.
     */
    private void mergeConstraintColors(Map<Position, Integer> target) {
        if (!view.hasFlag(2)) return;

        for (Board.Cell cell : puzzle.getEditableCells())
            target.merge(cell.getPosition(), pickCellColor(cell), this::blendColors);
    }

    /**
     * Called after the clip is restored, so the stroke is not clipped. The stroke straddles
     * clipPath, which is why drawPuzzle first shifts the origin by half the border width.
     */
    private void drawBorder() {
        int color = style.frameColor;
        if (borderWidth == 0.0f || Color.alpha(color) == 0)
            return;

        Paint paint = obtainStrokePaint(color, borderWidth);
        canvas.drawPath(clipPath, paint);
    }

    /**
     * Layers, from bottom to top: overrides, then the digit highlight, then the selection. Every
     * cell then gets a target, with transparent for cells in none of them.
     */
    private void computeCellColors() {
        Map<Position, Integer> target = new HashMap<>();

        collectOverrideColors(target);
        mergeConstraintColors(target);
        applySelectionColors(target);

        forEachCell(cell -> setAnimatedValue(target, cell));
    }

    private void collectOverrideColors(Map<Position, Integer> target) {
        cellColorOverrides.forEach((cell, styleIndex) ->
                putStyleColor(target, cell, styleIndex));
    }

    private void applySelectionColors(Map<Position, Integer> target) {
        // highlightSelected switches the selection tint from hintColors[0] to hintColors[1].
        int index = highlightSelected ? 1 : 0;
        int color = style.hintColors[index];
        mergeColorsInto(target, selectedCells, color);
    }

    /**
     * Only editable cells are driven; other cells are never set here.
     */
    private void updateSelectionAnimation() {
        for (Board.Cell cell : puzzle.getEditableCells()) {
            Position position = cell.getPosition();
            cellFades.set(position, selectedCells.contains(position));
        }
    }

    /**
     * Outlines each selected group. A side is stroked where this cell's fade exceeds its
     * neighbour's, with alpha previewAlpha × difference; fade 1, neighbour 0.25 and previewAlpha
     * 200 give alpha 150. Lines are inset by (thick + thin) / 2 so the thick stroke clears the
     * half grid line; thick 6 and thin 2 give 4 px. Perpendicular ends are pulled in by the offset
     * where a border exists and pushed out where none does, so segments join across neighbouring
     * cells.
     */
    private void drawFadingEdges() {
        Paint strokePaint = obtainStrokePaintWithCap(style.errorTextColor, thickLineWidth, Paint.Cap.ROUND);

        float offset = (thickLineWidth + thinLineWidth) * 0.5f;

        for (Board.Cell cell : puzzle.getEditableCells()) {
            Position pos = cell.getPosition();
            float fade = cellFades.get(pos);

            if (fade == 0.0f)
                continue;

            float fadeUp = cellFades.get(pos.up());
            boolean topBorder = fade > fadeUp;

            float fadeRight = cellFades.get(pos.right());
            boolean rightBorder = fade > fadeRight;

            float fadeDown = cellFades.get(pos.down());
            boolean bottomBorder = fade > fadeDown;

            float fadeLeft = cellFades.get(pos.left());
            boolean leftBorder = fade > fadeLeft;

            if (!topBorder && !rightBorder && !bottomBorder && !leftBorder)
                continue;

            float x = pos.column * cellSize;
            float y = pos.row * cellSize;

            // horizontal lines
            float left = x + (leftBorder ? offset : -offset);
            float right = x + cellSize - (rightBorder ? offset : -offset);
            if (topBorder) {
                // setAlpha overrides the alpha of the color set by obtainStrokePaintWithCap; the
                // next obtain call resets it.
                strokePaint.setAlpha(Math.round(previewAlpha * (fade - fadeUp)));
                float lineY = y + offset;
                canvas.drawLine(left, lineY, right, lineY, strokePaint);
            }
            if (bottomBorder) {
                strokePaint.setAlpha(Math.round(previewAlpha * (fade - fadeDown)));
                float lineY = y + cellSize - offset;
                canvas.drawLine(left, lineY, right, lineY, strokePaint);
            }

            // vertical lines
            float top = y + (topBorder ? offset : -offset);
            float bottom = y + cellSize - (bottomBorder ? offset : -offset);
            if (leftBorder) {
                strokePaint.setAlpha(Math.round(previewAlpha * (fade - fadeLeft)));
                float lineX = x + offset;
                canvas.drawLine(lineX, top, lineX, bottom, strokePaint);
            }
            if (rightBorder) {
                strokePaint.setAlpha(Math.round(previewAlpha * (fade - fadeRight)));
                float lineX = x + cellSize - offset;
                canvas.drawLine(lineX, top, lineX, bottom, strokePaint);
            }
        }
    }

    /**
     * With view flag 8 off, all region colors are dropped. A region that is both solved and
     * invalid shows the solved color.
     */
    private void updateRegionHighlights() {
        if (!view.hasFlag(8)) {
            regionAnimator.clear();
            return;
        }

        Set<Cage> solvedRegions = puzzle.getSolvedRegions();
        Set<Cage> invalidRegions = puzzle.getInvalidRegions();

        for (Cage region : puzzle.getAllRegions()) {
            if (solvedRegions.contains(region))
                regionAnimator.put(region, style.hintColor);

            else if (invalidRegions.contains(region))
                regionAnimator.put(region, style.overlayColor);

            else
                regionAnimator.put(region, Color.TRANSPARENT);
        }
    }

    /**
     * Returns the currently selected value.
     */
    public int getSelectedDigit() {
        return selectedDigit;
    }

    /**
     * Returns the shared fill paint. Text settings from drawCoordinateLabels stay on it for later
     * fills.
     */
    protected Paint obtainFillPaint(@ColorInt int color) {
        fillPaint.setColor(color);
        return fillPaint;
    }

    /**
     * Scaled height including margins but not the border; 9 rows with 0.25-cell margins top and
     * bottom at cellSize 100 gives 950.
     */
    protected float getHeight() {
        return (rowCount + margins.top + margins.bottom) * cellSize;
    }

    protected float getWidth() {
        return (columnCount + margins.left + margins.right) * cellSize;
    }

    protected int getBackgroundColor() {
        return style.selectedColor;
    }

    protected boolean hasCustomBackground() {
        return false;
    }

    /**
     * Unscaled size plus the unscaled frame; base 50, 9 rows and 0.5 total margin with frame 2
     * give 50 × 9.5 + 2 = 477.
     */
    protected float getTotalHeight() {
        return style.baseCellSize * (rowCount + margins.top + margins.bottom) + style.frameWidth;
    }

    protected float getTotalWidth() {
        return style.baseCellSize * (columnCount + margins.left + margins.right) + style.frameWidth;
    }

    /**
     * Linear map clamped to the outputs; value 5 over [0, 10] to [100, 200] gives 150. When min
     * equals max, one of the clamps always returns first, so the division never runs.
     */
    protected float interpolate(float value, float min, float minOutput, float max, float maxOutput) {
        if (value <= min) {
            return minOutput;
        }

        if (value >= max) {
            return maxOutput;
        }

        float slope = (maxOutput - minOutput) / (max - min);
        return minOutput + slope * (value - min);
    }

    protected Paint obtainStrokePaint(@ColorInt int color, float lineWidth) {
        return obtainStrokePaintWithCap(color, lineWidth, Paint.Cap.SQUARE);
    }

    /**
     * All three properties are set on every call because the paint is shared and the previous
     * caller may have changed them.
     */
    protected Paint obtainStrokePaintWithCap(@ColorInt int color, float lineWidth, @NonNull Paint.Cap cap) {
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setStrokeCap(cap);
        return strokePaint;
    }

    /**
     * Scaled size plus the border, which drawPuzzle offsets by half on each side.
     */
    protected float getOuterHeight() {
        return getHeight() + borderWidth;
    }

    protected float getOuterWidth() {
        return getWidth() + borderWidth;
    }

    /**
     * Latest effect end time minus the current time, or 0 with no effects. Finished effects are
     * pruned only in drawPuzzle, so the result can be negative.
     */
    public long getRemainingAnimationTime() {
        long now = System.currentTimeMillis();

        return cellEffects.values()
                .stream()
                .flatMap(Collection::stream)
                .mapToLong(CellFlare::endTime)
                .max()
                .orElse(now) - now;
    }

    protected int getRegionValue(@NonNull Cage region) {
        return regionAnimator.get(region);
    }

    /**
     * Refreshes the state and ends all running animations.
     */
    public void reset() {
        // updateState must come first so the finished animations snap to the new targets, not to
        // stale ones.
        updateState();
        cellAnimators.finishAnimations();
        regionAnimator.finishAnimations();
        cellFades.finishAnimations();
        overlayPainter.clearAnimations();
        cellEffects.clear();
    }

    /**
     * cellSize must be set before clipPath, because getWidth and getHeight scale by it.
     */
    protected void updateScaledSizes() {
        borderWidth = style.frameWidth * scale;
        thinLineWidth = style.gridSize * scale;
        thickLineWidth = style.errorSize * scale;

        cellSize = style.baseCellSize * scale;

        overlayPainter.setScale(cellSize);

        clipPath = view.createPath(0, 0, getWidth(), getHeight(), borderWidth / 2);
    }

    /**
     * Cells outside the board are ignored. An effect equal to one already on the cell throws.
     * invalidate starts the frame loop that drawPuzzle keeps going while effects remain.
     */
    public void addEffect(@NonNull Position cell, @NonNull CellFlare effect) {
        if (cell.row < 0 || cell.column < 0 || cell.row >= rowCount || cell.column >= columnCount)
            return;

        if (!cellEffects.computeIfAbsent(cell, PuzzleBoardView::newEffectSet).add(effect))
            throw new IllegalStateException();

        view.invalidate();
    }

    /**
     * Static counterpart of updateAndPaintCells: the subclass colors are drawn without animation
     * or effects.
     */
    protected void paintCells() {
        forEachCell(this::paintCellFill);
        cellPainter.draw(canvas, cellSize);
    }

    /**
     * Takes effect only at the next updateState.
     */
    public void setSelectedDigit(int digit) {
        this.selectedDigit = digit;
    }

    /**
     * Draws only the lines that border an editable cell, merging runs into one drawLine. Example:
     * if columns 0–2 qualify and 3 does not, one line spans 0 to 3 × cellSize and scanning resumes
     * at column 4, since column 3 is already known to fail. The loops include the outer edges (row
     * == rowCount, col == columnCount).
     */
    protected void drawInnerGrid() {
        Paint innerLinePaint = obtainStrokePaintWithCap(style.gridColor, thinLineWidth, Paint.Cap.BUTT);

        // Draw the inner lines.
        for (int row = 0; row <= rowCount; row++) {
            float y = (float) row * cellSize;

            for (int col = 0; col < columnCount; ) {
                if (hasVerticalWall(row, col)) {
                    int col2 = col + 1;

                    while (col2 < columnCount) {
                        if (!hasVerticalWall(row, col2))
                            break;

                        col2++;
                    }

                    canvas.drawLine(col * cellSize, y, col2 * cellSize, y, innerLinePaint);
                    col = col2 + 1;
                } else {
                    col++;
                }
            }
        }

        for (int col = 0; col <= columnCount; col++) {
            float x = (float) col * cellSize;

            for (int row = 0; row < rowCount; ) {
                if (hasHorizontalWall(row, col)) {
                    int row2 = row + 1;
                    while (row2 < rowCount) {
                        if (!hasHorizontalWall(row2, col))
                            break;

                        row2++;
                    }

                    canvas.drawLine(x, row * cellSize, x, row2 * cellSize, innerLinePaint);
                    row = row2 + 1;
                } else {
                    row++;
                }
            }
        }
    }

    public void setRenderContext(@NonNull PuzzleDecorations indices) {
        renderContextRegistry.setTarget(this, indices);
    }

    /**
     * Keeps requesting frames while any cell color is still moving.
     */
    protected void updateAndPaintCells() {
        forEachCell(this::updateCellColor);
        cellPainter.draw(canvas, cellSize);

        if (cellAnimators.isAnimating())
            view.invalidate();
    }

    /**
     * Copies the entries and reports whether they changed; the colors apply at the next
     * updateState.
     */
    public boolean setCellColorOverrides(@NonNull Map<Position, Integer> overrideColors) {
        if (cellColorOverrides.equals(overrideColors))
            return false;

        cellColorOverrides.clear();
        cellColorOverrides.putAll(overrideColors);
        return true;
    }

    /**
     * Invalidates whenever overlay animations run, even when previewAlpha is 0 and nothing was
     * drawn.
     */
    protected void drawOverlayBack() {
        if (previewAlpha > 0)
            overlayPainter.drawHintLayer(canvas, previewAlpha);

        if (overlayPainter.hasAnimations())
            view.invalidate();
    }

    public void setHighlightSelected(boolean value) {
        highlightSelected = value;
    }

    protected void drawOverlayFront() {
        if (previewAlpha > 0)
            overlayPainter.drawCellLayer(canvas, previewAlpha);

        if (overlayPainter.hasAnimations())
            view.invalidate();
    }

    /**
     * Copies the set; it is applied at the next updateState.
     */
    public void setSelectedCells(@NonNull Set<Position> regions) {
        selectedCells.clear();
        selectedCells.addAll(regions);
    }

    /**
     * Measures at size 10000 to get per-unit proportions. It then picks the largest size at which
     * the widest column number fits 1 × 0.66 cells and "A" fits 0.66 × 1, and takes 45% of that.
     * Example: for "9" w1 = 0.55, h1 = 0.72, and for "A" w2 = 0.7, h2 = 0.72; the minimum is
     * 0.917, ×0.45 gives 0.4125 cell, so labelHeight is 0.297 cell.
     */
    protected void drawCoordinateLabels() {
        Paint paint = obtainFillPaint(style.pressedColor);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(style.boldTypeface);

        // Find the largest size that will keep the characters inside the first block.
        // Start with a text size of 10000
        float maxSize = 10000.0f;
        paint.setTextSize(maxSize);

        Rect tempRect = new Rect();

        String instruction = String.valueOf(columnCount);
        paint.getTextBounds(instruction, 0, instruction.length(), tempRect);
        float w1 = tempRect.width() / maxSize;
        float h1 = tempRect.height() / maxSize;

        instruction = "A";
        paint.getTextBounds(instruction, 0, 1, tempRect);
        float w2 = tempRect.width() / maxSize;
        float h2 = tempRect.height() / maxSize;

        maxSize = Math.min(Math.min(1 / w1, 0.66f / h1), Math.min(0.66f / w2, 1 / h2));
        maxSize *= 0.45f;

        paint.setTextSize(maxSize * cellSize);
        float labelHeight = h2 * maxSize;

        drawColumnNumbers(paint, labelHeight);
        drawRowLabels(paint, labelHeight);
    }

    /**
     * Recomputes only on a change, so repeated calls with the same values are cheap.
     */
    public final void setViewport(int width, int height, float scale) {
        if (viewWidth != width || viewHeight != height || this.scale != scale) {
            this.viewWidth = width;
            this.viewHeight = height;
            this.scale = scale;

            updateScaledSizes();
        }
    }

    /**
     * Coordinates are relative to the board's outer corner, before the margin translation. The top
     * and bottom strips reach one pixel past their margin edge, and the board content drawn
     * afterwards covers that overlap.
     */
    protected void drawMargins() {
        final int backgroundColor = getBackgroundColor();

        // Avoid making draw calls to paint transparent pixels.
        if (Color.alpha(backgroundColor) == 0)
            return;

        float leftMargin = margins.left * cellSize;
        float topMargin = margins.top * cellSize;
        float rightMargin = margins.right * cellSize;
        float botMargin = margins.bottom * cellSize;

        float w = getWidth();
        float h = getHeight();

        Paint backPaint = obtainFillPaint(backgroundColor);

        if (topMargin > 0.0f)
            canvas.drawRect(0.0f, 0.0f, w, topMargin + 1.0f, backPaint);

        if (leftMargin > 0.0f)
            canvas.drawRect(0.0f, topMargin, leftMargin, h - botMargin, backPaint);

        if (rightMargin > 0.0f)
            canvas.drawRect(w - rightMargin, topMargin, w, h - botMargin, backPaint);

        if (botMargin > 0.0f)
            canvas.drawRect(0.0f, h - botMargin - 1.0f, w, h, backPaint);
    }

    /**
     * Inverse of cellToScreen, returning fractional (column, row) as (x, y); flooring gives the
     * cell. Example: margins.left 0.91, cellSize 100, border 4, x 300 gives (300 - 91 - 2) / 100 =
     * 2.07, so column 2. Scroll is not subtracted.
     */
    public PointF screenToCell(float x, float y, PointF dest) {
        float borderOffset = borderWidth * 0.5f;
        x -= margins.left * cellSize + borderOffset;
        y -= margins.top * cellSize + borderOffset;
        dest.set(x / cellSize, y / cellSize);
        return dest;
    }

    public PointF cellToScreen(float row, float col, PointF dest) {
        float borderOffset = borderWidth * 0.5f;
        float x = col * cellSize + (margins.left * cellSize + borderOffset);
        float y = row * cellSize + (margins.top * cellSize + borderOffset);
        dest.set(x, y);
        return dest;
    }

    /**
     * Recomputes every target from the current selection, digit, overrides and board; call it
     * after changing any of them.
     */
    public void updateState() {
        int value = view.hasFlag(2) ? selectedDigit : -1;
        overlayPainter.selectValue(value);

        updateRegionHighlights();
        computeCellColors();
        updateSelectionAnimation();
    }

    /**
     * Sets the per-frame state, then shifts the canvas by the scroll offset and half the border.
     * It clips to the board and draws the margins, labels and subclass content. After restoring
     * the clip it draws the border and undoes the half-border shift.
     */
    public final void drawPuzzle(@NonNull Canvas canvas, float scrollOffsetX, float scrollOffsetY) {
        LOG.debug("drawPuzzle(scrollOffsetX={}, scrollOffsetY={})", scrollOffsetX, scrollOffsetY);

        this.canvas = canvas;
        this.frameTime = System.currentTimeMillis();
        this.renderContext = renderContextRegistry.computeState(this);
        this.overlayPainter.setHintState(renderContext);

        this.previewAlpha = view.getPreviewAlpha();

        this.canvas.translate(-scrollOffsetX, -scrollOffsetY);

        // Make room for the border around the board.
        float lrmin = borderWidth * 0.5f;
        if (lrmin > 0.0f)
            canvas.translate(lrmin, lrmin);

        canvas.save();
        canvas.clipPath(clipPath);

        // Skips both translations when there are no margins at all.
        final boolean translate =
                margins.left != 0.0f ||
                        margins.top != 0.0f ||
                        margins.right != 0.0f ||
                        margins.bottom != 0.0f;

        if (translate) {
            drawMargins();
            canvas.translate(margins.left * cellSize, margins.top * cellSize);
            if (view.hasFlag(64))
                drawCoordinateLabels();
        }

        drawContent();

        if (translate)
            canvas.translate(-margins.left * cellSize, -margins.top * cellSize);

        canvas.restore();

        if (lrmin > 0.0f) {
            drawBorder();
            canvas.translate(-lrmin, -lrmin);
        }

        // removeExpiredEffects is tested first so that pruning happens on every frame, whatever
        // the other animations are doing.
        if (removeExpiredEffects()
                || regionAnimator.isAnimating()
                || renderContextRegistry.isAnimating())
            view.invalidate();

    }

    /**
     * Each cell draws only its right and bottom markers, so every neighbouring pair is visited
     * once. styleIndex is passed through to select the drawing pass.
     */
    protected void drawConstraints(int styleIndex) {
        int alpha = preview ? 0xff : previewAlpha;
        if (alpha == 0 || !puzzle.getRules().contains(Variant.RESTRICTIONS))
            return;

        for (Board.Cell cell : puzzle.getEditableCells()) {
            drawConstraintMarker(styleIndex, cell, cell.getRestriction(Direction.RIGHT), true);
            drawConstraintMarker(styleIndex, cell, cell.getRestriction(Direction.DOWN), false);
        }
    }

    /**
     * A right-side marker sits at the middle of the cell's right edge (1.0, 0.5), and a lower one
     * at the middle of its bottom edge (0.5, 1.0). NONE and KROPKI_APART draw nothing, and any
     * type other than double or consecutive throws.
     */
    private void drawConstraintMarker(int styleIndex, @NonNull Board.Cell cell,
                                      KropkiType type, boolean horizontal) {

        if (type == KropkiType.NONE || type == KropkiType.KROPKI_APART)
            return;

        float horizontalOffset;
        float verticalOffset;

        if (horizontal) {
            horizontalOffset = 1.0f;
            verticalOffset = 0.5f;
        } else {
            horizontalOffset = 0.5f;
            verticalOffset = 1.0f;
        }

        switch (type) {
            case KROPKI_DOUBLE:
                drawDoubleMarker(styleIndex, cell.getPosition(), horizontalOffset, verticalOffset);
                break;

            case KROPKI_CONSECUTIVE:
                drawConsecutiveMarker(styleIndex, cell.getPosition(), horizontalOffset, verticalOffset);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    protected void drawCellFades() {
        if (previewAlpha > 0)
            drawFadingEdges();

        if (cellFades.isAnimating())
            view.invalidate();
    }

    protected void drawGrid() {
        drawGridLines(0, rowCount, 0, columnCount);
    }

    /**
     * Draws only the lines inside the given range, leaving its outer edges to the border; rows 0
     * to 9 produce lines at rows 1 through 8.
     */
    protected void drawGridLines(int minRow, int maxRow, int minCol, int maxCol) {
        Paint gridPaint = obtainStrokePaintWithCap(
                style.gridColor,
                thinLineWidth, Paint.Cap.BUTT);

        float xMin = minCol * cellSize;
        float xMax = cellSize * maxCol;

        for (int row = minRow + 1; row <= maxRow - 1; row++) {
            float y = row * cellSize;
            canvas.drawLine(xMin, y, xMax, y, gridPaint);
        }

        float yMin = minRow * cellSize;
        float yMax = cellSize * maxRow;

        for (int col = minCol + 1; col <= maxCol - 1; col++) {
            float x = col * cellSize;
            canvas.drawLine(x, yMin, x, yMax, gridPaint);
        }
    }
}
