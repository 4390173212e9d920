/*
 * Draws fixed text labels on the board. A subclass fills the label set once, through fillLabels
 * during construction, with coordinates in cell units. updateScaledSizes sizes the text to the
 * current cell size, and drawRegionLabels draws every label, faded by previewAlpha.
 */
package calc.widget;

import android.graphics.Paint;
import android.graphics.RectF;

import app.puzzle.Board;
import app.puzzle.Cage;

import com.mimevel.util.ArgbColor;
import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

abstract class TextLabelLayer extends PuzzleBoardView {
    /**
     * Label does not override equals, so the HashSet keeps each instance separately, even when
     * text and position repeat.
     */
    protected final static class Label {
        public final String text;
        public final float x, y;

        public Label(String text, float x, float y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    private final Paint textPaint;
    private final Set<Label> labels;

    protected TextLabelLayer(
            BelraRaView view,
            Board board,
            PuzzleStyle style,
            RectF bounds) {
        super(view, board, style, bounds);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        style.applyTypeface(textPaint, style.labelTypefaceFlags);

        labels = new HashSet<>();
        // Runs inside the superclass constructor, so a subclass's own fields still hold their
        // default values here.
        fillLabels(labels, textPaint);
    }

    protected abstract void fillLabels(Set<Label> labels, Paint textPaint);

    /**
     * The palette colour of a row or column unit, by its index on the board.
     */
    protected int unitColor(Cage unit) {
        // The modulo wraps large indices. For example, index 9 with 7 palette colours uses colour
        // 2.
        return style.paletteColors[puzzle.getRegionIndex(unit) % style.paletteColors.length];
    }

    @Override
    protected int computeCellColor(Position position) {
        // Editable cells use the first gradient colour and all other cells the second.
        if (puzzle.getCell(position).isEditable()) {
            return style.gradientColors[0];
        }

        return style.gradientColors[1];
    }

    @Override
    protected void updateScaledSizes() {
        super.updateScaledSizes();

        textPaint.setTextSize(style.labelTextSize * cellSize);
    }

    protected void drawRegionLabels() {
        final int animProgress = previewAlpha;
        if (animProgress == 0)
            return;

        final int color = ArgbColor.withScaledAlpha(style.borderColor, animProgress);
        textPaint.setColor(color);

        for (Label label : labels) {
            // Label coordinates are in cells, so they are multiplied by cellSize to get pixels.
            canvas.drawText(label.text, label.x * cellSize, label.y * cellSize, textPaint);
        }
    }
}
