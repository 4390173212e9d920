package app.belrara;

import java.util.Objects;

/**
 * Names a puzzle or a collection of puzzles: a scheme, a path of segments and a version (the
 * line of a puzzle in its file; empty for a collection).
 */
public final class PuzzleUri {

    public final String scheme;
    public final String path;
    public final String version;

    public PuzzleUri(String scheme, String path, String version) {
        this.scheme = Objects.requireNonNull(scheme);
        this.path = Objects.requireNonNull(path);
        this.version = Objects.requireNonNull(version);
    }

    public static PuzzleUri ofBase(String path) {
        return new PuzzleUri("a", path, "");
    }

    /**
     * Stable across versions of the app: preference keys are made from it.
     */
    public String toUriString() {
        return version.isEmpty() ? scheme + ":" + path : scheme + ":" + path + "#" + version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PuzzleUri)) return false;
        PuzzleUri other = (PuzzleUri) o;
        return scheme.equals(other.scheme) && path.equals(other.path) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, path, version);
    }

    @Override
    public String toString() {
        return toUriString();
    }
}
