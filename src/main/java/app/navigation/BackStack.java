/*
 * Holds a Navigator's history as a list of entries with the last one on top; each entry pairs a
 * location with its own state bundle. The copy constructor gives each entry a new Bundle copy but
 * shares the location objects. The stack is parceled as a count followed by each location's
 * wrapper and bundle, and CREATOR reads them back in the same order.
 */
package app.navigation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The locations of a Navigator, bottom first, each with a state bundle of its own.
 */
final class BackStack implements Parcelable, Iterable<BackStack.BackStackEntry> {
    private final List<BackStackEntry> entries = new ArrayList<>();

    BackStack() {}

    BackStack(BackStack copy) {
        for (BackStackEntry entry : copy.entries)
            entries.add(new BackStackEntry(entry.location, new Bundle(entry.bundle)));
    }

    BackStackEntry top() {
        // Returns null for an empty stack instead of throwing.
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    int size() {
        return entries.size();
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    void removeTop() {
        // The caller must make sure the stack is not empty; on an empty list the index is -1 and
        // ArrayList throws.
        entries.remove(entries.size() - 1);
    }

    void pushLocation(ParcelUtil location) {
        // A pushed location starts with an empty state bundle.
        entries.add(new BackStackEntry(location, new Bundle()));
    }

    void clear() {
        entries.clear();
    }

    @Override
    public Iterator<BackStackEntry> iterator() {
        return entries.iterator();
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entries.size());
        for (BackStackEntry entry : entries) {
            dest.writeParcelable(ParcelUtil.toParcelable(entry.location), flags);
            dest.writeBundle(entry.bundle);
        }
    }

    public static final Creator<BackStack> CREATOR = new ClassLoaderCreator<BackStack>() {
        @Override
        public BackStack createFromParcel(Parcel source, ClassLoader loader) {
            // Without a loader, this class's loader is used so that the wrappers and bundles can
            // still be resolved.
            if (loader == null) loader = BackStack.class.getClassLoader();
            BackStack stack = new BackStack();
            for (int i = source.readInt(); i > 0; i--) {
                // Reads in the order writeToParcel wrote: first the location wrapper, then its
                // bundle.
                ParcelUtil location = ParcelUtil.fromParcelable(source.readParcelable(loader));
                stack.entries.add(new BackStackEntry(location, source.readBundle(loader)));
            }
            return stack;
        }

        @Override
        public BackStack createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public BackStack[] newArray(int size) {
            return new BackStack[size];
        }
    };

    static final class BackStackEntry {
        private final ParcelUtil location;
        private final Bundle bundle;

        BackStackEntry(ParcelUtil location, Bundle bundle) {
            this.location = location;
            this.bundle = bundle;
        }

        ParcelUtil getLocation() {
            return location;
        }

        Bundle getBundle() {
            return bundle;
        }

        @Override
        public String toString() {
            return String.valueOf(location);
        }
    }
}
