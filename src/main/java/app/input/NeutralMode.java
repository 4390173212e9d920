/*
 * Idle mode that holds no selection, only an optional accented value, and hands the first real
 * action to another mode. A cell touch switches the owner to cell-first and replays the touch
 * there, carrying the accented value across. A value key or the clear key switches to digit-first
 * and replays that key. Pencil, moves, ups and long presses are only logged, and long presses
 * report unhandled.
 */
package app.input;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.puzzle.Board;

import calc.widget.BelraRaView;

import com.mimevel.keypad.Keypad;
import com.mimevel.util.Position;

final class NeutralMode implements InputMode {
    private static final Logger logger = LoggerFactory.getLogger("NeutralInputMode");

    private final HybridInputMethod owner;
    private final Board puzzle;
    private final BelraRaView view;
    private final Keypad keypad;

    /**
     * Value highlighted on the board, or null for none; set by setValue or a restored snapshot and
     * cleared by reset.
     */
    private Integer accentedValue = null;

    public NeutralMode(HybridInputMethod owner, HybridInputMethod.Builder builder) {
        this.owner = owner;
        this.puzzle = builder.puzzle;
        this.view = builder.view;
        this.keypad = builder.keypad;
    }

    /**
     * Unchecks and deactivates every digit button and the clear button and turns keypad pencil
     * mode off, so no key looks selected.
     */
    private void clearKeypad() {
        for (int value : puzzle.getAllDigits()) {
            var b = keypad.getValueButton(value);
            b.setChecked(false);
            b.setActivated(false);
        }
        keypad.setPencilMode(false);

        var b = keypad.getClearButton();
        b.setChecked(false);
        b.setActivated(false);
    }

    @Override
    public boolean onClearLongPress() {
        logger.debug("onClearLongPress()");
        return false;
    }

    @Override
    public void onValue(int value) {
        logger.debug("onValue(value={})", value);
        // The key is forwarded to whatever mode is current after the switch, so the press is not
        // lost.
        owner.switchToDigitFirst();
        owner.getMode().onValue(value);
    }

    @Override
    public void reset() {
        logger.debug("reset()");
        accentedValue = null;
    }

    @Override
    public void onMove(Position position) {
        logger.debug("onMove(position={})", position);
    }

    @Override
    public void onDown(Position position) {
        logger.debug("onDown(position={})", position);
        owner.switchToCellFirst();

        owner.getMode().onDown(position);
        // Applied after onDown, so the freshly reset cell-first mode gets both the touched cell
        // and the accented value.
        if (accentedValue != null)
            owner.setPendingValue(accentedValue);
    }

    @Override
    public void display(boolean playSound) {
        // playSound is not used; drawing clears the selection and pencil state on the view and
        // keypad.
        view.clearSelection();
        view.setPencilMode(false);
        if (accentedValue != null)
            view.setAccentedValue(accentedValue);
        else
            view.clearAccentedValue();
        clearKeypad();
    }

    @Override
    public void setValue(int value) {
        logger.debug("setValue(value={})", value);
        accentedValue = value;
    }

    @Override
    public void onUp(Position position) {
        logger.debug("onUp(position={})", position);
    }

    @Override
    public boolean onLongPress(Position position) {
        logger.debug("onLongPress(position={})", position);
        return false;
    }

    /**
     * Read when a snapshot is written; restoreValue is its counterpart and does no drawing.
     */
    public Integer getValue() {
        return accentedValue;
    }

    public void restoreValue(Integer value) {
        accentedValue = value;
    }

    @Override
    public void onPencil() {
        logger.debug("onPencil()");
    }

    @Override
    public void onClear() {
        logger.debug("onClear()");
        owner.switchToDigitFirst();

        owner.getMode().onClear();
    }

    @Override
    public boolean onValueLongPress(int value) {
        logger.debug("onValueLongPress(value={})", value);
        return false;
    }

    @Override
    public void refresh() {
        // Draws with playSound true, through ModeHelper.
        ModeHelper.showMode(this);
    }
}
