package commands;

/**
 * How a command reached the board.
 */
public enum CommandKind {
    EXECUTE,
    UNDO,
    REDO;

    /**
     * True when the command moves the game forward (not an undo).
     */
    public boolean isFinal() {
        return this != UNDO;
    }
}
