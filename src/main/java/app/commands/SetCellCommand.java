/*
 * Defines an undoable command that writes a value into one board cell or clears it, and may also
 * act on the value as a candidate in a set of related cells. The command records the cell's packed
 * state when it runs, so undo can unpack that state and reverse the candidate change. Factory
 * methods build it: findEraseCandidates picks the related cells, and withValue or clearCell create
 * the command. SERIALIZER stores it in format version 2 and still reads the older int-based value
 * encoding. Merging folds a later edit of the same cell into one step, or cancels both.
 */
package app.commands;

import app.puzzle.Board;

import com.mimevel.util.Position;

import app.memento.StreamCodecs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import undo.AbstractCommandSerializer;
import undo.Command;
import undo.CommandHelper;
import undo.CommandSerializer;
import undo.MergeableCommand;

public class SetCellCommand implements Command<CommandContext>, MergeableCommand<CommandContext> {
    public static final CommandSerializer<SetCellCommand> SERIALIZER = new AbstractCommandSerializer<>(2) {
        @Override
        protected SetCellCommand deserialize(DataInput input, int version) throws IOException {
            // Fields are read in the same order serialize writes them: position, value, erase set,
            // then the packed previous state.
            Position position = StreamCodecs.readPosition(input);
            // Streams older than version 2 hold the value as an int, while newer ones use the
            // nullable byte codec.
            int value = version < 2 ? readValue(input) : StreamCodecs.readNullableByte(input);
            Set<Position> eraseCandidatePositions = StreamCodecs.readPositionSet(input);
            int previousValue = input.readInt();
            return new SetCellCommand(position, value, eraseCandidatePositions, previousValue);
        }

        // Before version 2 the value was stored as an int, with 255 meaning an empty cell.
        private int readValue(DataInput input) throws IOException {
            // Only the low byte counts, so 255 and 0x1FF both become -1.
            var value = input.readInt() & 0xFF;
            return value == 255 ? -1 : value;
        }

        @Override
        protected void serialize(DataOutput output, SetCellCommand command) throws IOException {
            StreamCodecs.writePosition(output, command.position);
            StreamCodecs.writeNullableByte(output, command.value);
            StreamCodecs.writePositionSet(output, command.eraseCandidatePositions);
            output.writeInt(command.previousValue);
        }
    };

    final Position position;
    final int value;
    final Set<Position> eraseCandidatePositions;
    /**
     * This is the cell's packed state from before execute ran, and undo gives it back to
     * unpackState; it is not final because execute fills it in.
     */
    int previousValue;

    /**
     * A clearing command (value -1) may not carry erase positions, since there is no value to act
     * on in the other cells.
     */
    private SetCellCommand(Position position, int value, Set<Position> eraseCandidatePositions) {
        if (value == -1 && !eraseCandidatePositions.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.position = position;
        this.value = value;
        this.eraseCandidatePositions = eraseCandidatePositions;
    }

    /**
     * This constructor skips the clearing check; the deserializer and mergeWith use it to rebuild
     * a command whose previous state is already known.
     */
    private SetCellCommand(Position position, int value, Set<Position> eraseCandidatePositions, int previousValue) {
        this.position = position;
        this.value = value;
        this.eraseCandidatePositions = eraseCandidatePositions;
        this.previousValue = previousValue;
    }

    /**
     * The result holds every cell that shares a unique region with the given cell, plus its extra
     * peers, minus the cell itself and minus any cell that lacks the value as a candidate.
     */
    public static Set<Position> findEraseCandidates(Board puzzle, Position position, int value) {
        var set = new HashSet<Position>();
        for (var region : puzzle.getCell(position).getRegions()) {
            if (region.unique) {
                set.addAll(region.positions);
            }
        }

        set.addAll(puzzle.getCell(position).getExtraPeers());
        set.remove(position);

        set.removeIf(p -> hasNoCandidate(puzzle, value, p));

        return set;
    }

    public static SetCellCommand withValue(Position position, int value, Set<Position> eraseCandidatePositions) {
        if (value == -1) {
            throw new IllegalArgumentException();
        }
        // The caller's set is put into a new HashSet, so later changes to the argument do not
        // change this command.
        return new SetCellCommand(position, value, new HashSet<>(eraseCandidatePositions));
    }

    public static SetCellCommand clearCell(Position position) {
        return new SetCellCommand(position, -1, Collections.emptySet());
    }

    private static boolean hasNoCandidate(Board puzzle, int value, Position p) {
        return !puzzle.getCell(p).hasCandidate(value);
    }

    @Override
    public void execute(CommandContext ctx) {
        var puzzle = ctx.getPuzzle();
        // The state is captured before redo changes the cell, so undo can restore it exactly; redo
        // alone does not refresh it.
        previousValue = puzzle.getCell(position).packState();
        redo(ctx);
    }

    @Override
    public boolean canExecute(CommandContext ctx) {
        var puzzle = ctx.getPuzzle();
        var cell = puzzle.getCell(position);
        if (!cell.isModifiable()) {
            return false;
        }

        // Writing the value the cell already holds would change nothing, so it is refused unless
        // the cell is a given.
        if (value == cell.getValue() && !cell.isGiven()) {
            return false;
        }

        // Every listed cell must still have the value as a candidate, because redo and undo both
        // act on that value in each of them.
        for (var p : eraseCandidatePositions) {
            if (!puzzle.getCell(p).hasCandidate(value)) {
                return false;
            }
        }

        return true;
    }

    // Returns null when the merged commands leave the cell as it was.
    @Override
    public SetCellCommand mergeWith(Command<CommandContext> command) {
        if (!(command instanceof SetCellCommand other)) {
            return this;
        }

        if (!position.equals(other.position)) {
            return this;
        }

        // If the newer command has erase positions, they would be lost in the merge, so no merge
        // happens.
        if (!other.eraseCandidatePositions.isEmpty()) {
            return this;
        }

        // The merged command keeps this value and erase set but takes the other command's earlier
        // state, so one undo goes back past both. The value's low 16 bits are compared with that
        // packed state: with no erase positions and a match, the pair is a no-op. A clear gives
        // 0xFFFF for this test.
        if (!eraseCandidatePositions.isEmpty() || (value & 0xFFFF) != other.previousValue) {
            return new SetCellCommand(position, value, eraseCandidatePositions, other.previousValue);
        }

        return null;
    }

    @Override
    public void redo(CommandContext ctx) {
        var puzzle = ctx.getPuzzle();
        puzzle.getCell(position).setValue(value);
        eraseCandidates(puzzle);
    }

    @Override
    public void undo(CommandContext ctx) {
        var puzzle = ctx.getPuzzle();
        puzzle.getCell(position).unpackState(previousValue);
        restoreCandidates(puzzle);
    }

    /**
     * Redo calls tryValue with the value on each listed cell, and undo calls clearCandidate with
     * the same value on the same cells.
     */
    private void eraseCandidates(Board puzzle) {
        for (var p : eraseCandidatePositions) {
            puzzle.getCell(p).tryValue(value);
        }
    }

    private void restoreCandidates(Board puzzle) {
        for (var p : eraseCandidatePositions) {
            puzzle.getCell(p).clearCandidate(value);
        }
    }

    @Override
    public String toString() {
        return "SetCellCommand{" +
                "position=" + position +
                ", value=" + value +
                ", eraseCandidatePositions=" + eraseCandidatePositions +
                '}';
    }

    @Override
    public boolean canMergeWith(Command command) {
        return CommandHelper.canMerge(this, command);
    }
}
