package app.commands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import commands.CommandKind;
import commands.CommandObserver;
import undo.Command;
import undo.CommandSerializer;
import undo.MergeableCommand;

/**
 * The undo history of a game: runs each board command, merges it with the one before where it
 * can, and undoes and redoes them, telling the observers.
 */
public final class ValueListener {
    /**
     * The serializer of each command class; a command is stored as its index here, then its data.
     */
    private static final List<CommandSerializer<?>> SERIALIZERS = List.of(SetCellCommand.SERIALIZER,
            ToggleCandidatesCommand.SERIALIZER, ToggleEliminatedPartitionsCommand.SERIALIZER,
            ClearCellsCommand.SERIALIZER, ValueCallback.SERIALIZER);
    private static final List<Class<?>> TYPES = List.of(SetCellCommand.class,
            ToggleCandidatesCommand.class, ToggleEliminatedPartitionsCommand.class,
            ClearCellsCommand.class, ValueCallback.class);

    private final CommandContext context;
    private final Deque<Command<CommandContext>> undoStack = new ArrayDeque<>();
    private final Deque<Command<CommandContext>> redoStack = new ArrayDeque<>();
    private final List<CommandObserver<CommandContext>> observers = new ArrayList<>();

    public ValueListener(CommandContext context) {
        this.context = context;
    }

    public void attach(CommandObserver<CommandContext> observer) {
        observers.add(observer);
    }

    /**
     * Runs the command if it can run; the redo history is dropped. Returns whether it ran.
     */
    public boolean execute(Command<CommandContext> command) {
        if (!command.canExecute(context)) {
            return false;
        }
        notifyStarting(command, CommandKind.EXECUTE);
        command.execute(context);
        redoStack.clear();
        final Command<CommandContext> top = undoStack.peek();
        if (command instanceof MergeableCommand && ((MergeableCommand<CommandContext>) command).canMergeWith(top)) {
            final Command<CommandContext> merged = ((MergeableCommand<CommandContext>) command).mergeWith(top);
            if (merged != command) {
                undoStack.pop();
            }
            if (merged != null) {
                undoStack.push(merged);
            }
        } else {
            undoStack.push(command);
        }
        notifyExecuted(command, CommandKind.EXECUTE);
        return true;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (canUndo()) {
            final Command<CommandContext> command = undoStack.pop();
            notifyStarting(command, CommandKind.UNDO);
            command.undo(context);
            redoStack.push(command);
            notifyExecuted(command, CommandKind.UNDO);
        }
    }

    public void redo() {
        if (canRedo()) {
            final Command<CommandContext> command = redoStack.pop();
            notifyStarting(command, CommandKind.REDO);
            command.redo(context);
            undoStack.push(command);
            notifyExecuted(command, CommandKind.REDO);
        }
    }

    /**
     * Drops the undone moves; the done ones stay, as the path to the board (what a replay shows).
     */
    public void clear() {
        redoStack.clear();
    }

    /**
     * Rewinds the history without touching the board: every done command becomes a redo, oldest
     * first, for a replay from the start.
     */
    public void reset() {
        while (!undoStack.isEmpty()) {
            redoStack.push(undoStack.pop());
        }
    }

    /**
     * Both stacks, oldest first: the undo count and commands, then the redo count and commands.
     */
    public byte[] save() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writeStack(out, undoStack);
            writeStack(out, redoStack);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public void restore(byte[] data) {
        undoStack.clear();
        redoStack.clear();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            readStack(in, undoStack);
            readStack(in, redoStack);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeStack(DataOutput out, Deque<Command<CommandContext>> stack) throws IOException {
        out.writeInt(stack.size());
        for (Iterator<Command<CommandContext>> i = stack.descendingIterator(); i.hasNext(); ) {
            final Command<CommandContext> command = i.next();
            final int type = TYPES.indexOf(command.getClass());
            out.writeByte(type);
            ((CommandSerializer<Command<CommandContext>>) SERIALIZERS.get(type)).write(out, command);
        }
    }

    @SuppressWarnings("unchecked")
    private static void readStack(DataInput in, Deque<Command<CommandContext>> stack) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            stack.push((Command<CommandContext>) SERIALIZERS.get(in.readUnsignedByte()).read(in));
        }
    }

    private void notifyStarting(Command<CommandContext> command, CommandKind kind) {
        for (CommandObserver<CommandContext> o : observers) {
            o.onCommandStarting(command, kind);
        }
    }

    private void notifyExecuted(Command<CommandContext> command, CommandKind kind) {
        for (CommandObserver<CommandContext> o : observers) {
            o.onCommandExecuted(command, kind);
        }
    }
}
