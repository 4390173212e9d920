/*
 * Per-mode event handlers the input method delegates to; after delegating an event, the input
 * method usually calls refresh so the mode redraws.
 */
package app.input;

import com.mimevel.util.Position;

interface InputMode {
    void refresh();

    boolean onClearLongPress();

    void onValue(int value);

    void reset();

    void onMove(Position position);

    void onDown(Position position);

    void display(boolean playSound);

    void setValue(int value);

    void onUp(Position position);

    boolean onLongPress(Position position);

    void onPencil();

    void onClear();

    boolean onValueLongPress(int value);
}
