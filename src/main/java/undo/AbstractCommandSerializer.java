/*
 * Frames each command with a leading version byte. write emits the version given at construction
 * (1 by default) and then the subclass body. read reads that byte as unsigned and hands it to
 * deserialize, so decoding can depend on the version the command was written with.
 */
package undo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a version byte before each command, and hands the version read back to deserialize.
 */
public abstract class AbstractCommandSerializer<T> implements CommandSerializer<T> {
    private final int version;

    protected AbstractCommandSerializer() {
        this(1);
    }

    protected AbstractCommandSerializer(int version) {
        this.version = version;
    }

    protected abstract T deserialize(DataInput input, int version) throws IOException;

    protected abstract void serialize(DataOutput output, T command) throws IOException;

    @Override
    public final void write(DataOutput output, T command) throws IOException {
        // Only the low eight bits are written, and read returns them as a value from 0 to 255.
        output.writeByte(version);
        serialize(output, command);
    }

    @Override
    public final T read(DataInput input) throws IOException {
        return deserialize(input, input.readUnsignedByte());
    }
}
