/*
 * Defines an undoable command that flips the excluded flag for some of the possible digits of one
 * cage. The cage is stored as its region index and each digit as its index in the board's
 * possible-digit list, so the command holds only small integers and serializes them as unsigned
 * shorts. A second flip restores each flag, so execute, redo and undo all run togglePartitions.
 * Merging keeps only the indices toggled an odd number of times.
 */
package app.commands;

import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.Board;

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

public class ToggleEliminatedPartitionsCommand implements Command<CommandContext>, MergeableCommand<CommandContext> {
    public static final CommandSerializer<ToggleEliminatedPartitionsCommand> SERIALIZER = new AbstractCommandSerializer<>() {
        @Override
        protected ToggleEliminatedPartitionsCommand deserialize(DataInput input, int version) throws IOException {
            // Each field is written as 16 bits and read back as an unsigned short, so values
            // round-trip only within 0 to 65535.
            int unitId = input.readUnsignedShort();
            int numPartitionNumbers = input.readUnsignedShort();
            Set<Integer> partitionNumbers = new HashSet<>(numPartitionNumbers);
            for (int i = 0; i < numPartitionNumbers; i++) {
                partitionNumbers.add(input.readUnsignedShort());
            }

            return new ToggleEliminatedPartitionsCommand(unitId, partitionNumbers);
        }

        @Override
        protected void serialize(DataOutput output, ToggleEliminatedPartitionsCommand command) throws IOException {
            output.writeShort(command.unitId);
            output.writeShort(command.partitionNumbers.size());
            for (var partitionNumber : command.partitionNumbers) {
                output.writeShort(partitionNumber);
            }
        }
    };

    /**
     * This is the board's index for the cage; getRegionByIndex turns it back into the cage when
     * the command runs.
     */
    final int unitId;
    final Set<Integer> partitionNumbers;

    ToggleEliminatedPartitionsCommand(int unitId, Set<Integer> partitionNumbers) {
        // An empty set would toggle nothing, so it is refused here; this is why mergeWith returns
        // null instead of building an empty command.
        if (partitionNumbers.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.unitId = unitId;
        this.partitionNumbers = partitionNumbers;
    }

    public static ToggleEliminatedPartitionsCommand forPartition(Board puzzle, Cage region, Digit digit) {
        Set<Digit> digits = Collections.singleton(digit);
        return forPartitions(puzzle, region, digits);
    }

    /**
     * Each digit is turned into its position in getPossibleDigits, and togglePartitions looks it
     * up again in that same list, so the list's order has to stay the same between building and
     * running the command.
     */
    public static ToggleEliminatedPartitionsCommand forPartitions(Board puzzle, Cage region, Set<Digit> digits) {
        var unitId = puzzle.getRegionIndex(region);
        var allDigits = puzzle.getPossibleDigits(region);
        Set<Integer> partitionNumbers = new HashSet<>(digits.size());
        for (var digit : digits) {
            partitionNumbers.add(allDigits.indexOf(digit));
        }

        return new ToggleEliminatedPartitionsCommand(unitId, partitionNumbers);
    }

    private void togglePartitions(CommandContext ctx) {
        var puzzle = ctx.getPuzzle();
        var region = puzzle.getRegionByIndex(unitId);
        var allDigits = puzzle.getPossibleDigits(region);

        // Each digit's exclusion flag is read and then set to its opposite, so running the same
        // set twice leaves every flag as it was.
        for (var partitionNumber : partitionNumbers) {
            var digit = allDigits.get(partitionNumber);
            boolean blocked = puzzle.isExcluded(region, digit);
            puzzle.setExclusion(region, digit, !blocked);
        }
    }

    @Override
    public void execute(CommandContext ctx) {
        togglePartitions(ctx);
    }

    @Override
    public boolean canExecute(CommandContext ctx) {
        // No precondition is checked here; the command is always allowed to run.
        return true;
    }

    // Partitions toggled by both commands cancel out; null when none remain.
    @Override
    public ToggleEliminatedPartitionsCommand mergeWith(Command<CommandContext> command) {
        if (!(command instanceof ToggleEliminatedPartitionsCommand other)) {
            return this;
        }

        if (unitId != other.unitId) {
            return this;
        }

        // This is a symmetric difference: with {1, 2} and {2, 3}, index 2 cancels and {1, 3}
        // remains.
        Set<Integer> merged = new HashSet<>(partitionNumbers);
        for (var n : other.partitionNumbers) {
            if (merged.contains(n)) {
                merged.remove(n);
            } else {
                merged.add(n);
            }
        }

        if (merged.isEmpty()) {
            return null;
        }

        return new ToggleEliminatedPartitionsCommand(unitId, merged);
    }

    @Override
    public void redo(CommandContext ctx) {
        togglePartitions(ctx);
    }

    @Override
    public void undo(CommandContext ctx) {
        togglePartitions(ctx);
    }

    @Override
    public String toString() {
        return "ToggleEliminatedPartitionsCommand{" +
                "unitId=" + unitId +
                ", partitionNumbers=" + partitionNumbers +
                '}';
    }

    @Override
    public boolean canMergeWith(Command command) {
        return CommandHelper.canMerge(this, command);
    }
}
