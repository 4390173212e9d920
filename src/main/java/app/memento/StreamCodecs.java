/*
 * Reads and writes the small binary pieces that serializers put into mementos: a position as a row
 * byte and a column byte, a position set as a one-byte count followed by positions, a nullable
 * small int as one byte, and a candidate mask as one unsigned short. Each read method mirrors the
 * layout of its write counterpart, so both sides must change together.
 */
package app.memento;

import com.mimevel.util.Position;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

public class StreamCodecs {
    public static Position readPosition(DataInput in) throws IOException {
        // Each coordinate is one unsigned byte, so only 0–255 round-trips; writePosition stores
        // the low 8 bits.
        int row = in.readUnsignedByte();
        int column = in.readUnsignedByte();
        return Position.of(row, column);
    }

    public static Set<Position> readPositionSet(DataInput in) throws IOException {
        int size = in.readUnsignedByte();
        // An empty set comes back as the shared immutable empty set, so callers must not add to
        // the result.
        if (size == 0) return Collections.emptySet();
        var positions = new HashSet<Position>(size);
        for (int i = 0; i < size; i++) {
            positions.add(readPosition(in));
        }
        return positions;
    }

    // 0xFF encodes -1.
    public static int readNullableByte(DataInput in) throws IOException {
        int value = in.readUnsignedByte();
        // Example: byte 0x05 reads as 5 and 0xFF as -1, so 255 itself cannot be stored.
        return value == 0xFF ? -1 : value;
    }

    public static CandidateOps readShortId(DataInput in) throws IOException {
        // The mask is read as 16 unsigned bits, 0 to 65535, matching writeShortValue.
        return CandidateOps.fromMask(in.readUnsignedShort());
    }

    public static void writePosition(DataOutput out, Position p) throws IOException {
        out.writeByte(p.row);
        out.writeByte(p.column);
    }

    public static void writePositionSet(DataOutput out, Set<Position> positions) throws IOException {
        // The count is a single byte, read back by readPositionSet as 0–255.
        out.writeByte(positions.size());
        // Sorting makes the output independent of hash order. It needs Position to be Comparable.
        for (var p : new TreeSet<>(positions)) {
            writePosition(out, p);
        }
    }

    public static void writeNullableByte(DataOutput out, int value) throws IOException {
        // writeByte keeps only the low 8 bits, so only -1 through 254 come back unchanged from
        // readNullableByte.
        out.writeByte(value == -1 ? 0xFF : value);
    }

    public static void writeShortValue(DataOutput out, CandidateSet value) throws IOException {
        // writeShort stores the low 16 bits of toMask, which readShortId reads back as unsigned.
        out.writeShort(value.toMask());
    }
}
