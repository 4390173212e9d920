/*
 * Clears the values of a chosen group of board cells as one undoable command. clearCells records
 * the packed state of each modifiable, non-empty cell in a TreeMap keyed by position. Redo clears
 * those cells and undo unpacks the recorded states. The serializer writes the same map, so a
 * stored command undoes to the same states.
 */
package app.commands;

import app.memento.StreamCodecs;
import app.puzzle.Board;

import com.mimevel.util.Position;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import undo.AbstractCommandSerializer;
import undo.Command;
import undo.CommandSerializer;

/**
 * Erases the values and candidates of cells; undo puts back each cell's packed state.
 */
public final class ClearCellsCommand implements Command<CommandContext> {
    public static final CommandSerializer<ClearCellsCommand> SERIALIZER = new AbstractCommandSerializer<>() {
        @Override
        protected ClearCellsCommand deserialize(DataInput input, int version) throws IOException {
            // Reads the layout that serialize writes: an int count, then that many position and
            // packed-state pairs; a count of zero or less yields an empty command.
            final Map<Position, Integer> states = new TreeMap<>();
            for (int n = input.readInt(); n > 0; n--) {
                states.put(StreamCodecs.readPosition(input), input.readInt());
            }
            return new ClearCellsCommand(states);
        }

        @Override
        protected void serialize(DataOutput output, ClearCellsCommand command) throws IOException {
            output.writeInt(command.previousStates.size());
            for (Map.Entry<Position, Integer> e : command.previousStates.entrySet()) {
                StreamCodecs.writePosition(output, e.getKey());
                output.writeInt(e.getValue());
            }
        }
    };

    private final Map<Position, Integer> previousStates;

    private ClearCellsCommand(Map<Position, Integer> previousStates) {
        this.previousStates = previousStates;
    }

    /**
     * The modifiable cells among positions that hold a value or candidates.
     */
    public static ClearCellsCommand clearCells(Board puzzle, Iterable<Position> positions) {
        final Map<Position, Integer> states = new TreeMap<>();
        for (Position p : positions) {
            final Board.Cell cell = puzzle.getCell(p);
            // Fixed cells and cells that are already empty are left out, so the map holds only
            // cells that clearing actually changes.
            if (cell.isModifiable() && !cell.isEmpty()) {
                states.put(p, cell.packState());
            }
        }
        return new ClearCellsCommand(states);
    }

    @Override
    public boolean canExecute(CommandContext ctx) {
        // When no cell was recorded, the command would change nothing and so does not run.
        return !previousStates.isEmpty();
    }

    @Override
    public void execute(CommandContext ctx) {
        // Executing is the same as redoing, because the states were captured when the command was
        // built. The board must not change between clearCells and execute, or undo would restore
        // stale states.
        redo(ctx);
    }

    @Override
    public void undo(CommandContext ctx) {
        previousStates.forEach((p, state) -> ctx.getPuzzle().getCell(p).unpackState(state));
    }

    @Override
    public void redo(CommandContext ctx) {
        for (Position p : previousStates.keySet()) {
            ctx.getPuzzle().getCell(p).clearValue();
        }
    }
}
