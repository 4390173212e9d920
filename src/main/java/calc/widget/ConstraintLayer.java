/*
 * Draws a Calcudoku-style board: cell colours, hyper or asterisk cell shapes, X diagonals, region
 * and cage borders, dashed cage outlines, and cage labels. drawContent sets the layer order, and
 * later calls paint over earlier ones. Cage outline paths are built lazily, cached per cage, and
 * cleared whenever updateScaledSizes changes the pixel scale. When view flag 128 is set, the
 * highlighted cage fades its region borders and gains an outline. The AnimatedSet eases that
 * highlight in and out, and the draw methods keep invalidating the view while it runs.
 */
package calc.widget;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Operator;
import app.puzzle.Variant;

import com.mimevel.util.ArgbColor;
import com.mimevel.util.Position;
import com.mimevel.util.CellPatterns;
import com.mimevel.util.DisplayUtils;

import anim.AnimatedSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import shape.Move;

import tuple.ValuePair;

public class ConstraintLayer extends PuzzleBoardView {

    /**
     * Offset in cell units from a cell's top-left corner to the start of its label's baseline,
     * fixed once in the constructor from the glyph bounds of "8".
     */
    private final PointF textOffset;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Union of hyper squares and asterisk ring as one shape, or null when the rules include
     * neither variant.
     */
    private final Move constraintShape;
    /**
     * Per-cage highlight progress, driven toward true only for the cage holding the current
     * selection.
     */
    private final AnimatedSet<Cage> animations = new AnimatedSet<>();

    /**
     * Region-border stroke width in pixels (outlineSize times scale), refreshed in
     * updateScaledSizes.
     */
    private float inset;
    /**
     * Pixel path of constraintShape, rebuilt in updateScaledSizes; stays null when constraintShape
     * is null, which makes both shape-drawing methods skip it.
     */
    private Path crossPath;

    /**
     * Per-cage pair of outline path and label box in pixel coordinates, created on first use.
     */
    private Map<Cage, ValuePair<Path, Path>> pathCache;

    /**
     * True when sum cages can drop the "+" symbol, because every cage is a sum or unrestricted and
     * the variant is not Calcudoku.
     */
    private final boolean simpleSums;
    protected final boolean alternateStyle;

    protected ConstraintLayer(
            BelraRaView view,
            Board board,
            PuzzleStyle style) {
        super(view, board, style);

        alternateStyle = style.style == StyleVariant.STYLE_2;

        // With no cages, allMatch is true, so simpleSums then depends only on the
        // variant.
        simpleSums = !puzzle.getVariant().isCalcudoku() && puzzle.getCages()
                .stream()
                .allMatch(c -> isSumOrUnrestricted(c));

        textPaint.setTextScaleX(style.labelTextScaleX);
        textPaint.setTextAlign(Paint.Align.LEFT);
        style.applyTypeface(textPaint, style.labelTypefaceFlags);

        Rect bounds = new Rect();
        // Measuring at a large size gives precise glyph bounds; scale maps them to a glyph of
        // labelTextSize cells.
        textPaint.setTextSize(10_000f);
        textPaint.getTextBounds("8", 0, 1, bounds);
        float scale = style.labelTextSize / 10_000f;
        // Subtracting the scaled left bearing makes the digit's ink start exactly labelGap cells
        // from the cell edge.
        float x = style.labelGap - scale * bounds.left;
        // bounds.top is negative (above the baseline), so y moves the baseline down by the digit
        // height. For example, top = -7000 with labelTextSize 0.3 gives labelGap + 0.21 cells.
        float y = style.labelGap - scale * bounds.top;
        this.textOffset = new PointF(x, y);

        // Only style and colour are set here; stroke width and dash pattern depend on scale and
        // are applied in updateScaledSizes.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(style.dimColor);

        constraintShape = createConstraintShape();
    }

