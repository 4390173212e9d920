/*
 * Handles cell-first input. Pointer gestures (down, move, up and long press) build a set of
 * selected board positions, and keypad presses then enter values or candidates into those cells
 * through the controller. The selection, pencil flag and accented digit persist between events,
 * and display pushes them to the view and keypad. In single-pointer use, a down on an existing
 * selection is deferred in pendingDown and resolved by the next move, up or long press. Some
 * gestures first ask the controller to switch mode; when it does, the gesture is replayed on the
 * new mode and this one stops.
 */
package app.input;

import app.puzzle.Board;

import calc.app.FeedbackSounds;
import calc.widget.BelraRaView;

import com.mimevel.keypad.Keypad;
import com.mimevel.keypad.KeypadButton;
import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

import app.candidates.CandidateOps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CellFirstInputMode implements InputMode {
    private static final Logger log = LoggerFactory.getLogger("CellFirstInputMode");

    private final HybridInputMethod controller;
    private final Board puzzle;
    private final BelraRaView puzzleView;
    private final Keypad keypad;
    private final boolean singleSelect;
    private final boolean pencilEnabled;
    private final boolean longPressValueEnabled;
    private final boolean pencilOnLongPress;

    /**
     * Explicit pencil toggle only; isPencilActive also reports pencil whenever more than one cell
     * is selected.
     */
    private boolean pencilMode = false;
    private final Set<Position> selectedPositions = new HashSet<Position>();
    /**
     * Digit highlighted in the view; null means no highlight.
     */
    private Integer accentedValue = null;

    // Pending single-pointer interaction: down → drag → up
    private Position pendingDown;
    /**
     * When true, moved-over cells are added; when false, they are removed, so a long press on a
     * selected cell turns the following drag into deselection.
     */
    private boolean selecting = true;
    /**
     * True when the last single-pointer down landed on the one and only selected cell; onUp and
     * onLongPress read it.
     */
    private boolean downWasSelected;

    public CellFirstInputMode(HybridInputMethod controller, HybridInputMethod.Builder p) {
        this.controller = controller;
        this.puzzle = p.puzzle;
        this.puzzleView = p.view;
        this.keypad = p.keypad;
        this.singleSelect = p.built;
        this.pencilEnabled = p.validate;
        this.longPressValueEnabled = p.locked;
        this.pencilOnLongPress = p.pencilMode;
    }

    /**
     * Turns a deferred down into a fresh one-cell selection, replacing whatever was selected, and
     * does nothing when no down is pending.
     */
    private void commitPending() {
        if (pendingDown != null) {
            selecting = true;
            selectedPositions.clear();
            selectedPositions.add(pendingDown);
            pendingDown = null;
        }
    }

    /**
     * A single cell in pencil mode and two or more cells in any mode both report true.
     */
    private boolean isPencilActive() {
        return pencilMode || selectedPositions.size() > 1;
    }

    /**
     * The sound count is 1 because the only caller runs when exactly one cell was selected.
     */
    private void togglePencil() {
        pencilMode = !pencilMode;
        FeedbackSounds.playSelection(1, pencilMode);
    }

    /**
     * For one cell, checks either its candidates (pencil) or only the button equal to its value.
     * For zero or several cells, checks the union of their candidates, so an empty selection
     * checks nothing.
     */
    private void updateKeypad() {
        if (selectedPositions.size() == 1) {
            Position p = selectedPositions.iterator().next();
            Board.Cell cell = puzzle.getCell(p);
            if (pencilMode) {
                for (int d : puzzle.getAllDigits()) {
                    KeypadButton b = keypad.getValueButton(d);
                    b.setChecked(cell.hasCandidate(d));
                }
            } else {
                int value = cell.getValue();
                for (int d : puzzle.getAllDigits()) {
                    KeypadButton b = keypad.getValueButton(d);
                    b.setChecked(d == value);
                }
            }
        } else {
            // Example: cells holding candidates {1,3} and {3,5} leave 1, 3 and 5 checked.
            CandidateOps c = new CandidateOps();

            for (Position p : selectedPositions) {
                Board.Cell cell = puzzle.getCell(p);
                c.addAll(cell.getCandidateSet());
            }

            for (int d : puzzle.getAllDigits()) {
                KeypadButton b = keypad.getValueButton(d);
                b.setChecked(c.contains(d));
            }
        }

        // This mode never sets the activated state, so any activated state is cleared here.
        for (int d : puzzle.getAllDigits()) {
            KeypadButton b = keypad.getValueButton(d);
            b.setActivated(false);
        }

        keypad.setPencilMode(isPencilActive());

        KeypadButton b = keypad.getClearButton();
        b.setChecked(false);
        b.setActivated(false);
    }

    @Override
    public boolean onClearLongPress() {
        log.debug("onClearLongPress()");
        // When the switch succeeds, the clear is replayed on the mode getMode() now returns.
        // Otherwise false reports the long press as unhandled.
        if (controller.switchToDigitFirst()) {
            // Forward the clear gesture to the now active mode
            controller.getMode().onClear();
            return true;
        }
        return false;
    }

    @Override
    public void onValue(int value) {
        log.debug("onValue(value={})", value);
        // With no selection, a digit toggles the accent: pressing 5 twice accents 5, then clears
        // it.
        if (selectedPositions.isEmpty()) {
            if (accentedValue != null && accentedValue == value) {
                accentedValue = null;
            } else {
                accentedValue = value;
            }
        } else if (controller.tryEnterValue(selectedPositions, value, pencilMode)) {
            if (!isPencilActive()) {
                accentedValue = value;
            }
        }
    }

    @Override
    public void reset() {
        // downWasSelected is left as is; the next single-pointer down overwrites it.
        log.debug("reset()");
        selectedPositions.clear();
        pencilMode = false;
        accentedValue = null;
        selecting = true;
        pendingDown = null;
    }

    @Override
    public void onMove(Position position) {
        log.debug("onMove(position={})", position);
        // Committing first means a drag from a deferred down starts a new selection containing
        // that cell before the moved-to cell is added or removed.
        commitPending();
        if (selecting) {
            if (singleSelect) {
                selectedPositions.clear();
            }
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
    }

    @Override
    public void onDown(Position position) {
        log.debug("onDown(position={})", position);
        // Single pointer: the down is recorded as pending, and whether it changes the selection is
        // decided later.
        if (controller.isSinglePointer()) {
            selecting = true;
            pendingDown = position;
            downWasSelected = selectedPositions.size() == 1 && selectedPositions.contains(position);
            // The selection is kept when it is non-empty, unless single-select is on and another
            // cell was pressed. Example: with single-select and cell A selected, pressing B
            // commits B at once. With nothing selected, the pressed cell is committed immediately.
            if (!selectedPositions.isEmpty() && !(singleSelect && !downWasSelected)) {
                // Keep the current selection; the pending cell is handled on move or up
                return;
            }
            commitPending();
            return;
        }

        // With several pointers, each down adds or removes its cell immediately, as in onMove.
        commitPending();
        if (selecting) {
            if (singleSelect) {
                selectedPositions.clear();
            }
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
    }

    @Override
    public void display(boolean playSound) {
        boolean pencil = isPencilActive();
        // The sound plays only when the view reports an actual change and the caller asked for
        // sound.
        boolean selectionChanged = puzzleView.setSelection(selectedPositions);
        if (selectionChanged && playSound) {
            FeedbackSounds.playSelection(selectedPositions.size(), pencil);
        }

        puzzleView.setPencilMode(pencil);
        if (accentedValue != null) {
            puzzleView.setAccentedValue(accentedValue);
        } else {
            puzzleView.clearAccentedValue();
        }

        updateKeypad();
    }

    @Override
    public void setValue(int value) {
        log.debug("setValue(value={})", value);
        // Digit-first mode calls this right after switching here, to carry its chosen digit over
        // as the accent.
        accentedValue = value;
    }

    @Override
    public void onUp(Position position) {
        log.debug("onUp(position={})", position);
        // Taking and clearing the pending down ensures one deferred down is resolved at most once.
        Position pos = pendingDown;
        pendingDown = null;
        if (position == null) return; // cancellation — discard
        if (controller.isSinglePointer()) {
            // Only a tap changes the selection here: the up must land on the deferred down cell.
            // When onDown committed at once, pos is null, this branch is skipped, and a drag keeps
            // the selection onMove built.
            if (position.equals(pos)) {
                if (downWasSelected) {
                    // Tapping the only selected cell again toggles pencil mode
                    // or clears the selection
                    if (pencilOnLongPress) {
                        togglePencil();
                    } else {
                        selectedPositions.clear();
                        accentedValue = null;
                        pencilMode = false;
                    }
                } else {
                    // Tap selects a single cell
                    selectedPositions.clear();
                    selectedPositions.add(position);
                }
            }
            // If the controller leaves this mode, nothing more is done here; otherwise the accent
            // and pencil state are dropped.
            if (selectedPositions.isEmpty()) {
                // Nothing selected any more
                if (controller.switchToNeutral()) {
                    return;
                }
                accentedValue = null;
                pencilMode = false;
            }
            // Update accented value from single selected cell
            if (selectedPositions.size() == 1) {
                Board.Cell cell = puzzle.getCell(selectedPositions.iterator().next());
                if (cell.hasValue()) {
                    accentedValue = cell.getValue();
                }
            }
        }
    }

    @Override
    public boolean onLongPress(Position position) {
        log.debug("onLongPress(position={})", position);
        // Dropping the pending down keeps the following up from being treated as a tap.
        pendingDown = null;
        if (selectedPositions.contains(position)) {
            // A long press on the only selected cell is reported unhandled, unless the down was on
            // it and pencilOnLongPress is set. Otherwise the cell is removed and selecting becomes
            // false, so the continuing drag deselects.
            if (selectedPositions.size() == 1 && !(downWasSelected && pencilOnLongPress)) {
                return false;
            }
            selecting = false;
            selectedPositions.remove(position);
        } else {
            selecting = true;
            if (singleSelect) {
                selectedPositions.clear();
            }
            selectedPositions.add(position);
        }
        return true;
    }

    public Integer getAccentedValue() {
        return accentedValue;
    }

    public Set<Position> getSelectedPositions() {
        // Returns the live set, so changes made by the caller alter this mode's selection.
        return selectedPositions;
    }

    public boolean isPencilMode() {
        return pencilMode;
    }

    /**
     * pendingDown and selecting are left unchanged. Under single-select, only the first position
     * in the given set's iteration order is kept.
     */
    public void restoreState(Set<Position> selectedPositions, Integer accentedValue, boolean pencilMode) {
        this.selectedPositions.clear();

        if (singleSelect && selectedPositions.size() > 1) {
            this.selectedPositions.add(selectedPositions.iterator().next());
        } else {
            this.selectedPositions.addAll(selectedPositions);
        }

        this.accentedValue = accentedValue;
        // A saved pencil flag is ignored when pencil input is disabled.
        this.pencilMode = pencilEnabled && pencilMode;
    }

    @Override
    public void onPencil() {
        log.debug("onPencil()");
        // Toggles only with exactly one cell; a multi-cell selection already shows as pencil, and
        // with no selection the press is ignored.
        if (selectedPositions.size() == 1 && pencilEnabled) {
            pencilMode = !pencilMode;
            FeedbackSounds.playSelection(selectedPositions.size(), pencilMode);
        }
    }

    @Override
    public void onClear() {
        log.debug("onClear()");
        // With nothing selected, clear only removes the accent.
        if (selectedPositions.isEmpty()) {
            accentedValue = null;
            return;
        }

        controller.clearCells(selectedPositions);
    }

    @Override
    public boolean onValueLongPress(int valueId) {
        log.debug("onValueLongPress(value={})", valueId);
        // A digit long press first tries to hand over to digit-first mode, where it is replayed as
        // a plain digit press.
        if (controller.switchToDigitFirst()) {
            FeedbackSounds.playBoardTap();
            // Forward the value gesture to the now active mode
            controller.getMode().onValue(valueId);
            return true;
        }
        // Otherwise, with one cell, the pencil flag is inverted. In pencil mode a long-pressed 7
        // writes a final 7 and accents it; in normal mode it writes 7 as a candidate and leaves
        // the accent alone.
        if (longPressValueEnabled && selectedPositions.size() == 1) {
            boolean r = controller.tryEnterValue(selectedPositions, valueId, !pencilMode);
            if (r && pencilMode) {
                accentedValue = valueId;
            }
            return r;
        }
        return false;
    }

    @Override
    public void refresh() {
        ModeHelper.showMode(this);
    }
}
