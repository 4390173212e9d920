/*
 * Names puzzles by three non-null strings, which define equality, hashing and order, and turns
 * them into a text form used for keys and display. The factories fix the scheme at "a". Appending
 * segments keeps the scheme but gives a collection with no version. The Parcelable methods write
 * and read the three fields in the same order.
 */
package app.belrara;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Objects;

/**
 * Names a puzzle or a collection of puzzles: a scheme, a path of segments and a version (the
 * line of a puzzle in its file; empty for a collection).
 */
public final class PuzzleUri implements Parcelable, Comparable<PuzzleUri> {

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

    public boolean hasScheme(String scheme) {
        return this.scheme.equals(scheme);
    }

    /**
     * A puzzle of a .cpr file: version is its 1-based line.
     */
    public static PuzzleUri ofVersion(String path, int version) {
        return new PuzzleUri("a", path, String.valueOf(version));
    }

    public PuzzleUri appendSegment(String segment) {
        // Drops any version: scheme "a", path "/easy", version "3" plus "x" gives "a", "/easy/x",
        // "".
        return new PuzzleUri(scheme, path + "/" + segment, "");
    }

    public PuzzleUri appendSegments(String... segments) {
        return new PuzzleUri(scheme, path + "/" + String.join("/", segments), "");
    }

    public String getLastSegment() {
        // "/easy/x" gives "x", and a path with no slash is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Stable across versions of the app: preference keys are made from it.
     */
    public String toUriString() {
        // For example, "a:/easy#3" for a puzzle and "a:/easy" for a collection. BucketHasher
        // hashes this string to pick a cloud slot.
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

    /**
     * Compares as strings, so version "10" sorts before "2". It is consistent with equals because
     * it compares the same three fields.
     */
    private static final Comparator<PuzzleUri> ORDER = Comparator.<PuzzleUri, String>comparing(u -> u.scheme)
            .thenComparing(u -> u.path).thenComparing(u -> u.version);

    @Override
    public int compareTo(PuzzleUri other) {
        return ORDER.compare(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scheme);
        dest.writeString(path);
        dest.writeString(version);
    }

    public static final Creator<PuzzleUri> CREATOR = new Creator<PuzzleUri>() {
        @Override
        public PuzzleUri createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote; a null string would make the constructor
            // throw.
            return new PuzzleUri(in.readString(), in.readString(), in.readString());
        }

        @Override
        public PuzzleUri[] newArray(int size) {
            return new PuzzleUri[size];
        }
    };

    @Override
    public String toString() {
        return toUriString();
    }
}
