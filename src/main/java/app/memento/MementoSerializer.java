/*
 * Base for the per-type codecs that Mementos drives: getVersion becomes the first byte of each
 * memento, restoreState gets that stored version so it can read older layouts, and
 * onInvalidVersion runs when a restore is rejected or fails.
 */
package app.memento;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class MementoSerializer<O> {
    private final int version;

    public MementoSerializer(int version) {
        this.version = version;
    }

    public final int getVersion() {
        return version;
    }

    public abstract void restoreState(DataInput in, int originalVersion, O target) throws IOException;

    public void onInvalidVersion(int originalVersion, O target) {
        // do nothing by default
    }

    public abstract void saveState(DataOutput out, O source) throws IOException;
}
