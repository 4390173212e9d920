package app.input;

import com.mimevel.util.Position;

/**
 * The owner calls refresh after each callback, so handlers only update state and redraw there.
 */
interface InputMode {
    void refresh();

    boolean onClearLongPress2();

    void onValue2(int value);

    void reset2();

    void onMove2(Position position);

    void onDown2(Position position);

    void display(boolean reset);

    void setValue2(int value);

    void onUp2(Position position);

    boolean onLongPress2(Position position);

    void onPencil2();

    void onClear2();

    boolean onValueLongPress2(int value);
}
