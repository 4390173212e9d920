/*
 * Contract between the puzzle screen and an input method: touch, keypad presses and long presses,
 * board resets, and byte-array state snapshots.
 */
package app.input;

import android.view.View;

public interface InputMethod extends View.OnTouchListener {
    void refresh();

    void onBoardReset(boolean withMinValue);

    boolean isCellFirst();

    boolean onClearLongPress();

    void onValue(int value);

    byte[] saveState();

    void cancelPending();

    boolean restoreState(byte[] snapshot);

    void onPencil();

    void onClear();

    boolean onValueLongPress(int value);
}
