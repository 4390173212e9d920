package undo;

/**
 * A change to a context C that can be undone and redone.
 */
public interface Command<C> {
    boolean canExecute(C context);

    void execute(C context);

    void undo(C context);

    void redo(C context);
}