    private Move createConstraintShape() {
        Set<Variant> variants = puzzle.getRules();

        final boolean hasX = variants.contains(Variant.X);
        final boolean hasHyper = variants.contains(Variant.HYPER);
        final boolean hasAsterisk = variants.contains(Variant.ASTERISK);
        // The X variant alone needs no shape, because its diagonals are drawn directly in
        // drawDiagonals.
        if (!hasHyper && !hasAsterisk) {
            return null;
        }

        Set<Position> positions = new HashSet<>();
        if (hasHyper) {
            // Four 3x3 squares anchored at B2, B6, F2 and F6 form the hyper windows.
            positions.addAll(CellPatterns.square(Position.B2, 3));
            positions.addAll(CellPatterns.square(Position.B6, 3));
            positions.addAll(CellPatterns.square(Position.F2, 3));
            positions.addAll(CellPatterns.square(Position.F6, 3));
        }

        if (hasAsterisk) {
            positions.addAll(CellPatterns.outerRing(Position.E5));
        }

        // Only reached when the pattern helpers returned no cells for a requested variant.
        if (positions.isEmpty()) {
            throw new IllegalStateException();
        }

        return Move.of(positions);
    }

    /**
     * The first path is the cage outline, inset by cageOutlineInset. The second is the label box that
     * the outline must not cross, or null when the cage has no label.
     */
    private ValuePair<Path, Path> buildCagePaths(Cage cage) {
        // The negative inset pulls the outline inside the cage so it does not lie on the owner
        // border.
        Path border = Move.of(cage.positions).toPath(
                -style.cageOutlineInset,
                0.05f,
                cellSize
        );

        Path box = buildTextBox(cage);

        return new ValuePair<>(border, box);
    }

    /**
     * Compares each cell's box region to the first cell's by reference; one mismatch is enough to
     * return true.
     */
    private boolean spansMultipleRegions(Cage cage) {
        final Cage region = puzzle.getCell(cage.first()).getBoxRegion();
        for (Position position : cage) {
            if (puzzle.getCell(position).getBoxRegion() != region) {
                return true;
            }
        }

        return false;
    }

    private void drawCageOutline(Cage cage, int alpha) {
        final ValuePair<Path, Path> paths = getCachedPaths(cage);

        final Path border = paths.first;
        final Path clip = paths.second;
        // Clipping out the label box stops the dashed outline from running through the label text;
        // save and restore keep that clip from reaching later drawing.
        if (clip != null) {
            canvas.save();
            canvas.clipPath(clip, Region.Op.DIFFERENCE);
        }

        // The colour is set on every call because alpha follows previewAlpha and
        // drawRegionBorders.
        linePaint.setColor(ArgbColor.withScaledAlpha(style.dimColor, alpha));
        canvas.drawPath(border, linePaint);

        if (clip != null) {
            canvas.restore();
        }
    }

    private void drawGridLines(BiFunction<Position, Position, Boolean> predicate, int color, float width) {
        final Paint paint = obtainStrokePaint(color, width);
        drawEdges(predicate, paint);
    }

    private void drawEdges(BiFunction<Position, Position, Boolean> predicate, Paint paint) {
        final int columnCount = puzzle.getWidth();
        final int rowCount = puzzle.getHeight();

        canvas.save();
        // Limits every edge to the board rectangle.
        canvas.clipRect(0, 0, columnCount * cellSize, rowCount * cellSize);

        // Edges between the cells (i - 1, j) and (i, j)
        for (int i = 1; i <= columnCount - 1; i++) {
            final float x = i * cellSize;
            for (int j = 0; j < rowCount; ) {
                if (!hasHorizontalEdge(predicate, i, j)) {
                    j += 1;
                    if (j == rowCount) {
                        break;
                    } else {
                        continue;
                    }
                }

                // Draw a line
                final int index = j;
                j++;
                while (j < rowCount && hasHorizontalEdge(predicate, i, j)) {
                    j++;
                }

                canvas.drawLine(
                        index * cellSize, x,
                        j * cellSize, x,
                        paint);

                // The cell at j ended the run and has no edge, so it is skipped without testing it
                // again.
                j += 1;
            }
        }

        // Edges between the cells (i, j - 1) and (i, j)
        for (int j = 1; j <= rowCount - 1; j++) {
            final float y = j * cellSize;
            for (int i = 0; i < columnCount; ) {
                if (!hasVerticalEdge(predicate, i, j)) {
                    i += 1;
                    if (i == columnCount) {
                        break;
                    } else {
                        continue;
                    }
                }

                // Draw a line
                final int index = i;
                i++;
                while (i < columnCount && hasVerticalEdge(predicate, i, j)) {
                    i++;
                }

                canvas.drawLine(
                        y, index * cellSize,
                        y, i * cellSize,
                        paint);

                i += 1;
            }
        }

        canvas.restore();
    }

