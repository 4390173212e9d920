/*
 * Immutable pairing of a base hash and a dirty flag; the one-argument constructor sets dirty to
 * false, and toString prints both fields.
 */
package com.mimevel.cloudsync;

public class LocalMetaData {
    private final String baseHash;
    private final boolean dirty;

    public LocalMetaData(String baseHash) {
        this(baseHash, false);
    }

    public LocalMetaData(String baseHash, boolean dirty) {
        this.baseHash = baseHash;
        this.dirty = dirty;
    }

    public String getBaseHash() {
        return baseHash;
    }

    public boolean getDirty() {
        return dirty;
    }

    @Override
    public String toString() {
        return "LocalMetaData{" +
                "baseHash='" + baseHash + '\'' +
                ", dirty=" + dirty +
                '}';
    }
}
