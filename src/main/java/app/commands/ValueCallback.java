/*
 * Wraps any board action as an undoable command by taking snapshots of the whole board. execute
 * records board.toBytes before and after running the action. Undo and redo load those snapshots
 * back with fromBytes instead of reversing the action. Only the two snapshots are serialized, so a
 * command that is read back has a null action.
 */
package app.commands;

import app.puzzle.Board;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.function.Consumer;

import undo.AbstractCommandSerializer;
import undo.Command;
import undo.CommandSerializer;

/**
 * A command that runs an action on the board (a hint step being applied). It keeps the board's
 * state from before and after the action, which undo and redo restore.
 */
public final class ValueCallback implements Command<CommandContext> {
    public static final CommandSerializer<ValueCallback> SERIALIZER = new AbstractCommandSerializer<>() {
        @Override
        protected ValueCallback deserialize(DataInput input, int version) throws IOException {
            // The action cannot be stored, so it is null here and canExecute is false. Undo and
            // redo still work from the two snapshots, which are read in the order serialize wrote
            // them.
            return new ValueCallback(null, readBytes(input), readBytes(input));
        }

        @Override
        protected void serialize(DataOutput output, ValueCallback command) throws IOException {
            writeBytes(output, command.before);
            writeBytes(output, command.after);
        }
    };

    private final Consumer<Board> action;
    private byte[] before;
    private byte[] after;

    public ValueCallback(Consumer<Board> action) {
        this(action, null, null);
    }

    private ValueCallback(Consumer<Board> action, byte[] before, byte[] after) {
        this.action = action;
        this.before = before;
        this.after = after;
    }

    @Override
    public boolean canExecute(CommandContext context) {
        return action != null;
    }

    @Override
    public void execute(CommandContext context) {
        Board board = context.getPuzzle();
        // The before snapshot has to be taken before the action runs and the after snapshot after
        // it; otherwise undo and redo would restore the wrong board.
        before = board.toBytes();
        action.accept(board);
        after = board.toBytes();
    }

    @Override
    public void undo(CommandContext context) {
        context.getPuzzle().fromBytes(before);
    }

    @Override
    public void redo(CommandContext context) {
        context.getPuzzle().fromBytes(after);
    }

    private static byte[] readBytes(DataInput input) throws IOException {
        // Each array is stored as an int length followed by its bytes; readFully throws if the
        // input ends early.
        byte[] bytes = new byte[input.readInt()];
        input.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutput output, byte[] bytes) throws IOException {
        output.writeInt(bytes.length);
        output.write(bytes);
    }
}
