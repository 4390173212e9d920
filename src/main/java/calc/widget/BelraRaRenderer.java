/*
 * Draws the values and candidate marks of a board's editable cells onto a canvas, animating each
 * cell from its previous state to its current one, and adds diagonal crosses and hint circles.
 * Positions are kept in cell units and are multiplied by scale, which is the size of one cell in
 * pixels. Each frame the view calls drawCellLayer or drawHintLayer. Each of these stores the
 * canvas and layer alpha in fields, picks a glyph drawer, and lets cellAnimations call animateCell
 * for each visited cell; animateCell sets selectedCell before any glyph is drawn. scratchPaint and
 * tempLocation are shared scratch objects, so a paint or location that a helper returns is valid
 * only until the next helper call.
 */
package calc.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import anim.AnimatedSet;

import animation.AnimationMap;

import com.mimevel.util.ArgbColor;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

import app.puzzle.Board;

import java.util.Set;

class BelraRaRenderer {

    private final BelraRaView view;
    private final Board puzzle;
    private final PuzzleStyle theme;
    private final int minValue;
    private final int maxValue;
    private final float centerOffset;

    /**
     * Target of the current layer, set by drawHintLayer or drawCellLayer before any drawing helper
     * reads it.
     */
    private Canvas canvas;
    /**
     * Layer alpha, 0 to 255; applyAlpha skips work when it is 255.
     */
    private int alpha;

    private final Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint candidatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared scratch paint that blendPaint, copyPaint, applyAlpha, drawFading, drawCrossfade and
     * drawHintCircle overwrite in turn.
     */
    private final Paint scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Location digitLocation;
    private final Location markLocation;
    private final CellLayout layout;
    /**
     * Shared result of blendLocation and drawFading; it is overwritten on each call.
     */
    private final Location tempLocation = new Location();
    /**
     * Pixel size of one cell; Location coordinates run 0..1 inside a cell and are multiplied by
     * this.
     */
    private float scale;

    /**
     * Per-cell animation from the last drawn CellState to the target set by refreshCells.
     */
    private final AnimationMap<Position, CellState> cellAnimations = new AnimationMap<>();
    /**
     * Per-value highlight strength; selectValue turns one value on and the rest off, and drawDigit
     * overlays a bold copy in proportion.
     */
    private final AnimatedSet<Integer> digitFades = new AnimatedSet<>();
    /**
     * Per-cell strength used to blend note colours toward their highlight colours, set from the
     * board's conflicts.
     */
    private final AnimatedSet<Position> markFades = new AnimatedSet<>();
    /**
     * Per-cell opacity of the diagonal cross, set from the board's differing cells.
     */
    private final AnimatedSet<Position> crossFades = new AnimatedSet<>();
    private final ArgbColor colorUtils = new ArgbColor();
    private PuzzleDecorations hints;
    /**
     * Cell that animateCell is currently drawing; drawDigit and drawHintCircle add its row and
     * column to a glyph's cell-unit position.
     */
    private Position selectedCell;
    /**
     * Glyph callback chosen per layer: drawDigit for the cell layer, drawHintCircle for the hint
     * layer.
     */
    private TextDrawer glyphDrawer;

    BelraRaRenderer(BelraRaView view, Board puzzle, PuzzleStyle theme) {
        this.view = view;
        this.puzzle = puzzle;
        this.theme = theme;
        this.minValue = puzzle.getMinValue();
        this.maxValue = puzzle.getMaxValue();
        // Moves all glyph centres down by glyphOffsetY, but only for boards with cages.
        this.centerOffset = puzzle.getCages().isEmpty() ? 0f : theme.glyphOffsetY;

        digitPaint.setTextAlign(Paint.Align.CENTER);
        theme.applyTypeface(digitPaint, theme.digitTypefaceFlags);
        candidatePaint.setTextAlign(Paint.Align.CENTER);
        theme.applyTypeface(candidatePaint, theme.candidateTypefaceFlags);
        markPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setColor(theme.hintTextColor);
        theme.applyTypeface(markPaint, theme.markTypefaceFlags);
        scratchPaint.setTextAlign(Paint.Align.CENTER);
        // Measuring sets digitPaint and candidatePaint to text size 10000, so setScale must run
        // before the first draw to restore real sizes.
        digitLocation = createLocation(digitPaint, theme.digitTextSize);
        markLocation = createLocation(candidatePaint, theme.candidateTextSize);
        // RowLayout reflows marks by how many there are; GridLayout gives each value a fixed slot.
        layout = theme.marksInRow ? new RowLayout() : new GridLayout();

        // Seed each editable cell's animation target with its current state.
        for (Board.Cell cell : puzzle.getEditableCells()) {
            cellAnimations.setTarget(cell.getPosition(), CellState.from(cell));
        }
        refreshFades();
    }

