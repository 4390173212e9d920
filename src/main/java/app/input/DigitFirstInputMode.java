/*
 * Handles digit-first input. A keypad press chooses a digit or the clear action, then board taps
 * or drags collect cells that receive it when the pointer lifts. selectedValue holds the choice,
 * with -1 meaning none and -2 meaning clear, while consumed stops the rest of a gesture once a
 * long press has already entered a value. A long press on the board tries to switch to cell-first
 * mode, and deselecting the digit or clear action tries to switch to neutral; when the controller
 * switches, this mode stops handling the event.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DigitFirstInputMode implements InputMode {
    private static final Logger log = LoggerFactory.getLogger("DigitFirstInputMode");

    private final HybridInputMethod controller;
    private final Board puzzle;
    private final BelraRaView puzzleView;
    private final Keypad keypad;
    private final boolean singleSelect;
    private final boolean pencilEnabled;
    private final boolean longPressValueEnabled;

    private boolean pencilMode = false;
    private final Set<Position> selectedPositions = new HashSet<Position>();
    // -1: no digit selected, -2: clear selected
    private int selectedValue = -1;

    /**
     * Set when a long press has entered a value, so the rest of that gesture's moves and up do
     * nothing; the next single-pointer down or reset clears it.
     */
    private boolean consumed = false;

    public DigitFirstInputMode(HybridInputMethod controller, HybridInputMethod.Builder p) {
        this.controller = controller;
        this.puzzle = p.puzzle;
        this.puzzleView = p.view;
        this.keypad = p.keypad;
        this.singleSelect = p.built;
        this.pencilEnabled = p.validate;
        this.longPressValueEnabled = p.locked;
    }

    private boolean isPencilActive() {
        return pencilMode || selectedPositions.size() > 1;
    }

    /**
     * Returns whether anything was applied: -2 clears the cells, a digit is entered using the
     * current pencil flag, and -1 yields false.
     */
    private boolean applyValue() {
        if (selectedValue == -2) {
            return controller.clearCells(selectedPositions);
        } else if (selectedValue >= 0) {
            return controller.tryEnterValue(selectedPositions, selectedValue, pencilMode);
        } else {
            return false;
        }
    }

    private void updateKeypad() {
        for (int d : puzzle.getAllDigits()) {
            KeypadButton b = keypad.getValueButton(d);
            b.setChecked(selectedValue == d);
            b.setActivated(selectedValue == d);
        }

        // The pencil indicator stays off while clear is chosen, even with several cells collected.
        keypad.setPencilMode(isPencilActive() && selectedValue != -2);

        KeypadButton b = keypad.getClearButton();
        b.setChecked(selectedValue == -2);
        b.setActivated(selectedValue == -2);
    }

    @Override
    public boolean onClearLongPress() {
        log.debug("onClearLongPress()");
        return false;
    }

    @Override
    public void onValue(int value) {
        log.debug("onValue(value={})", value);

        // Pressing the chosen digit again deselects it: the mode tries to go neutral, else returns
        // to -1 and drops the cells. Any other value replaces the choice, so pressing 4 then 6
        // chooses 6.
        if (value == selectedValue) {
            if (controller.switchToNeutral()) {
                return;
            }

            selectedValue = -1;
            selectedPositions.clear();
        } else {
            selectedValue = value;
        }
    }

    @Override
    public void reset() {
        log.debug("reset()");
        selectedPositions.clear();
        pencilMode = false;
        selectedValue = -1;
        consumed = false;
    }

    @Override
    public void onMove(Position position) {
        log.debug("onMove(position={})", position);
        // Moves collect cells only when a digit or clear is chosen and the gesture was not
        // consumed.
        if (consumed) return;
        if (selectedValue != -1) {
            if (singleSelect) {
                selectedPositions.clear();
            }
            selectedPositions.add(position);
        }
    }

    @Override
    public void onDown(Position position) {
        log.debug("onDown(position={})", position);
        // A single-pointer down starts a new gesture and clears consumed; with several pointers, a
        // consumed gesture also ignores further downs.
        if (controller.isSinglePointer()) {
            consumed = false;
        } else if (consumed) {
            return;
        }
        // Clear (-2) collects cells as well, so the clear applies to them on up.
        if (selectedValue != -1) {
            if (singleSelect) {
                selectedPositions.clear();
            }
            selectedPositions.add(position);
        }
    }

    @Override
    public void display(boolean playSound) {
        // The view highlights cells only for multi-cell drags; a single tapped cell is applied on
        // up without being shown as selected.
        if (selectedValue != -1 && selectedPositions.size() > 1) {
            puzzleView.setSelection(selectedPositions);
        } else {
            puzzleView.clearSelection();
        }

        puzzleView.setPencilMode(isPencilActive());
        if (selectedValue >= 0) {
            puzzleView.setAccentedValue(selectedValue);
        } else {
            puzzleView.clearAccentedValue();
        }

        updateKeypad();
    }

    @Override
    public void setValue(int value) {
        log.debug("setValue(value={})", value);
        // Stores the raw value, so -1 and -2 are also accepted here.
        selectedValue = value;
    }

    @Override
    public void onUp(Position position) {
        log.debug("onUp(position={})", position);
        if (consumed) return;
        // Single pointer: lifting applies the choice to the collected cells and empties the set,
        // and plays a failure tap when nothing applied, for example when no digit is chosen. With
        // several pointers, nothing is applied here.
        if (controller.isSinglePointer()) {
            if (!applyValue()) {
                FeedbackSounds.playTap(false);
            }
            selectedPositions.clear();
        }
    }

    @Override
    public boolean onLongPress(Position position) {
        log.debug("onLongPress(position={})", position);
        // On a switch, the down is replayed in cell-first mode and a chosen digit becomes its
        // accent.
        if (controller.switchToCellFirst()) {
            // Forward the gesture to the now active mode
            controller.getMode().onDown(position);
            if (selectedValue >= 0) {
                controller.getMode().setValue(selectedValue);
            }
            return true;
        }
        // Otherwise, with one cell and a digit chosen, the pencil flag is inverted: digit 4 with
        // pencil off writes 4 as a candidate. Success marks the gesture consumed so the up does
        // not apply again.
        if (longPressValueEnabled && selectedValue >= 0 && selectedPositions.size() == 1) {
            boolean r = controller.tryEnterValue(selectedPositions, selectedValue, !pencilMode);
            if (r) {
                selectedPositions.clear();
                consumed = true;
            }
            return r;
        }
        return false;
    }

    public Integer getSelectedValue() {
        // Both -1 and -2 map to null; isClearSelected tells them apart.
        return selectedValue >= 0 ? selectedValue : null;
    }

    public boolean isClearSelected() {
        return selectedValue == -2;
    }

    public boolean isPencilMode() {
        return pencilMode;
    }

    /**
     * Collected cells are not restored; clearSelected overrides selectedValue, and pencil stays
     * off while clear is chosen or pencil input is disabled.
     */
    public void restoreState(Integer selectedValue, boolean clearSelected, boolean pencilMode) {
        if (clearSelected) {
            this.selectedValue = -2;
        } else {
            this.selectedValue = selectedValue != null ? selectedValue : -1;
        }
        this.pencilMode = pencilEnabled && pencilMode && !clearSelected;
    }

    @Override
    public void onPencil() {
        log.debug("onPencil()");
        // Toggles with zero or one collected cell, never while clear is chosen.
        if (selectedPositions.size() <= 1 && pencilEnabled && selectedValue != -2) {
            pencilMode = !pencilMode;
        }
    }

    @Override
    public void onClear() {
        log.debug("onClear()");
        if (selectedValue == -2) {
            if (controller.switchToNeutral()) {
                return;
            }
        }

        // Clear toggles: from a digit or none it becomes -2, and from -2 it becomes -1 when the
        // switch to neutral did not happen. Pencil is turned off either way.
        selectedValue = (selectedValue == -2) ? -1 : -2;
        pencilMode = false;
    }

    @Override
    public boolean onValueLongPress(int valueId) {
        log.debug("onValueLongPress(value={})", valueId);
        // Digit long presses are not handled in this mode.
        return false;
    }

    @Override
    public void refresh() {
        ModeHelper.showMode(this);
    }
}
