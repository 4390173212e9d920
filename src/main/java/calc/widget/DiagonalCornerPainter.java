/*
 * Draws triangular markers outside the end cells of every row and column region, outlines them
 * with diagonal strokes, and places each region's value as a label beside both ends. The
 * constructor turns each region's end cells into unit diagonal segments in half-cell units. It
 * sorts them so that pieces on one diagonal sit next to each other, then joins those pieces into
 * longer strokes once. Each draw tints four cached triangle bitmaps to the region's colour and
 * then strokes the joined diagonals over them in the grid colour. updateScaledSizes recomputes the
 * half-cell unit and drops the bitmaps, so the next draw rebuilds them at the new cell size.
 */
package calc.widget;

import app.puzzle.Board;
import app.puzzle.Cage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.mimevel.util.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DiagonalCornerPainter extends TextLabelLayer {

    /**
     * Shared by all four bitmap builders, each of which resets it before tracing its triangle.
     */
    private final Path linePath;
    /**
     * Half of cellSize, set in updateScaledSizes; it is both the triangle height and the pixel
     * length of one Line unit, so it must be set before any drawing.
     */
    private float cornerSize;

    /**
     * Built once in the constructor; nothing here rebuilds it.
     */
    private final List<Line> lines;
    private final Paint edgePaint;
    private final Paint bitmapPaint;
    /**
     * Triangle masks, one per side, created on first use at the current cell size and recycled in
     * updateScaledSizes.
     */
    private Bitmap topEdgeBitmap;
    private Bitmap bottomEdgeBitmap;
    private Bitmap leftEdgeBitmap;
    private Bitmap rightEdgeBitmap;

    /**
     * The colour whose filter is installed on bitmapPaint, so applyColor rebuilds the filter only
     * when consecutive regions differ in colour.
     */
    private int currentColor = Color.TRANSPARENT;

    public DiagonalCornerPainter(BelraRaView view, Board board, PuzzleStyle textStyle) {
        super(view, board, textStyle, new RectF(0.5f, 0.5f, 0.5f, 0.5f));
        linePath = new Path();
        // Copies are taken so that setting a colour filter on bitmapPaint affects only this
        // painter's paint.
        edgePaint = new Paint(obtainFillPaint(Color.BLACK));
        bitmapPaint = new Paint(obtainFillPaint(Color.WHITE));
        // Lines depend only on cell positions, not on pixel sizes, so they are computed here
        // rather than per draw.
        lines = buildLines();
    }

    // Diagonal segments in half-cell units, one per corner of each region's end cells
    private Set<Line> collectLines() {
        // The TreeSet orders segments by Line.compareTo and drops any segment added twice before
        // merging.
        final Set<Line> result = new TreeSet<>();

        for (Cage colRegion : puzzle.getColumnRegions()) {
            Position firstCell = colRegion.first();
            // Units are half a cell, so a cell's top-left corner is (2*column, 2*row), with column
            // on the horizontal axis. These two segments frame the triangle above the first cell:
            // from (2c,2r) up to (2c+1,2r-1), then down to (2c+2,2r).
            addLine(result, firstCell, 0, 0, false);
            addLine(result, firstCell, 1, -1, true);

            // Below the last cell the segments run from (2c, 2r+2) down to (2c+1, 2r+3), then up
            // to (2c+2, 2r+2).
            final var lastCell = colRegion.last();
            addLine(result, lastCell, 0, 2, true);
            addLine(result, lastCell, 1, 3, false);
        }

        for (Cage rowRegion : puzzle.getRowRegions()) {
            Position firstCell = rowRegion.first();
            // Both segments of the triangle left of the first cell start at its tip, (2c-1, 2r+1).
            addLine(result, firstCell, -1, 1, false);
            addLine(result, firstCell, -1, 1, true);

            // Right of the last cell both segments end at the tip (2c+3, 2r+1): one runs down from
            // the top-right corner (2c+2, 2r), the other up from the bottom-right corner (2c+2,
            // 2r+2).
            final var lastCell = rowRegion.last();
            addLine(result, lastCell, 2, 0, true);
            addLine(result, lastCell, 2, 2, false);
        }

        return result;
    }

    /**
     * The base spans the full cell width along the bitmap's top edge, with the apex cornerSize
     * below its middle; the bitmap is placed with its top on the cell's bottom edge.
     */
    private void drawBottomEdge(Position cell) {
        if (bottomEdgeBitmap == null) {
            bottomEdgeBitmap = Bitmap.createBitmap(Math.round(cellSize), Math.round(cellSize / 2), Bitmap.Config.ARGB_8888);

            linePath.reset();
            linePath.moveTo(0, 0);
            linePath.lineTo(cellSize, 0);
            linePath.lineTo(cornerSize, cornerSize);
            linePath.close();

            new Canvas(bottomEdgeBitmap).drawPath(linePath, edgePaint);
        }

        canvas.drawBitmap(bottomEdgeBitmap, cell.column * cellSize, (cell.row + 1) * cellSize, bitmapPaint);
    }

    /**
     * Mirror of drawRightEdge: the base lies along the bitmap's right edge, and subtracting the
     * bitmap width puts that edge flush against the cell's left side.
     */
    private void drawLeftEdge(Position cell) {
        if (leftEdgeBitmap == null) {
            int bitmapWidth = Math.round(cellSize / 2);
            int bitmapHeight = Math.round(cellSize);
            leftEdgeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            linePath.reset();
            linePath.moveTo(bitmapWidth, 0);
            linePath.lineTo(bitmapWidth, cellSize);
            linePath.lineTo(bitmapWidth - cornerSize, cornerSize);
            linePath.close();

            new Canvas(leftEdgeBitmap).drawPath(linePath, edgePaint);
        }

        canvas.drawBitmap(leftEdgeBitmap, cell.column * cellSize - leftEdgeBitmap.getWidth(), cell.row * cellSize, bitmapPaint);
    }

    /**
     * The base runs down the bitmap's left edge, with the apex cornerSize outward at mid-height;
     * the bitmap starts at the cell's right edge.
     */
    private void drawRightEdge(Position cell) {
        if (rightEdgeBitmap == null) {
            rightEdgeBitmap = Bitmap.createBitmap(Math.round(cellSize / 2), Math.round(cellSize), Bitmap.Config.ARGB_8888);

            linePath.reset();
            linePath.moveTo(0, 0);
            linePath.lineTo(cornerSize, cornerSize);
            linePath.lineTo(0, cellSize);
            linePath.close();

            new Canvas(rightEdgeBitmap).drawPath(linePath, edgePaint);
        }

        canvas.drawBitmap(rightEdgeBitmap, (cell.column + 1) * cellSize, cell.row * cellSize, bitmapPaint);
    }

    /**
     * The base lies along the bitmap's bottom edge with the apex pointing up, and subtracting the
     * height puts that bottom on the cell's top edge; with cellSize 60 the bitmap is 60 by 30 and
     * the apex is at (30, 0).
     */
    private void drawTopEdge(Position cell) {
        if (topEdgeBitmap == null) {
            int bitmapWidth = Math.round(cellSize);
            int bitmapHeight = Math.round(cellSize / 2);
            topEdgeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            linePath.reset();
            linePath.moveTo(0, bitmapHeight);
            linePath.lineTo(cornerSize, bitmapHeight - cornerSize);
            linePath.lineTo(cellSize, bitmapHeight);
            linePath.close();

            new Canvas(topEdgeBitmap).drawPath(linePath, edgePaint);
        }

        canvas.drawBitmap(topEdgeBitmap, cell.column * cellSize, cell.row * cellSize - topEdgeBitmap.getHeight(), bitmapPaint);
    }

    /**
     * Multiplies half-cell units by cornerSize; since y grows downward, a down line ends at y0
     * plus its length and an up line at y0 minus it, so an up Line(2, 4, 2) at cornerSize 30 runs
     * from (60, 120) to (120, 60).
     */
    private void drawLines() {
        final Paint linePaint = obtainStrokePaint(style.gridColor, thinLineWidth);
        for (Line line : lines) {
            float x0 = line.x0 * cornerSize;
            float y0 = line.y0 * cornerSize;
            float dx = line.length * cornerSize;
            float x1 = x0 + dx;
            if (!line.down) {
                dx = -dx;
            }

            canvas.drawLine(x0, y0, x1, y0 + dx, linePaint);
        }
    }

    /**
     * Column regions get top and bottom triangles and row regions left and right ones; the tint is
     * set per region first because all four bitmaps draw through the one bitmapPaint.
     */
    private void drawEdges() {
        for (Cage colRegion : puzzle.getColumnRegions()) {
            applyColor(colRegion);

            drawTopEdge(colRegion.first());
            drawBottomEdge(colRegion.last());
        }

        for (Cage rowRegion : puzzle.getRowRegions()) {
            applyColor(rowRegion);

            drawLeftEdge(rowRegion.first());
            drawRightEdge(rowRegion.last());
        }
    }

    private List<Line> buildLines() {
        final var allLines = collectLines();
        return mergeLines(allLines);
    }

    // Joins consecutive segments of the sorted set that continue each other
    private List<Line> mergeLines(Set<Line> allLines) {
        final List<Line> result = new ArrayList<>();

        // line holds the run being extended, and a segment that doesn't continue it flushes the
        // run and starts a new one; this works because the set order puts segments of one diagonal
        // together, left to right.
        Line line = null;
        for (Line x : allLines) {
            if (line != null) {
                final var mergedLine = line.merge(x);
                if (mergedLine != null) {
                    line = mergedLine;
                    continue;
                } else {
                    result.add(line);
                }
            }
            line = x;
        }

        // Flushes the final run; an empty set gives an empty list.
        if (line != null) {
            result.add(line);
        }

        return result;
    }

    private void applyColor(Cage cage) {
        int color = unitColor(cage);

        if (currentColor != color) {
            currentColor = color;
            // SRC_IN keeps each bitmap pixel's alpha and replaces its colour, so the black
            // triangles come out in the region colour.
            bitmapPaint.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN));
        }
    }

    /**
     * rev true makes the segment run down-right from its start, false up-right; the length is
     * always one unit here.
     */
    private void addLine(Set<Line> result, Position cell, int offsetX, int offsetY, boolean rev) {
        Line line = new Line(cell.column * 2 + offsetX, cell.row * 2 + offsetY, 1, rev);
        result.add(line);
    }

    @Override
    protected void updateScaledSizes() {
        // The cached bitmaps were drawn at the old cell size, so they are recycled and nulled;
        // each draw method recreates its own on next use.
        super.updateScaledSizes();

        cornerSize = cellSize * 0.5f;

        if (topEdgeBitmap != null) {
            topEdgeBitmap.recycle();
            topEdgeBitmap = null;
        }

        if (bottomEdgeBitmap != null) {
            bottomEdgeBitmap.recycle();
            bottomEdgeBitmap = null;
        }

        if (leftEdgeBitmap != null) {
            leftEdgeBitmap.recycle();
            leftEdgeBitmap = null;
        }

        if (rightEdgeBitmap != null) {
            rightEdgeBitmap.recycle();
            rightEdgeBitmap = null;
        }
    }

    @Override
    protected void drawContent() {
        // Edges come before lines so that the diagonal strokes lie on top of the tinted triangles.
        paintCells();
        updateAndPaintCells();
        drawEdges();
        drawLines();
        drawRegionLabels();
        drawGrid();
        drawOverlayBack();
        drawOverlayFront();
        drawCellFades();
    }

    @Override
    protected void fillLabels(Set<Label> result, Paint paint) {
        // Measures at text size 10000 and scales by q down to labelTextSize in cell units, which
        // limits the rounding in the integer text bounds. The paint is left at size 10000.
        final var bounds = new Rect();

        paint.setTextSize(10000);
        final float q = style.labelTextSize / 10000f;

        for (Cage rowRegion : puzzle.getRowRegions()) {
            String s = Integer.toString(rowRegion.value);
            paint.getTextBounds(s, 0, s.length(), bounds);

            Position first = rowRegion.first();
            Position last = rowRegion.last();

            // Centres the text vertically in the row. For example, a scaled height of 0.4 and a
            // scaled top of -0.4 put the baseline at row + 0.7.
            float y = first.row + (1f - bounds.height() * q) * 0.5f - bounds.top * q;
            // x1 puts the text's right edge labelGap left of the first cell, and x2 puts its left
            // edge labelGap right of the last cell; for example, with labelGap 0.25, a scaled
            // right of 0.5 and first column 3, x1 is 2.25 and the text ends at 2.75.
            float x1 = first.column - style.labelGap - bounds.right * q;
            float x2 = last.column + 1 + style.labelGap - bounds.left * q;

            result.add(new Label(s, x1, y));
            result.add(new Label(s, x2, y));
        }

        for (Cage colRegion : puzzle.getColumnRegions()) {
            String s = Integer.toString(colRegion.value);
            paint.getTextBounds(s, 0, s.length(), bounds);

            Position first = colRegion.first();
            Position last = colRegion.last();

            // Centres the text horizontally in the column; y1 puts its bottom labelGap above the
            // first cell and y2 its top labelGap below the last cell.
            float x = first.column + (1f - bounds.width() * q) * 0.5f - bounds.left * q;
            float y1 = first.row - style.labelGap - bounds.bottom * q;
            float y2 = last.row + 1 + style.labelGap - bounds.top * q;

            result.add(new Label(s, x, y1));
            result.add(new Label(s, x, y2));
        }
    }

    @Override
    protected boolean hasCustomBackground() {
        return true;
    }

    /**
     * A diagonal in half-cell units that starts at its left end (x0, y0) and runs length units to
     * the right, going down if down is set and up otherwise.
     */
    private static final class Line implements Comparable<Line> {

        final int x0;
        final int y0;
        final int length;

        final boolean down;

        Line(int x0, int y0, int length, boolean down) {
            this.x0 = x0;
            this.y0 = y0;
            this.length = length;
            this.down = down;
        }

        /**
         * Orders up segments before down ones, then by diagonal (y0 - x0 is constant along a down
         * diagonal, x0 + y0 along an up one), then by x0. The key and x0 together fix y0, so this
         * returns zero only when equals holds; for example, up (2, 4) and (3, 3) share key 6 and
         * sort by x0.
         */
        @Override
        public int compareTo(Line line) {
            if (down != line.down) {
                return down ? 1 : -1;
            }

            int t1 = down ? (y0 - x0) : x0 + y0;
            int t2 = down ? (line.y0 - line.x0) : line.x0 + line.y0;

            int diff = t1 - t2;
            if (diff != 0) {
                return diff;
            }

            diff = x0 - line.x0;
            if (diff != 0) {
                return diff;
            }

            return length - line.length;
        }

        /**
         * Only checks whether line starts where this one ends, in the same direction, not the
         * reverse; for example, down (0, 0, 1) and (1, 1, 1) give (0, 0, 2).
         */
        Line merge(Line line) {
            if (down != line.down) {
                return null;
            }

            if (x0 + length != line.x0) {
                return null;
            }

            if (down && ((y0 + length != line.y0))) {
                return null;
            }

            if (!down && (y0 - length != line.y0)) {
                return null;
            }

            return new Line(x0, y0, length + line.length, down);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Line line = (Line) o;
            return x0 == line.x0 && y0 == line.y0 && length == line.length && down == line.down;
        }

        @Override
        public int hashCode() {
            int result = x0;
            result = 31 * result + y0;
            result = 31 * result + length;
            result = 31 * result + (down ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Line{" +
                    "x0=" + x0 +
                    ", y0=" + y0 +
                    ", length=" + length +
                    ", down=" + down +
                    '}';
        }
    }
}