    private abstract class CellLayout {
        /**
         * Number of distinct values, e.g. 9 for values 1..9.
         */
        final int count = maxValue - minValue + 1;

        /**
         * Returns the cell-unit location of a mark, given its value, its index among the cell's
         * marks, and the number of marks.
         */
        abstract Location locationAt(int value, int index, int total);
    }

    // Places the candidates of a cell in centred rows, depending on how many there are.
    private class RowLayout extends CellLayout {
        /**
         * Indexed by mark count minus one, then by the mark's index within the cell; e.g.
         * locationCache[2][1] is the middle of three marks.
         */
        private final Location[][] locationCache;

        RowLayout() {
            Rect rr = new Rect();
            // Measure at a large size for precision, then scale down.
            markPaint.setTextSize(10000);
            markPaint.getTextBounds("8", 0, 1, rr);
            // Converts the bounds of "8" measured at size 10000 to cell units at markTextSize.
            float denominator = theme.markTextSize / 10000f;
            float w = rr.width() * denominator;
            float h = rr.height() * denominator;
            float b = rr.bottom * denominator;
            locationCache = new Location[count][];

            for (int number = 1; number <= count; number++) {
                // 1 to 4 marks use one row, 5 to 8 use two, and 9 or more use rows of five; e.g. 7
                // marks give 4 columns and 2 rows.
                int columns = columnsFor(number);
                int rows = (number + columns - 1) / columns;

                // Centres a block of rows, each h tall with h/2 between rows, in the part of the
                // cell below centerOffset, then adds h/2 to reach the first row's centre.
                float cy0 = centerOffset + (1f - centerOffset - rows * h - (rows - 1) * (h / 2f)) * 0.5f + h / 2f;
                // Offset from a glyph's visual centre to its baseline, so the digit's bounds sit
                // centred on cy.
                float dy = h / 2f - b;
                float ry = (h + h / 2f);
                // Column pitch is 1.5 glyph widths, narrowed to 1.25 widths when five columns are
                // used so they still fit.
                float rx = (w + (columns == 5 ? (w / 2) / 2f : w / 2f));

                Location[] rowArray = new Location[number];
                locationCache[number - 1] = rowArray;
                for (int i = 0; i < number; i++) {
                    int column = i % columns;
                    int row = i / columns;
                    // The last row may be short, e.g. 7 marks in 4 columns leave 3 there, and it
                    // is centred on its own count.
                    int per = (row == rows - 1) ? (number - row * columns) : columns;
                    // Horizontal offset from the cell centre; with per = 3 the columns sit at -rx,
                    // 0 and +rx.
                    float cx = 0.5f + rx * (column - (per - 1) * 0.5f);
                    float cy = cy0 + (ry * row);
                    rowArray[i] = new Location(cx, cy, cy + dy);
                }
            }
        }

        private int columnsFor(int count) {
            if (count >= 9) return 5;
            if (count <= 4) return count;

            return (count + 1) / 2;
        }

        @Override
        Location locationAt(int value, int index, int total) {
            // total must be 1..count and index below total.
            return locationCache[total - 1][index];
        }
    }

    // Places every value at a fixed position of a square-ish grid.
    private class GridLayout extends CellLayout {
        /**
         * Indexed directly by value, so slots below minValue stay null.
         */
        private final Location[] cache;

        GridLayout() {
            this.cache = new Location[maxValue + 1];
            computeGrid();
        }