    private Path buildTextBox(Cage cage) {
        final String text = getCageLabel(cage);
        if (text.isEmpty()) {
            return null;
        }

        // Measuring at 10,000 times size and dividing gives a precise width in cells. This leaves
        // textPaint at that size, so drawCageSums resets it before drawing.
        textPaint.setTextSize(10_000 * style.labelTextSize);
        float width = textPaint.measureText(text) / 10_000;

        // The box adds the horizontal gap on both sides of the text, and the text height plus 1.5
        // gaps below. For example, an offset of (0.05, 0.26) gives a height of 0.335 cells.
        float height = textOffset.x * 1.5f + textOffset.y;
        width += 2 * textOffset.x;

        final Position first = cage.first();

        Path path = new Path();
        // The box is anchored at the top-left corner of the cage's first cell, where drawCageSums
        // places the label.
        path.addRect(
                first.column * cellSize,
                first.row * cellSize,
                (first.column + width) * cellSize,
                (first.row + height) * cellSize,
                Path.Direction.CCW
        );

        return path;
    }

    private ValuePair<Path, Path> getCachedPaths(Cage cage) {
        if (pathCache == null) {
            pathCache = new HashMap<>();
        }

        // Entries hold pixel coordinates, so they stay valid only until updateScaledSizes clears
        // the map.
        return pathCache.computeIfAbsent(cage, c -> buildCagePaths(cage));
    }

    private int getScaledCount(Cage cage) {
        // Rounds highlight progress times previewAlpha into an alpha-like count; 0 means the cage
        // is not shown as highlighted.
        return Math.round(animations.get(cage) * previewAlpha);
    }

    private Map<Cage, Path> buildClipPaths() {
        // Without flag 128 there are no highlight effects, so region borders are drawn once
        // without any clipping.
        if (!view.hasFlag(128)) {
            return Collections.emptyMap();
        }

        final Map<Cage, Path> paths = new HashMap<>();
        for (Cage cage : puzzle.getCages()) {
            if (getScaledCount(cage) > 0) {
                // Only cages that cross box regions have region borders inside them, so only those
                // cages need a clip.
                if (spansMultipleRegions(cage)) {
                    final Path path = Move.of(cage.positions)
                            .toPath(0, 0, cellSize);
                    paths.put(cage, path);
                }
            }
        }

        return paths;
    }

    private boolean hasHorizontalEdge(BiFunction<Position, Position, Boolean> predicate, int column, int row) {
        // Column or row 0 counts as an edge, because it has no neighbour to compare against.
        if (column == 0) return true;
        return predicate.apply(Position.of(column, row), Position.of(column - 1, row));
    }

    private boolean hasVerticalEdge(BiFunction<Position, Position, Boolean> predicate, int column, int row) {
        if (row == 0) return true;
        return predicate.apply(Position.of(column, row), Position.of(column, row - 1));
    }

    private Boolean differsInRegion(Position p1, Position p2) {
        // Both differs* checks compare by reference, so two cells count as together only when they
        // share the same region or cage object.
        return puzzle.getCell(p1).getBoxRegion() != puzzle.getCell(p2).getBoxRegion();
    }

    private Boolean differsInOwner(Position p1, Position p2) {
        return puzzle.getCell(p1).getCage() != puzzle.getCell(p2).getCage();
    }

    private static boolean isSumOrUnrestricted(Cage cage) {
        return cage.unitType == Operator.SUM || cage.unitType == Operator.UNRESTRICTED;
    }

