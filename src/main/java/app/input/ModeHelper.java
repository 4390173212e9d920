package app.input;

public final class ModeHelper {
    /**
     * Every refresh redraws the mode with playSound true, so a changed selection sounds.
     */
    public static void showMode(InputMode mode) {
        mode.display(true);
    }
}
