/*
 * Draws a board with marked cells just left of each row region and just above each column region.
 * Those cells are found once at construction, split by a diagonal and tinted per region with a
 * triangle. Each region's value is written as a label, then grid lines and the overlay layers go
 * on top. Label positions are worked out in cell units from measured text bounds.
 */
package calc.widget;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.puzzle.Board;

import com.mimevel.util.ArgbColor;
import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

public class HintOverlayView extends TextLabelLayer {

    /**
     * Reused for every triangle, so it is reset before each one.
     */
    private final Path path = new Path();
    /**
     * Filled once in the constructor and read by drawDiagonals.
     */
    private final Set<Position> markedCells = new HashSet<>();

    public HintOverlayView(BelraRaView puzzleView, Board puzzle, PuzzleStyle style) {
        super(puzzleView, puzzle, style, new RectF(1, 1, 0, 0));

        collectMarkedCells();
    }

    private void drawArrows() {
        var paint = obtainFillPaint(0);

        for (var r : puzzle.getRowRegions()) {
            var color = unitColor(r);
            color = ArgbColor.withScaledAlpha(color, previewAlpha);
            // A fully transparent result (0) leaves this region untinted.
            if (color == 0)
                continue;

            paint.setColor(color);

            var p = r.first();
            float x = p.column * cellSize;
            float y = p.row * cellSize;

            // Triangle over the upper-right half of the cell left of the region's first cell, on
            // the upper side of the diagonal that drawDiagonals draws.
            path.reset();
            path.moveTo(x, y);
            path.lineTo(x, y + cellSize);
            path.lineTo(x - cellSize, y);
            path.close();

            canvas.drawPath(path, paint);
        }

        for (var c : puzzle.getColumnRegions()) {
            var color = unitColor(c);
            color = ArgbColor.withScaledAlpha(color, previewAlpha);
            if (color == 0)
                continue;
            paint.setColor(color);

            var p = c.first();
            float x = p.column * cellSize;
            float y = p.row * cellSize;

            // Triangle over the lower-left half of the cell above the column region's first cell,
            // on the lower side of the same diagonal.
            path.reset();
            path.moveTo(x, y);
            path.lineTo(x, y - cellSize);
            path.lineTo(x + cellSize, y);
            path.close();

            canvas.drawPath(path, paint);
        }
    }

    private void collectMarkedCells() {
        for (var r : puzzle.getRowRegions()) {
            markedCells.add(r.first().left());
        }
        for (var c : puzzle.getColumnRegions()) {
            markedCells.add(c.first().up());
        }
    }

    private void drawDiagonals() {
        var paint = obtainStrokePaint(style.gridColor, thinLineWidth);
        for (var p : markedCells) {
            // Runs from the top-left to the bottom-right corner of each marked cell, dividing the
            // row triangle from the column triangle.
            canvas.drawLine(p.column * cellSize, p.row * cellSize, (p.column + 1) * cellSize, (p.row + 1) * cellSize, paint);
        }
    }

    @Override
    protected void drawContent() {
        paintCells();
        updateAndPaintCells();
        drawArrows();
        drawRegionLabels();
        drawDiagonals();
        drawGridLines(-1, rowCount, -1, columnCount);

        drawOverlayBack();
        drawCellFades();
        drawOverlayFront();
    }

    @Override
    protected void fillLabels(Set<Label> labels, Paint labelPaint) {
        var bounds = new Rect();

        // Bounds are measured at a large size and then scaled by labelTextSize/textSize into cell
        // units; e.g. a bounds.right of 5000 with labelTextSize 0.3 gives 0.15 cells.
        var textSize = 10000.0f;
        labelPaint.setTextSize(textSize);

        var scale = style.labelTextSize / textSize;

        for (var r : puzzle.getRowRegions()) {
            var p = r.first();
            var value = Integer.toString(r.value);
            labelPaint.getTextBounds(value, 0, value.length(), bounds);

            // Shifting by the scaled glyph bounds puts the text's right edge labelGap left of the
            // first column and its top 2×labelGap below the row's top, inside the upper-right
            // triangle.
            var textCenterX = p.column - style.labelGap - bounds.right * scale;
            var textCenterY = p.row + 2 * style.labelGap - bounds.top * scale;

            labels.add(new Label(value, textCenterX, textCenterY));
        }

        for (var c : puzzle.getColumnRegions()) {
            var p = c.first();
            var value = Integer.toString(c.value);
            labelPaint.getTextBounds(value, 0, value.length(), bounds);

            // Mirror of the row case: the left edge lands 2×labelGap right of the column start and
            // the bottom edge labelGap above the first row, inside the lower-left triangle.
            var textCenterX = p.column + 2 * style.labelGap - bounds.left * scale;
            var textCenterY = p.row - style.labelGap - bounds.bottom * scale;

            labels.add(new Label(value, textCenterX, textCenterY));
        }

    }

}
