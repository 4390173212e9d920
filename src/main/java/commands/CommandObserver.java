package commands;

import undo.Command;

/**
 * Told before and after each command the undo history runs.
 */
public interface CommandObserver<C> {
    void onCommandStarting(Command<C> command, CommandKind kind);

    void onCommandExecuted(Command<C> command, CommandKind kind);
}
