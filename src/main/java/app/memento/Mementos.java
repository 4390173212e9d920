/*
 * Turns an object's state into a byte array and back, using a MementoSerializer for the body.
 * Saving writes the serializer's version byte, then the serializer's output, optionally deflated
 * at BEST_SPEED; restoring reads the version byte, refuses versions newer than the serializer's,
 * then hands the rest, inflated if asked, to restoreState. The compressed and uncompressed pairs
 * differ only in that flag, so a memento must be restored with the same kind of call that saved
 * it.
 */
package app.memento;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class Mementos {
    private static final Logger log = LoggerFactory.getLogger("Memento");

    private static <O> boolean restoreMemento(O target, MementoSerializer<O> serializer, byte[] memento, boolean compressed) {
        // A null memento returns false without calling the serializer, so onInvalidVersion is not
        // triggered.
        if (memento == null) return false;

        // The first byte is the format version, written uncompressed.
        var in = new ByteArrayInputStream(memento);
        int version = in.read();
        // Only newer versions are refused: with getVersion 2, a stored byte of 3 is rejected while
        // 1 or 2 go on to restoreState, which must handle the older layout.
        if (version > serializer.getVersion()) {
            log.error("Invalid memento version: {}", version);
            serializer.onInvalidVersion(version, target);
            return false;
        }

        // The version byte is already consumed from in, so the inflater starts at the first byte
        // written through the deflater; try-with-resources closes the wrapping stream.
        try (InputStream streamIn = compressed ? new InflaterInputStream(in) : in) {
            var dataIn = new DataInputStream(streamIn);
            serializer.restoreState(dataIn, version, target);
        } catch (IOException e) {
            log.error("Error restoring memento", e);
            serializer.onInvalidVersion(version, target);
            return false;
        }

        return true;
    }

    public static <O> boolean restoreCompressed(O target, MementoSerializer<O> serializer, byte[] memento) {
        return restoreMemento(target, serializer, memento, true);
    }

    public static <O> boolean restoreUncompressed(O target, MementoSerializer<O> serializer, byte[] memento) {
        return restoreMemento(target, serializer, memento, false);
    }

    private static <O> byte[] saveMemento(O target, MementoSerializer<O> serializer, boolean compressed) {
        var bytesOut = new ByteArrayOutputStream(256);
        // Written to the raw byte stream before any deflater wraps it, so the version stays
        // readable without inflating.
        bytesOut.write(serializer.getVersion());

        Deflater deflater = compressed ? new Deflater(Deflater.BEST_SPEED) : null;
        try {
            OutputStream streamOut = compressed ? new DeflaterOutputStream(bytesOut, deflater) : bytesOut;
            var dataOut = new DataOutputStream(streamOut);

            serializer.saveState(dataOut, target);
            // Closing finishes the deflate stream and flushes its last compressed bytes into
            // bytesOut; calling toByteArray before this would return a cut-off result.
            dataOut.close();

            return bytesOut.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // DeflaterOutputStream.close does not end a Deflater supplied by the caller, so its
            // native memory is released here on both the success and exception paths.
            if (deflater != null) deflater.end();
        }
    }

    public static <O> byte[] saveCompressed(O target, MementoSerializer<O> serializer) {
        return saveMemento(target, serializer, true);
    }

    public static <O> byte[] saveUncompressed(O target, MementoSerializer<O> serializer) {
        return saveMemento(target, serializer, false);
    }
}