    protected void drawRegionBorders() {
        if (puzzle.getBoxRegions().isEmpty()) {
            return;
        }

        final Map<Cage, Path> clipPaths = buildClipPaths();
        // The first pass clips out every highlighted multi-region cage. Borders inside those cages
        // are then drawn separately with reduced alpha.
        if (!clipPaths.isEmpty()) {
            canvas.save();
            for (Path path : clipPaths.values()) {
                canvas.clipPath(path, Region.Op.DIFFERENCE);
            }
        }

        BiFunction<Position, Position, Boolean> predicate = this::differsInRegion;
        final Paint paint = obtainStrokePaint(style.outlineColor, inset);
        drawEdges(predicate, paint);

        if (!clipPaths.isEmpty()) {
            canvas.restore();

            for (Cage cage : clipPaths.keySet()) {
                canvas.save();
                canvas.clipPath(clipPaths.get(cage));

                final int count = getScaledCount(cage);

                final float factor = 0.85f;
                // A full count fades the border most strongly. For example, count 255 gives alpha
                // 255 - 217 = 38, and count 0 leaves it opaque.
                int alpha = 255 - Math.round(count * factor);

                paint.setColor(ArgbColor.withScaledAlpha(style.outlineColor, alpha));
                drawEdges(predicate, paint);

                canvas.restore();
            }
        }

        // Invalidating while the highlight animates requests the next frame, so the fade keeps
        // moving.
        if (animations.isAnimating()) {
            view.invalidate();
        }
    }

    @Override
    protected int computeCellColor(Position position) {
        // The alternate style ignores palette indices. An index of -1 marks a cell without a
        // palette colour.
        final int index = alternateStyle ? -1 : puzzle.getCell(position).getColorIndex();

        return index == -1
                ? style.gradientColors[0]
                : style.paletteColors[index];
    }

    protected void drawOwnerBorders() {
        if (!puzzle.getCages().isEmpty()) {
            BiFunction<Position, Position, Boolean> func = this::differsInOwner;

            final int color = style.shadowColor;
            final float width = style.shadowSize * scale;
            drawGridLines(func, color, width);
        }
    }

    protected void drawCages() {
        final int animProgress = previewAlpha;
        // A preview alpha of 0 would draw invisible outlines, so the loop is skipped.
        if (animProgress == 0)
            return;

        for (Cage cage : puzzle.getCages()) {
            drawCageOutline(cage, animProgress);
        }
    }

    protected void drawCageSums() {
        final int animProgress = previewAlpha;
        if (animProgress == 0)
            return;

        // Undoes the 10,000-times size left behind by buildTextBox.
        textPaint.setTextSize(style.labelTextSize * cellSize);

        for (Cage cage : puzzle.getCages()) {
            final String text = getCageLabel(cage);
            if (text.isEmpty()) {
                continue;
            }

            textPaint.setColor(ArgbColor.withScaledAlpha(style.borderColor, animProgress));

            final Position first = cage.first();
            // Labels use the same offset as buildTextBox, so text and clip box line up.
            final float x = (first.column + textOffset.x) * cellSize;
            final float y = (first.row + textOffset.y) * cellSize;

            canvas.drawText(text, x, y, textPaint);
        }
    }

    protected void drawConstraintShape() {
        if (crossPath == null) {
            return;
        }

        final int color = style.markerColor;
        // The filled shape is drawn under the cell contents; drawDiagonals later strokes its
        // outline.
        final Paint paint = obtainFillPaint(color);

        canvas.drawPath(crossPath, paint);
    }

    protected void drawDiagonals() {
        if (crossPath != null) {
            final int color = style.markerTextColor;
            final float width = style.markerSize * scale;

            Paint paint = obtainStrokePaint(color, width);
            canvas.drawPath(crossPath, paint);
        }

        // Each diagonal runs from a quarter cell inside one corner to a quarter cell inside the
        // opposite corner.
        if (puzzle.getRules().contains(Variant.X)) {
            final int n = columnCount;

            final float x1 = 0.25f * cellSize;
            final float x2 = (n - 0.25f) * cellSize;
            final float width = style.markerPadding;

            final float diagonalWidth = width * interpolate(scale, 0.5f, 1.5f, 1, 1);
            final Paint paint = obtainStrokePaint(style.gridColor, diagonalWidth);

            // With an odd size, each diagonal is split into two segments so it skips the centre
            // cell. For n = 9, dist is 4 cells, which leaves a gap from 4.25 to 4.75 cells.
            if (n % 2 == 0) {
                canvas.drawLine(x1, x1, x2, x2, paint);
                canvas.drawLine(x1, x2, x2, x1, paint);
            } else {
                final float dist = (n / 2) * cellSize;
                // \ diagonals
                canvas.drawLine(x1, x1, x1 + dist, x1 + dist, paint);
                canvas.drawLine(x2 - dist, x2 - dist, x2, x2, paint);

                // / diagonals
                canvas.drawLine(x1, x2, x1 + dist, x2 - dist, paint);
                canvas.drawLine(x2, x1, x2 - dist, x1 + dist, paint);
            }
        }
    }