        private void computeGrid() {
            // gridWidth is used as the number of rows and gridHeight as the number per row; e.g.
            // count 6 gives gridWidth 3 and gridHeight 2, so three rows of two.
            int gridWidth = (int) Math.ceil(Math.sqrt(count));
            int gridHeight = (count + gridWidth - 1) / gridWidth;
            Rect rr = new Rect();
            // Measure at a large size for precision, then scale down.
            markPaint.setTextSize(10000);
            markPaint.getTextBounds("8", 0, 1, rr);
            float denominator = theme.markTextSize / 10000f;
            float pw = rr.width() * denominator;
            float ph = rr.height() * denominator;
            float pb = rr.bottom * denominator;

            float ry = verticalGap(gridWidth, ph, centerOffset);
            // Centres gridWidth rows, each ph tall with ry between them, below centerOffset, then
            // adds ph/2 to reach the first row's centre.
            float cy0 = centerOffset + (1f - centerOffset - gridWidth * ph - (gridWidth - 1) * ry) * 0.5f + ph / 2f;
            float dy = ph / 2f - pb;
            for (int i = 0; i < count; i++) {
                int column = i % gridHeight;
                int row = i / gridHeight;
                int value = minValue + i;
                // Columns are centred on 0.5 with a pitch of glyph width plus horizontalGap.
                float cx = 0.5f + (column - (gridHeight - 1) * 0.5f) * (pw + horizontalGap(gridHeight, pw));
                float cy = cy0 + (ph + ry) * row;
                cache[value] = new Location(cx, cy, cy + dy);
            }
        }

        @Override
        Location locationAt(int value, int index, int total) {
            return cache[value];
        }

        /**
         * Zero for a single column; otherwise the free width divided by the column count plus 1
         * (up to 3 columns), plus 3 (4 columns) or plus 4 (5 or more); e.g. 3 columns give (1 -
         * 3pw) / 4.
         */
        private float horizontalGap(int gridHeight, float pw) {
            if (gridHeight < 2) return 0f;

            int divisor = gridHeight + (gridHeight < 5 ? (gridHeight < 4) ? 1 : 3 : 4);
            return (1f - gridHeight * pw) / divisor;
        }

        /**
         * Zero for a single row; otherwise the free height below offset divided by 4 for two rows,
         * or by the row count plus 1 for three or more.
         */
        private float verticalGap(int gridWidth, float h, float offset) {
            if (gridWidth < 2) return 0f;

            int divisor = gridWidth + (gridWidth < 3 ? 2 : 1);
            return (1f - offset - gridWidth * h) / divisor;
        }
    }

    /**
     * Snapshot of what a cell shows: value -1 means no value, in which case marks holds the
     * candidates.
     */
    private static final class CellState {

        public static final CellState EMPTY = new CellState(-1, CandidateSet.EMPTY, false);

        private final int value;
        private final CandidateSet marks;
        private final boolean flagged;

        private CellState(int value, CandidateSet marks, boolean flagged) {
            this.value = value;
            this.marks = marks;
            this.flagged = flagged;
        }

        public static CellState from(Board.Cell cell) {
            // Cells that report empty map to the shared EMPTY state, so equal states compare equal
            // without a copy.
            if (cell.isEmpty()) return EMPTY;

            int value = cell.getValue();
            // Candidates are copied only when the cell has no value, so later edits to the cell do
            // not change this snapshot.
            CandidateSet marks = value == -1 ? cell.copyCandidates() : CandidateSet.EMPTY;
            return new CellState(value, marks, cell.isGiven());
        }

        public CandidateSet getMarks() {
            return marks;
        }

        public int getValue() {
            return value;
        }

        public boolean hasValue() {
            return value != -1;
        }

        public boolean isBlank() {
            return value == -1 && marks.isEmpty();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CellState that = (CellState) o;

            if (value != that.value) return false;
            if (flagged != that.flagged) return false;
            return marks.equals(that.marks);
        }

        public boolean isFlagged() {
            return flagged;
        }

