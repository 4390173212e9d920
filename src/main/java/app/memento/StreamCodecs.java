package app.memento;

import com.mimevel.util.Cell;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import model.CandidateOps;
import model.CandidateSet;

public class StreamCodecs {
    public static Cell readPosition(DataInput in) throws IOException {
        // Each coordinate takes one unsigned byte, so only 0-255 round-trips.
        int x = in.readUnsignedByte();
        int y = in.readUnsignedByte();
        return Cell.of(x, y);
    }

    public static Set<Cell> readPositionSet(DataInput in) throws IOException {
        // The count is one byte, so a set must hold at most 255 positions to read back whole.
        int size = in.readUnsignedByte();
        // The empty result is immutable; callers must not add to it.
        if (size == 0) return Collections.emptySet();
        var positions = new HashSet<Cell>(size);
        for (int i = 0; i < size; i++) {
            positions.add(readPosition(in));
        }
        return positions;
    }

    // 0xFF encodes -1.
    public static int readNullableByte(DataInput in) throws IOException {
        int value = in.readUnsignedByte();
        return value == 0xFF ? -1 : value;
    }

    public static CandidateOps readShortId(DataInput in) throws IOException {
        return CandidateOps.fromBits(in.readUnsignedShort());
    }

    public static void writePosition(DataOutput out, Cell p) throws IOException {
        out.writeByte(p.column);
        out.writeByte(p.row);
    }

    public static void writePositionSet(DataOutput out, Set<Cell> positions) throws IOException {
        out.writeByte(positions.size());
        // Sorting makes the output independent of hash order. It needs Cell to be Comparable.
        for (var p : new TreeSet<>(positions)) {
            writePosition(out, p);
        }
    }

    /**
     * Only -1 and 0-254 round-trip; a stored 255 reads back as -1.
     */
    public static void writeNullableByte(DataOutput out, int value) throws IOException {
        out.writeByte(value == -1 ? 0xFF : value);
    }

    public static void writeShortValue(DataOutput out, CandidateSet value) throws IOException {
        out.writeShort(value.toBits());
    }
}
