/*
 * Writes a command to a data stream and reads one back.
 */
package undo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface CommandSerializer<T> {
    void write(DataOutput output, T command) throws IOException;

    T read(DataInput input) throws IOException;
}