    protected void drawCountMarks() {
        if (!view.hasFlag(128)) {
            return;
        }

        float lineWidth = style.fadedSize * scale;

        for (Cage cage : puzzle.getCages()) {
            final int count = getScaledCount(cage);
            if (count == 0) {
                continue;
            }

            // The offset, converted to cells, shifts the outline by half the difference between
            // this stroke and the region-border width.
            final float offset = 0.5f * (lineWidth - inset) / cellSize;
            final Path path = Move.of(cage.positions).toPath(
                    offset,
                    0,
                    cellSize
            );

            final int color = ArgbColor.withScaledAlpha(style.fadedColor, count);
            final Paint paint = obtainStrokePaint(color, lineWidth);
            canvas.drawPath(path, paint);
        }

        // Keeps frames coming while highlight counts change.
        if (animations.isAnimating()) {
            view.invalidate();
        }
    }

    protected String getCageLabel(Cage cage) {
        // A given single cell already shows its value, so it gets no label.
        if (cage.size() == 1 && puzzle.getCell(cage.first()).isGiven()) {
            return "";
        }

        final Operator operator = cage.unitType;
        if (operator == Operator.UNRESTRICTED) {
            return "";
        }

        final int value = cage.value;

        // A single-cell cage shows only its value, because an operator means nothing for one cell.
        return cage.size() == 1
                ? Integer.toString(value)
                : value + getOperatorSuffix(operator);
    }

    protected String getOperatorSuffix(Operator operator) {
        if (simpleSums && operator == Operator.SUM) {
            return "";
        }

        // A hair space (U+200A) separates the number from the operator symbol.
        return "\u200a" + operator.getSymbol();
    }

    @Override
    public void reset() {
        super.reset();
        // Highlights jump to their end state, so no animation continues after a reset.
        animations.finishAnimations();
    }

    @Override
    protected void updateScaledSizes() {
        super.updateScaledSizes();

        if (constraintShape != null) {
            // The shape outline is pulled inward by half the marker and grid widths, given in
            // cells.
            float w = -(style.markerSize + style.gridSize) / style.baseCellSize * 0.5f;
            crossPath = constraintShape.toPath(w, 0.05f, cellSize);
        }

        inset = style.outlineSize * scale;

        linePaint.setStrokeWidth(style.dimSize * scale);

        float width = DisplayUtils.dpToPx(view.getContext(), 6f) * scale;
        // Dash length follows 6dp times scale, with gaps half as long.
        linePaint.setPathEffect(new DashPathEffect(new float[]{width, 0.5f * width}, 0));

        if (pathCache != null) {
            // The cached cage paths were built at the old cellSize and must be rebuilt.
            pathCache.clear();
        }
    }

    @Override
    public void setSelectedCells(Set<Position> positions) {
        super.setSelectedCells(positions);

        final Cage cage = view.findSelectedUnit(puzzle.getCages());
        for (Cage c : puzzle.getCages()) {
            // Every cage gets a target, so the previously highlighted cage animates back out.
            animations.set(c, c == cage);
        }
    }

    @Override
    protected void drawContent() {
        // Order matters: fills and shapes come first, then diagonals, grid and borders, then
        // overlays and labels, so text ends up on top.
        paintCells();
        drawConstraintShape();
        updateAndPaintCells();
        drawDiagonals();
        drawGrid();
        drawOwnerBorders();
        if (alternateStyle) {
            if (puzzle.getVariant().getCages()) {
                drawCages();
            }
        }
        drawRegionBorders();
        drawOverlayBack();
        drawConstraints(0);
        drawCountMarks();
        drawCellFades();
        drawConstraints(1);
        drawCageSums();
        drawOverlayFront();
    }
}
