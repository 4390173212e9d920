package app.input;

public final class ModeHelper {
    /**
     * Every refresh redraws the mode fully, passing reset as true.
     */
    public static void showMode(InputMode mode) {
        mode.display(true);
    }
}