        /**
         * Unlike equals, this ignores flagged and compares marks only when there is no value, so a
         * flag change alone draws directly with no transition.
         */
        public boolean matches(CellState newState) {
            return value == newState.value && (value != -1 || marks.equals(newState.marks));
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares.
            int result = value;
            result = 31 * result + marks.hashCode();
            result = 31 * result + (flagged ? 1 : 0);
            return result;
        }
    }

    public boolean hasAnimations() {
        return cellAnimations.isAnimating() || digitFades.isAnimating() || markFades.isAnimating() || crossFades.isAnimating();
    }

    public void clearAnimations() {
        cellAnimations.finishAnimations();
        digitFades.finishAnimations();
        markFades.finishAnimations();
        crossFades.finishAnimations();
    }

    private int fadeColor(int color, float opacity) {
        // Scales only the alpha channel and truncates; e.g. alpha 200 at opacity 0.5 gives 100.
        return Color.argb((int) (Color.alpha(color) * opacity), Color.red(color), Color.green(color), Color.blue(color));
    }

    private int blendColor(int from, int to, float opacity) {
        return androidx.core.graphics.ColorUtils.blendARGB(from, to, opacity);
    }

    private Location blendLocation(Location from, Location to, float opacity) {
        // Equal locations return the original object, so tempLocation is left untouched.
        if (from.equals(to)) return from;

        tempLocation.cx = lerp(from.cx, to.cx, opacity);
        tempLocation.cy = lerp(from.cy, to.cy, opacity);
        tempLocation.baseline = lerp(from.baseline, to.baseline, opacity);
        return tempLocation;
    }

    private Paint blendPaint(Paint from, Paint to, float opacity) {
        if (from == to) return from;

        Paint tmp = scratchPaint;
        // Typeface and fake bold cannot be interpolated, so they switch from the source to the
        // target paint at the halfway point.
        tmp.setTypeface(opacity < 0.5f ? from.getTypeface() : to.getTypeface());
        tmp.setFakeBoldText(opacity < 0.5f ? from.isFakeBoldText() : to.isFakeBoldText());
        tmp.setTextSize(lerp(from.getTextSize(), to.getTextSize(), opacity));
        tmp.setColor(blendColor(from.getColor(), to.getColor(), opacity));
        return tmp;
    }

    /**
     * Copies into scratchPaint unless the paint already is scratchPaint, then applies the bold
     * typeface to the copy.
     */
    private Paint copyPaint(Paint paint) {
        Paint temp = scratchPaint;
        if (paint != temp) {
            temp.set(paint);
            paint = temp;
        }
        theme.applyBoldTypeface(paint);
        return paint;
    }

    private void refreshCells() {
        for (Board.Cell cell : puzzle.getEditableCells()) {
            cellAnimations.setTarget(cell.getPosition(), CellState.from(cell));
        }
    }

    private void refreshFades() {
        // Flag 16 enables conflict highlighting for marks; when it is off, every strength is
        // dropped.
        if (view.hasFlag(16)) {
            Set<Position> cells = puzzle.getConflicts();
            for (Board.Cell cell : puzzle.getEditableCells()) {
                Position position = cell.getPosition();
                markFades.set(position, cells.contains(position));
            }
        } else {
            markFades.clear();
        }
        // Flag 32 enables crosses on differing cells.
        if (view.hasFlag(32)) {
            Set<Position> cells = puzzle.getDifferingCells();
            for (Board.Cell cell : puzzle.getEditableCells()) {
                Position position = cell.getPosition();
                crossFades.set(position, cells.contains(position));
            }
        } else {
            crossFades.clear();
        }
    }

    public void setScale(float value) {
        scale = value;
        // Restores real text sizes after measurement left the paints at size 10000.
        digitPaint.setTextSize(theme.digitTextSize * value);
        candidatePaint.setTextSize(theme.candidateTextSize * value);
        markPaint.setTextSize(theme.markTextSize * value);
        // Cross stroke is 8% of the digit size.
        strokePaint.setStrokeWidth(theme.digitTextSize * 0.08f * value);
    }

    public void setHintState(PuzzleDecorations value) {
        hints = value;
    }

