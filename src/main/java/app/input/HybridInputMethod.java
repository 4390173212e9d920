/*
 * Routes keypad presses and touches on the board view to one of three input modes, switches
 * between them, and turns their requests into board commands. Keypad callbacks check the value
 * range, delegate to the current mode and then call refresh on it. TouchHandler tracks touches per
 * pointer: it maps coordinates to editable cells, fills in cells skipped by a fast drag and arms a
 * long-press timer on a main-thread handler. Modes call back into tryEnterValue, clearCells and
 * the switchTo methods, and commands go to the listener. The current mode and its state are
 * serialized behind a one-byte mode token so a snapshot can be restored later.
 */
package app.input;

import app.commands.ClearCellsCommand;
import app.commands.SetCellCommand;
import app.commands.ToggleCandidatesCommand;
import app.commands.ValueListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.memento.MementoSerializer;
import app.memento.Mementos;
import app.memento.StreamCodecs;
import app.puzzle.Board;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import calc.widget.BelraRaView;

import com.mimevel.keypad.Keypad;
import com.mimevel.util.LineRasterizer;
import com.mimevel.util.Position;
import com.mimevel.widget.PointerTracker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class HybridInputMethod extends PointerTracker implements InputMethod {
    /**
     * Collects the view, keypad and listener plus options; each mode reads these fields directly
     * in its constructor, so the builder itself is passed on to the modes.
     */
    public static final class Builder {
        final Board puzzle;
        final BelraRaView view;
        final Keypad keypad;
        final ValueListener listener;
        /**
         * Null leaves the user free to move between modes; a non-null type pins the method to a
         * mode, see updateMode and the switchTo methods.
         */
        InputModeType firstMode = null;
        boolean built = false;

        // configuration:
        boolean strictMode;
        boolean locked = false;
        boolean pencilMode = false;
        boolean validate = true;

        /**
         * The board comes from the view, and it, the keypad and the listener must all be non-null;
         * strict mode starts switched on.
         */
        public Builder(BelraRaView view, Keypad keypad, ValueListener listener) {
            this.puzzle = Objects.requireNonNull(view.getPuzzle());
            this.view = view;
            this.keypad = Objects.requireNonNull(keypad);
            this.listener = Objects.requireNonNull(listener);
            this.strictMode = true;
        }

        public HybridInputMethod build() {
            if (!validate) {
                built = true;
                if (pencilMode || locked)
                    throw new IllegalStateException();
            }
            return new HybridInputMethod(this);
        }

        public Builder pencilMode(boolean pencilMode) {
            this.pencilMode = pencilMode;
            return this;
        }

        public Builder firstMode(InputModeType firstMode) {
            this.firstMode = firstMode;
            return this;
        }

        /**
         * Enables a long press on a value key (read by the modes as longPressValueEnabled).
         */
        public Builder setTouchEnabled(boolean enabled) {
            this.locked = enabled;
            return this;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("HybridInputMethod");

    /**
     * Version 1 snapshot layout: one mode token byte followed by that mode's fields, with each
     * optional value stored as a presence flag plus one byte.
     */
    private static final MementoSerializer<HybridInputMethod> serializer = new MementoSerializer<>(1) {
        private static final int TOKEN_NEUTRAL_MODE = 0;
        private static final int TOKEN_CELL_FIRST_MODE = 1;
        private static final int TOKEN_DIGIT_FIRST_MODE = 2;

        // A false flag yields null; otherwise the byte is read unsigned, so restored values lie in
        // 0..255.
        private Integer readNullableByte(DataInput in) throws IOException {
            return in.readBoolean() ? in.readUnsignedByte() : null;
        }

        private void writeNullableByte(DataOutput out, Integer value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeByte(value);
        }

        @Override
        public void saveState(DataOutput out, HybridInputMethod obj) throws IOException {
            // Modes are compared by identity; mode always holds one of the three instances, so
            // exactly one branch writes.
            if (obj.mode == obj.neutralMode) {
                out.writeByte(TOKEN_NEUTRAL_MODE);
                writeNullableByte(out, obj.neutralMode.getValue());
            } else if (obj.mode == obj.cellFirstMode) {
                out.writeByte(TOKEN_CELL_FIRST_MODE);
                // Field order here is positions, accented value, pencil flag, and restoreState
                // must read them back in the same order.
                StreamCodecs.writePositionSet(out, obj.cellFirstMode.getSelectedPositions());
                writeNullableByte(out, obj.cellFirstMode.getAccentedValue());
                out.writeBoolean(obj.cellFirstMode.isPencilMode());
            } else if (obj.mode == obj.digitFirstMode) {
                out.writeByte(TOKEN_DIGIT_FIRST_MODE);
                writeNullableByte(out, obj.digitFirstMode.getSelectedValue());
                out.writeBoolean(obj.digitFirstMode.isClearSelected());
                out.writeBoolean(obj.digitFirstMode.isPencilMode());
            }
        }

        @Override
        public void restoreState(DataInput in, int version, HybridInputMethod obj) throws IOException {
            // An unknown token throws IOException; the apply methods then decide which mode
            // actually receives the data.
            switch (in.readUnsignedByte()) {
                case TOKEN_NEUTRAL_MODE:
                    obj.applyNeutral(readNullableByte(in));
                    break;
                case TOKEN_CELL_FIRST_MODE:
                    // Java evaluates arguments left to right, so the reads follow the write order:
                    // position set, value, pencil flag.
                    obj.applyCellFirst(StreamCodecs.readPositionSet(in), readNullableByte(in), in.readBoolean());
                    break;
                case TOKEN_DIGIT_FIRST_MODE:
                    // Reads follow the write order: selected value, clear flag, then pencil flag.
                    obj.applyDigitFirst(readNullableByte(in), in.readBoolean(), in.readBoolean());
                    break;
                default:
                    throw new IOException();
            }
        }
    };

    /**
     * Long-press timer: message what 0 is posted to the main looper and delivered to
     * handleMessage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);

    private final Board puzzle;
    private final BelraRaView view;
    private final ValueListener listener;

    private final InputModeType firstMode;
    private final boolean strict;

    private final CellFirstInputMode cellFirstMode;
    private final DigitFirstInputMode digitFirstMode;
    private final NeutralMode neutralMode;

    /**
     * Current mode; set by updateMode in the constructor and afterwards only ever assigned one of
     * the three mode instances.
     */
    private InputMode mode;

    /**
     * Cell under an armed long-press timer; cancelLongPress uses it to tell whether there is a
     * message to remove.
     */
    private Position pendingPosition;

    /**
     * Modes must exist before updateMode runs, because updateMode picks one of them; each mode
     * gets this instance for callbacks.
     */
    private HybridInputMethod(Builder builder) {
        this.puzzle = builder.view.getPuzzle();
        this.view = builder.view;
        this.listener = builder.listener;

        this.firstMode = builder.firstMode;
        this.strict = builder.strictMode;

        this.cellFirstMode = new CellFirstInputMode(this, builder);
        this.digitFirstMode = new DigitFirstInputMode(this, builder);
        this.neutralMode = new NeutralMode(this, builder);

        updateMode();
    }

    /**
     * Removes the queued long-press message only when one was armed, then forgets the cell.
     */
    private void cancelLongPress() {
        if (pendingPosition != null) {
            handler.removeMessages(0);
            pendingPosition = null;
        }
    }

    /**
     * In strict mode a cell that already holds a different value is left alone and false is
     * returned. Entering the value a cell already holds clears it, so cell 5 plus key 5 empties
     * the cell. Otherwise the value is set together with the candidates SetCellCommand finds to
     * erase. The listener's result is returned.
     */
    private boolean tryEnterSingle(int value, Position position) {
        var cell = puzzle.getCell(position);
        if (strict && cell.hasValue() && cell.getValue() != value)
            return false;

        if (cell.getValue() == value) {
            var command = SetCellCommand.clearCell(position);
            return listener.execute(command);
        } else {
            var erase = SetCellCommand.findEraseCandidates(puzzle, position, value);

            var command = SetCellCommand.withValue(position, value, erase);
            return listener.execute(command);
        }
    }


    /**
     * Keeps only editable cells; the extra predicate accepts every position, so only given cells
     * are removed.
     */
    private Set<Position> filterSelectable(Set<Position> selection) {
        return filterSet(selection, position -> isAlwaysSelectable(position));
    }

    private Set<Position> filterSet(Set<Position> input, Predicate<? super Position> predicate) {
        return input.stream()
                .filter(this::isEditable)
                .filter(predicate)
                .collect(Collectors.toSet());
    }

    /**
     * Runs when the timer fires: the mode handles the long press at the remembered cell, a haptic
     * pulse follows only if the mode reports it handled, and the mode redraws either way.
     */
    private void commitLongPress() {
        if (mode.onLongPress(pendingPosition))
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        mode.refresh();

        pendingPosition = null;
    }

    private boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            commitLongPress();
            return true;
        }

        return false;
    }

    /**
     * DIGIT_FIRST and CELL_FIRST pin the starting mode; null or any other type starts in neutral
     * mode.
     */
    private void updateMode() {
        if (firstMode == InputModeType.DIGIT_FIRST)
            mode = digitFirstMode;
        else if (firstMode == InputModeType.CELL_FIRST)
            mode = cellFirstMode;
        else
            mode = neutralMode;
    }

    private boolean isEditable(Position position) {
        return !puzzle.getCell(position).isGiven();
    }

    private static boolean isAlwaysSelectable(Position position) {
        return true;
    }

    /**
     * A value is placeable only in an empty cell that still lists it as a candidate.
     */
    private boolean canPlaceValue(int value, Position position) {
        var cell = puzzle.getCell(position);
        return !cell.hasValue() && cell.hasCandidate(value);
    }

    @Override
    public void refresh() {
        // Draws with playSound false, whereas a mode's own refresh passes true.
        mode.display(false);
    }

    @Override
    public void onBoardReset(boolean withMinValue) {
        // The mode is re-picked before reset, so a reset always returns to the configured
        // starting mode.
        updateMode();
        mode.reset();
        // After the reset, the board's minimum value becomes the mode's pending value.
        if (withMinValue)
            mode.setValue(puzzle.getMinValue());
    }

    @Override
    public boolean isCellFirst() {
        return mode == cellFirstMode;
    }

    @Override
    public boolean onClearLongPress() {
        var handled = mode.onClearLongPress();
        mode.refresh();
        return handled;
    }

    /**
     * Called by the modes; the result is whatever the listener reports for the command.
     */
    boolean clearCells(Set<Position> positions) {
        var command = ClearCellsCommand.clearCells(puzzle, positions);
        return listener.execute(command);
    }

    @Override
    protected TouchHandler createPointer(int pointerId, MotionEvent event) {
        return new TouchHandler(pointerId);
    }

    InputMode getMode() {
        return mode;
    }

    @Override
    public void onValue(int value) {
        // Values outside the board's min..max range are ignored and the mode is not touched.
        if (value < puzzle.getMinValue() || value > puzzle.getMaxValue())
            return;

        mode.onValue(value);
        mode.refresh();
    }

    /**
     * Calling this while already cell-first throws. With a pinned firstMode it returns false and
     * keeps the mode; otherwise the new mode is reset before use, dropping earlier selection.
     */
    boolean switchToCellFirst() {
        if (mode == cellFirstMode)
            throw new IllegalStateException();

        if (firstMode != null)
            return false;

        LOGGER.debug("-> cellFirst");
        mode = cellFirstMode;
        mode.reset();
        return true;
    }

    @Override
    public byte[] saveState() {
        return Mementos.saveUncompressed(this, serializer);
    }

    /**
     * Same rules as switchToCellFirst, for the digit-first mode.
     */
    boolean switchToDigitFirst() {
        if (mode == digitFirstMode)
            throw new IllegalStateException();

        if (firstMode != null)
            return false;

        LOGGER.debug("-> digitFirst");
        mode = digitFirstMode;
        mode.reset();
        return true;
    }

    /**
     * Same rules as switchToCellFirst, for the neutral mode.
     */
    boolean switchToNeutral() {
        if (mode == neutralMode)
            throw new IllegalStateException();

        if (firstMode != null)
            return false;

        LOGGER.debug("-> neutral");
        mode = neutralMode;
        mode.reset();
        return true;
    }

    /**
     * Given cells are dropped first, and if none remain, false is returned. A single selected cell
     * with pencil off goes through tryEnterSingle; pencil entry or several cells toggle
     * candidates. Example: two cells where one is given leave one selectable, but the input had
     * two cells, so candidates are toggled rather than a value set.
     */
    boolean tryEnterValue(Set<Position> position, int value, boolean pencil) {
        var selectable = filterSelectable(position);
        if (selectable.isEmpty())
            return false;

        if (selectable.size() == 1) {
            var p = selectable.iterator().next();
            if (pencil || position.size() > 1)
                return placeValues(value, selectable);
            else
                return tryEnterSingle(value, p);
        } else {
            return placeValues(value, selectable);
        }
    }

    @Override
    public void cancelPending() {
        // Drops every queued message, including an armed long-press timer.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean restoreState(byte[] data) {
        return Mementos.restoreUncompressed(this, serializer, data);
    }

    boolean isSinglePointer() {
        // Long presses are armed only while exactly one pointer is down.
        return getPointerCount() == 1;
    }

    /**
     * Used by NeutralMode after a switch so its accented value carries over to the new mode.
     */
    public void setPendingValue(int n) {
        mode.setValue(n);
        mode.refresh();
    }

    @Override
    public void onPencil() {
        mode.onPencil();
        mode.refresh();
    }

    @Override
    public void onClear() {
        mode.onClear();
        mode.refresh();
    }

    @Override
    public boolean onValueLongPress(int value) {
        if (value < puzzle.getMinValue() || value > puzzle.getMaxValue())
            return false;

        var handled = mode.onValueLongPress(value);
        mode.refresh();
        return handled;
    }

    private boolean placeValues(int value, Set<Position> positions) {
        // If no cell can take the value as an entry, the command is built from unset candidates;
        // otherwise it is built from set ones. Example: one empty cell listing 4 as a candidate
        // and one without it give a match, so fromSetCandidates is used.
        var proc = positions.stream().noneMatch(position -> canPlaceValue(value, position)) ? ToggleCandidatesCommand.fromUnsetCandidates(puzzle, positions, value) : ToggleCandidatesCommand.fromSetCandidates(puzzle, positions, value);
        return listener.execute(proc);
    }

    /**
     * With no pinned mode the saved mode becomes current without a reset. A pinned digit-first
     * mode keeps the value and pencil flag but drops the selection; if the current mode is
     * neutral, IllegalStateException is thrown.
     */
    private void applyCellFirst(Set<Position> selection, Integer selectedValue, boolean pencilMode) {
        LOGGER.debug("restoreCellFirst(selection={}, selectedValue={}, pencilMode={})", selection, selectedValue, pencilMode);

        if (firstMode == null)
            mode = cellFirstMode;

        if (mode == cellFirstMode) {
            cellFirstMode.restoreState(selection, selectedValue, pencilMode);
        } else if (mode == digitFirstMode) {
            digitFirstMode.restoreState(selectedValue, false, pencilMode);
        } else
            throw new IllegalStateException();
    }

    /**
     * With no pinned mode digit-first becomes current; a pinned cell-first mode keeps only the
     * value, with an empty selection and pencil off; a current neutral mode throws.
     */
    private void applyDigitFirst(Integer selectedValue, boolean clearSelected, boolean pencilMode) {
        LOGGER.debug("restoreDigitFirst(selectedValue={}, clearSelected={}, pencilMode={})", selectedValue, clearSelected, pencilMode);

        if (firstMode == null)
            mode = digitFirstMode;

        if (mode == digitFirstMode) {
            digitFirstMode.restoreState(selectedValue, clearSelected, pencilMode);
        } else if (mode == cellFirstMode) {
            cellFirstMode.restoreState(Collections.emptySet(), selectedValue, false);
        } else
            throw new IllegalStateException();
    }

    /**
     * The saved value survives into any mode; a pinned cell-first or digit-first mode gets it with
     * an empty selection and all flags off.
     */
    private void applyNeutral(Integer value) {
        LOGGER.debug("restoreNeutral(selectedValue={})", value);

        if (firstMode == null)
            mode = neutralMode;

        if (mode == neutralMode) {
            neutralMode.restoreValue(value);
        } else if (mode == cellFirstMode) {
            cellFirstMode.restoreState(Collections.emptySet(), value, false);
        } else if (mode == digitFirstMode) {
            digitFirstMode.restoreState(value, false, false);
        } else
            throw new IllegalStateException();
    }

    /**
     * Arms the timer with the system long-press timeout and keeps the cell for commitLongPress.
     */
    private void startLongPressAt(Position position) {
        pendingPosition = position;
        handler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * One per active pointer, created by createPointer; lastPosition is the last editable cell
     * this pointer hit, or null when it was off the board.
     */
    private class TouchHandler extends PointerTracker.Pointer {

        private Position lastPosition;

        public TouchHandler(int pointerId) {
            super(pointerId);
        }

        @Override
        public boolean onDown(float x, float y) {
            var position = positionAt(x, y);

            // A second finger, or a touch outside an editable cell, cancels any pending long press
            // instead of arming one.
            if (isSinglePointer() && position != null)
                startLongPressAt(position);
            else
                cancelLongPress();

            // Touches off the board or on non-editable cells never reach the mode.
            if (position != null) {
                mode.onDown(position);
                mode.refresh();
            }

            this.lastPosition = position;

            return true;
        }

        @Override
        public void onMove(float x, float y) {
            Position position = positionAt(x, y);
            // Moves within the same cell are ignored, so small jitter does not cancel the long
            // press.
            if (Objects.equals(position, lastPosition))
                return;

            if (position != null) {
                dragTo(position);
                mode.refresh();
            }

            // Any change of cell, including leaving the board, cancels the long press; a null
            // lastPosition makes the next re-entry a plain move with no line filling.
            cancelLongPress();
            lastPosition = position;
        }

        @Override
        public boolean onUp(float x, float y, boolean canceled) {
            Position position = positionAt(x, y);
            // The mode gets the up even off the board, with a null position.
            mode.onUp(position);
            mode.refresh();

            cancelLongPress();
            lastPosition = position;

            return true;
        }

        private boolean isAdjacent(Position p1, Position p2) {
            int dx = p1.row - p2.row;
            int dy = p1.column - p2.column;
            // Squared distance at most 2 means the same cell or one of its eight neighbours: from
            // row 2 column 3 to row 3 column 4 gives 1 + 1 = 2, adjacent; to row 4 column 3 gives
            // 4, not adjacent.
            return dx * dx + dy * dy <= 2;
        }

        /**
         * Returns null for points outside the board and for cells that are not editable.
         */
        private Position positionAt(float x, float y) {
            var position = HybridInputMethod.this.view.cellAt(x, y);
            if (position == null)
                return null;

            if (!puzzle.getCell(position).isEditable())
                return null;

            return position;
        }

        private void selectCell(int x, int y) {
            // The rasterizer passes column then row, so Position.of receives them as row, column.
            var position = Position.of(y, x);

            // The line's starting cell equals lastPosition and is skipped so the mode does not get
            // it twice.
            if (position.equals(lastPosition))
                return;

            if (!puzzle.getCell(position).isEditable())
                return;

            mode.onMove(position);
        }

        /**
         * A fast drag can jump past cells between events. A line is rasterized from the last cell
         * so every cell on the path reaches onMove.
         */
        private void dragTo(Position position) {
            // Adjacent cells, or re-entry from outside the board, need no filling.
            if (lastPosition == null || isAdjacent(lastPosition, position)) {
                mode.onMove(position);
                return;
            }

            // Example: from row 1 column 1 to row 1 column 4 the squared distance is 9, over 2, so
            // the line is drawn and selectCell runs for the cells on it.
            new LineRasterizer(puzzle.getWidth(), puzzle.getHeight(), this::selectCell)
                    .drawLine(lastPosition.column, lastPosition.row, position.column, position.row);
        }
    }
}
