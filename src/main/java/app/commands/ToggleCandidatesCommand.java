/*
 * Defines an undoable command that flips one or more candidate digits in a fixed set of empty,
 * modifiable cells. Flipping is its own inverse, so execute, redo and undo all run the same
 * toggleCandidates pass. The factories keep only the cells whose candidate state will actually
 * change, and merging combines two flips on the same cells into one, or into nothing. SERIALIZER
 * writes the position set followed by the candidate set.
 */
package app.commands;

import app.puzzle.Board;

import com.mimevel.util.Position;

import app.memento.StreamCodecs;

import app.candidates.CandidateOps;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import undo.AbstractCommandSerializer;
import undo.Command;
import undo.CommandHelper;
import undo.CommandSerializer;
import undo.MergeableCommand;

public class ToggleCandidatesCommand implements Command<CommandContext>, MergeableCommand<CommandContext> {
    public static final CommandSerializer<ToggleCandidatesCommand> SERIALIZER = new AbstractCommandSerializer<>() {
        @Override
        protected ToggleCandidatesCommand deserialize(DataInput input, int version) throws IOException {
            Set<Position> positions = StreamCodecs.readPositionSet(input);
            CandidateOps candidates = StreamCodecs.readShortId(input);
            return new ToggleCandidatesCommand(positions, candidates);
        }

        @Override
        protected void serialize(DataOutput output, ToggleCandidatesCommand command) throws IOException {
            StreamCodecs.writePositionSet(output, command.positions);
            StreamCodecs.writeShortValue(output, command.candidates);
        }
    };

    final Set<Position> positions;
    final CandidateOps candidates;

    ToggleCandidatesCommand(Set<Position> positions, CandidateOps candidates) {
        this.positions = positions;
        this.candidates = candidates;
    }

    /**
     * The command keeps only editable cells that already have the value, so toggling removes it
     * from each of them.
     */
    public static ToggleCandidatesCommand fromSetCandidates(Board puzzle, Set<Position> positions, int value) {
        return new ToggleCandidatesCommand(
                selectCells(puzzle, positions, value, true),
                CandidateOps.singleton(value));
    }

    /**
     * The command keeps only editable cells that lack the value, so toggling adds it to each of
     * them; the result can be empty, and canExecute then rejects it.
     */
    public static ToggleCandidatesCommand fromUnsetCandidates(Board puzzle, Set<Position> positions, int value) {
        return new ToggleCandidatesCommand(
                selectCells(puzzle, positions, value, false),
                CandidateOps.singleton(value));
    }

    private static Set<Position> selectCells(
            Board puzzle, Set<Position> positions, int value, boolean candidateState) {
        return positions.stream()
                .map(puzzle::getCell)
                .filter(cell -> matchesCandidateState(value, candidateState, cell))
                .map(Board.Cell::getPosition)
                .collect(Collectors.toSet());
    }

    private static boolean matchesCandidateState(int value, boolean candidateState, Board.Cell cell) {
        return isEditable(cell) && cell.hasCandidate(value) == candidateState;
    }

    private static boolean isEditable(Board.Cell cell) {
        // A cell counts as editable only when it is modifiable and holds no value, because
        // candidates matter only in empty cells.
        return cell.isModifiable() && !cell.hasValue();
    }

    /**
     * Each cell's candidates are read through copyCandidates, toggled against this command's set,
     * and written back with setCandidates.
     */
    private void toggleCandidates(CommandContext ctx) {
        var puzzle = ctx.getPuzzle();
        for (var p : positions) {
            var cell = puzzle.getCell(p);
            var cellCandidates = cell.copyCandidates();
            cellCandidates.toggle(candidates);
            cell.setCandidates(cellCandidates);
        }
    }

    @Override
    public void execute(CommandContext ctx) {
        toggleCandidates(ctx);
    }

    @Override
    public boolean canExecute(CommandContext ctx) {
        var puzzle = ctx.getPuzzle();
        // Editability is checked again at run time, because a cell may have been filled or locked
        // after the command was built.
        return !positions.isEmpty() &&
                positions.stream().map(puzzle::getCell).allMatch(ToggleCandidatesCommand::isEditable);
    }

    // Returns null when the two toggles cancel each other out.
    @Override
    public ToggleCandidatesCommand mergeWith(Command<CommandContext> command) {
        if (!(command instanceof ToggleCandidatesCommand other)) {
            return this;
        }

        // Only commands on the exact same position set can merge; a partial overlap would change
        // different cells.
        if (!positions.equals(other.positions)) {
            return this;
        }

        // The two candidate sets combine by toggling: {3} with {3} gives nothing, so null is
        // returned, while {3} with {5} gives {3, 5}.
        var candidates = new CandidateOps(this.candidates);
        candidates.toggle(other.candidates);
        if (candidates.isEmpty()) {
            return null;
        }

        return new ToggleCandidatesCommand(positions, candidates);
    }

    @Override
    public void redo(CommandContext ctx) {
        toggleCandidates(ctx);
    }

    @Override
    public void undo(CommandContext ctx) {
        toggleCandidates(ctx);
    }

    @Override
    public String toString() {
        return "ToggleCandidatesCommand{" +
                "positions=" + positions +
                ", candidates=" + candidates +
                '}';
    }

    @Override
    public boolean canMergeWith(Command command) {
        return CommandHelper.canMerge(this, command);
    }
}