    private void setupAnimations() {
        glyphDrawer = this::drawDigit;
        for (Board.Cell cell : puzzle.getEditableCells()) {
            cellAnimations.visit(cell.getPosition(), this::animateCell);
        }
    }

    /**
     * hints must have been set with setHintState; only cells with a decoration are visited.
     */
    private void setupHints() {
        glyphDrawer = this::drawHintCircle;
        for (Board.Cell cell : puzzle.getEditableCells()) {
            if (hints.containsCell(cell.getPosition())) {
                cellAnimations.visit(cell.getPosition(), this::animateCell);
            }
        }
    }

    private void animateCell(Position position, CellState initialState, CellState finalState, float opacity) {
        // Nothing is drawn when the cell ends blank and either the animation has finished or it
        // started blank too.
        if (finalState.isBlank() && (opacity == 1 || initialState.isBlank())) {
            return;
        }

        selectedCell = position;
        // The conflict strength tints both note paints before any glyph of this cell is drawn.
        float strength = markFades.get(position);
        digitPaint.setColor(blendColor(theme.noteColor, theme.noteHighlightColor, strength));
        candidatePaint.setColor(blendColor(theme.noteTextColor, theme.noteHighlightTextColor, strength));

        // A finished or visually unchanged cell is drawn directly; value to value crossfades in
        // place; any other change, e.g. marks to value, animates each value separately.
        if (opacity == 1 || initialState.matches(finalState)) {
            drawCell(finalState);
        } else if (initialState.hasValue() && finalState.hasValue()) {
            drawCrossfade(initialState.getValue(), finalState.getValue(), opacity);
        } else {
            drawTransition(initialState, finalState, opacity);
        }
    }

    private void drawTransition(CellState from, CellState to, float opacity) {
        // E.g. marks {1,2,5} becoming value 5: 5 is in both states and moves from its mark slot to
        // the digit slot while its paint blends, while 1 and 2 only fade out.
        for (int number = minValue; number <= maxValue; number++) {
            Location locationA = locationFor(from, number);
            Paint paintA = paintFor(from, number);
            Location locationB = locationFor(to, number);
            Paint paintB = paintFor(to, number);

            if (locationA != null && locationB != null) {
                drawBlended(number, paintA, locationA, paintB, locationB, opacity);
            } else if (locationA != null) {
                drawFading(number, paintA, locationA, 1f - opacity);
            } else if (locationB != null) {
                drawFading(number, paintB, locationB, opacity);
            }
        }
    }

    private void drawBlended(int value, Paint paintA, Location locationA, Paint paintB, Location locationB, float opacity) {
        Paint paint = blendPaint(paintA, paintB, opacity);
        Location location = blendLocation(locationA, locationB, opacity);
        glyphDrawer.draw(value, location, paint);
    }

    private void drawCrossfade(int valueA, int valueB, float opacity) {
        // The first draw may change scratchPaint's alpha and typeface, so scratchPaint is copied
        // from digitPaint again before the next draw.
        scratchPaint.set(digitPaint);
        scratchPaint.setColor(fadeColor(digitPaint.getColor(), 1f - opacity));
        glyphDrawer.draw(valueA, digitLocation, scratchPaint);
        scratchPaint.set(digitPaint);
        scratchPaint.setColor(fadeColor(digitPaint.getColor(), opacity));
        glyphDrawer.draw(valueB, digitLocation, scratchPaint);
    }

    private Location locationFor(CellState state, int value) {
        // A cell's own value always maps to digitLocation, even when drawCell would draw a flagged
        // value at markLocation.
        if (state.getValue() == value) return digitLocation;

        CandidateSet marks = state.getMarks();
        // The mark's index and the set size choose the slot in the layout.
        return marks.contains(value) ? layout.locationAt(value, marks.indexOf(value), marks.size()) : null;
    }

    private Paint paintFor(CellState state, int value) {
        if (state.getValue() == value) return digitPaint;

        CandidateSet marks = state.getMarks();
        return marks.contains(value) ? markPaint : null;
    }

