/*
 * Describes one navigation step for the listener: the list of directions, the location and bundle
 * to open, and optionally the location and bundle to save. Navigator fills it through save and
 * then open. merge combines a deferred batch into one transition whose directions are concatenated
 * in order. The combined transition opens the last step's target and saves the first step's entry.
 */
package app.navigation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.os.Bundle;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Transition {

    private static final Logger LOG = LoggerFactory.getLogger("Transition");

    private final List<Direction> directions;

    private ParcelUtil saveLocation;
    private Bundle saveBundle;

    private ParcelUtil openLocation;
    private Bundle openBundle;

    Transition(Direction direction) {
        this.directions = Collections.singletonList(direction);
    }

    Transition(List<Direction> directions) {
        this.directions = directions;
    }

    /**
     * Returns null for an empty batch and the same object for a single one. For example, push A to
     * B (save A, open B) followed by back (open A) merges to directions [FORWARD, BACKWARD], with
     * A saved and A opened.
     */
    static Transition merge(List<Transition> transitions) {
        if (transitions.isEmpty()) {
            return null;
        }
        if (transitions.size() == 1) {
            return transitions.get(0);
        }
        final List<Direction> directions = new ArrayList<>();
        for (Transition each : transitions) {
            directions.addAll(each.directions);
        }
        final Transition first = transitions.get(0);
        final Transition last = transitions.get(transitions.size() - 1);
        final Transition result = new Transition(directions);
        result.openLocation = last.openLocation;
        result.openBundle = last.openBundle;
        result.saveLocation = first.saveLocation;
        result.saveBundle = first.saveBundle;
        return result;
    }

    public List<Direction> getDirections() {
        return directions;
    }

    public ParcelUtil getOpenLocation() {
        return openLocation;
    }

    public Bundle getOpenBundle() {
        return openBundle;
    }

    public ParcelUtil getSaveLocation() {
        return saveLocation;
    }

    /**
     * Clears the saved entry's bundle and returns that same bundle for the listener to fill. It
     * throws NullPointerException when no save was recorded, as with back, up, replace, set or
     * restore.
     */
    public Bundle consumeSaveBundle() {
        saveBundle.clear();
        return saveBundle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Transition other = (Transition) o;
        // openLocation is assumed non-null, which dispatch enforces. saveLocation may be null and
        // is compared null-safely.
        return this.directions.equals(other.directions) &&
               this.openLocation.equals(other.openLocation) &&
               Objects.equals(this.saveLocation, other.saveLocation);
    }

    @Override
    public int hashCode() {
        // saveLocation is left out of the hash. Equal transitions still get equal hashes because
        // they already agree on directions and openLocation.
        int result = directions.hashCode();
        result = 31 * result + openLocation.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Transition{" +
               "directions=" + directions +
               ", saveLocation=" + saveLocation +
               ", openLocation=" + openLocation +
               '}';
    }

    /**
     * The entry must be non-null. Navigator only calls this after the stack has a top.
     */
    void open(BackStack.BackStackEntry entry) {
        LOG.debug("open {}", entry.getLocation());
        openLocation = entry.getLocation();
        openBundle = entry.getBundle();
    }

    void save(BackStack.BackStackEntry entry) {
        if (entry != null) {
            LOG.debug("save {}", entry.getLocation());
            saveLocation = entry.getLocation();
            saveBundle = entry.getBundle();
        }
    }

}