    private void drawCrosses() {
        for (Board.Cell cell : puzzle.getEditableCells()) {
            drawCross(cell.getPosition());
        }
    }

    private void drawCell(CellState state) {
        if (state.hasValue()) {
            if (state.isFlagged()) {
                glyphDrawer.draw(state.getValue(), markLocation, candidatePaint);
            } else {
                glyphDrawer.draw(state.getValue(), digitLocation, digitPaint);
            }
        } else {
            CandidateSet marks = state.getMarks();
            int count = marks.size();
            int i = 0;
            // i counts marks in iteration order and is passed as the index that RowLayout expects.
            for (int value : marks) {
                Location location = layout.locationAt(value, i, count);
                glyphDrawer.draw(value, location, markPaint);
                i++;
            }
        }
    }

    private void drawCross(Position cell) {
        float opacity = crossFades.get(cell);
        if (opacity == 0) return;

        // Blends from fully transparent (0) toward conflictColor.
        strokePaint.setColor(blendColor(0, theme.conflictColor, opacity));
        Paint tmp = applyAlpha(strokePaint);
        float s = scale;
        float cx = (s * (cell.column + 0.5f));
        // Vertically centred in the part of the row below centerOffset, matching createLocation.
        float cy = (s * (cell.row + (centerOffset + 1f) * 0.5f));
        // The half-extent is divided by sqrt(2), so each diagonal arm is digitTextSize*0.55 cells
        // long.
        float w = s * theme.digitTextSize * 0.55f / 1.4142135f;
        float x0 = (cx - w);
        float x1 = (cx + w);
        float y0 = (cy - w);
        float y1 = (cy + w);
        canvas.drawLine(x0, y0, x1, y1, tmp);
        canvas.drawLine(x1, y0, x0, y1, tmp);
    }

    private void drawHintCircle(int value, Location location, Paint paint) {
        PuzzleDecorations.ValueDecoration vh = hints.getDecoration(selectedCell, value);
        if (vh == null) return;

        Paint tmp = scratchPaint;
        // The glyph paint's alpha scales the circle, so circles fade with the glyph they stand
        // for.
        tmp.setColor(ArgbColor.withScaledAlpha(hintColor(vh), paint.getAlpha()));
        float s = scale;
        float cx = (s * (location.cx + selectedCell.column));
        float cy = (s * (location.cy + selectedCell.row));
        // Radius is 1.5 times the distance from the glyph centre to its baseline.
        float r = (s * (1.5f * (location.baseline - location.cy)));
        canvas.drawCircle(cx, cy, r, applyAlpha(tmp));
    }

    private void drawFading(int value, Paint paint, Location location, float opacity) {
        // Shrinks a fading glyph to 85% at opacity 0, moving the baseline by the same factor so it
        // scales about its centre; e.g. opacity 0.5 gives 92.5% size.
        float dy = location.baseline - location.cy;
        tempLocation.cx = location.cx;
        tempLocation.cy = location.cy;
        tempLocation.baseline = location.cy + lerp(dy * 0.85f, dy, opacity);

        float size = paint.getTextSize();
        Paint tmp = scratchPaint;
        tmp.set(paint);
        tmp.setTextSize(lerp(size * 0.85f, size, opacity));
        tmp.setColor(fadeColor(paint.getColor(), opacity));
        glyphDrawer.draw(value, tempLocation, tmp);
    }

    private int hintColor(PuzzleDecorations.ValueDecoration vh) {
        int base = typeColor(vh.foregroundType);

        // An opaque decoration uses its foreground colour; otherwise that colour gets the
        // decoration's alpha, or is blended over the background colour when one exists.
        if (vh.alpha == 255) return base;
        if (vh.backgroundType == null) {
            return ArgbColor.withScaledAlpha(base, vh.alpha);
        }
        return colorUtils.setColor(typeColor(vh.backgroundType)).blend(base, vh.alpha).toArgb();
    }

    private int typeColor(PuzzleDecorations.DecorationType type) {
        return switch (type) {
            case ADDED -> theme.pressedTextColor;
            case MARKED -> theme.pressedStrokeColor;
            case REMOVED -> theme.disabledColor;
            case SOLVED -> theme.disabledStrokeColor;
            // Any other type throws.
            default -> throw new IllegalStateException();
        };
    }

    private void drawDigit(int value, Location location, Paint paint) {
        float x = (scale * (location.cx + selectedCell.column));
        float y = (scale * (location.baseline + selectedCell.row));
        String str = Integer.toString(value);

        Paint tmp = applyAlpha(paint);
        float o = digitFades.get(value);
        // Highlight 0 draws only the normal glyph and 1 only the bold copy; in between, the bold
        // copy at alpha times o is drawn over the normal glyph.
        if (o < 1) canvas.drawText(str, x, y, tmp);
        if (o > 0) {
            tmp = copyPaint(tmp);
            tmp.setAlpha(Math.round(tmp.getAlpha() * o));
            canvas.drawText(str, x, y, tmp);
        }
    }

    private Paint applyAlpha(Paint paint) {
        int a = alpha;
        // At full layer alpha the paint is used as is; otherwise it is copied into scratchPaint
        // and its alpha channel is multiplied by the layer alpha.
        if (a == 255) return paint;

        Paint temp = scratchPaint;
        if (paint != temp) {
            temp.set(paint);
            paint = temp;
        }
        paint.setAlpha(ArgbColor.multiplyChannel(paint.getAlpha(), a));
        return paint;
    }

    private float lerp(float a, float b, float opacity) {
        // Returns a exactly when both ends are equal.
        if (a == b) return a;
        return (a + (b - a) * opacity);
    }

    public void selectValue(int value) {
        digitFades.set(value, true);
        // Switches the highlight of every other value in the set off.
        for (int i : digitFades) {
            if (i != value) digitFades.set(i, false);
        }
        // Board state may have changed since the last call, so the targets and fades are reread
        // here.
        refreshCells();
        refreshFades();
    }

    private Location createLocation(Paint paint, float baseSize) {
        Rect rect = new Rect();
        // Measure at a large size for precision, then scale down.
        paint.setTextSize(10000);
        paint.getTextBounds("8", 0, 1, rect);
        float factor = baseSize / 10000f;
        float height = rect.height() * factor;
        float bottom = rect.bottom * factor;
        // Centre of the area below centerOffset, with the baseline placed so that the bounds of
        // "8" are centred; e.g. offset 0 gives cy 0.5.
        return new Location(.5f, (1f + centerOffset) * 0.5f, (1f + centerOffset) * 0.5f + height * 0.5f - bottom);
    }

    public void drawHintLayer(Canvas canvas, int alpha) {
        this.canvas = canvas;
        this.alpha = alpha;
        // setupHints is skipped when there are no decorations.
        if (hints.hasDecorations()) {
            setupHints();
        }
    }

    public void drawCellLayer(Canvas canvas, int alpha) {
        this.canvas = canvas;
        this.alpha = alpha;
        setupAnimations();
        // Crosses are drawn after the glyphs, so they cover them.
        drawCrosses();
    }

    private interface TextDrawer {
        void draw(int value, Location location, Paint paint);
    }

    /**
     * Mutable position in cell units: horizontal centre, vertical centre and text baseline.
     */
    private static final class Location {
        public float cx;
        public float cy;
        public float baseline;

        public Location() {
        }

        public Location(float cx, float cy, float baseline) {
            this.cx = cx;
            this.cy = cy;
            this.baseline = baseline;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Location location = (Location) o;

            if (Float.compare(location.cx, cx) != 0) return false;
            if (Float.compare(location.cy, cy) != 0) return false;
            return Float.compare(location.baseline, baseline) == 0;
        }

        @Override
        public int hashCode() {
            int result = (cx != +0.0f ? Float.floatToIntBits(cx) : 0);
            result = 31 * result + (cy != +0.0f ? Float.floatToIntBits(cy) : 0);
            result = 31 * result + (baseline != +0.0f ? Float.floatToIntBits(baseline) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Location{cx=" + cx + ", cy=" + cy + ", baseline=" + baseline + '}';
        }
    }
}
