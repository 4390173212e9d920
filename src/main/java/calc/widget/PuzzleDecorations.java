/*
 * Holds display decorations for each cell and each value, and blends two such sets for animated
 * transitions. A Builder fills a DecorationStore that maps each position to its values'
 * ValueDecoration, and build wraps that store. interpolate crosses one set into another: a value
 * on only one side fades in or out, and a value on both sides shows the new type in front of the
 * old one.
 */
package calc.widget;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import app.candidates.CandidateSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PuzzleDecorations {

    /**
     * Built from a fresh builder, so hasDecorations is false for it.
     */
    public static final PuzzleDecorations EMPTY = new Builder().build();

    private final DecorationStore store;

    private PuzzleDecorations(Builder builder) {
        // The builder's store is kept, not copied, so adds made to the same builder after build
        // still show in this instance.
        this.store = builder.store;
    }

    /**
     * A factor at or past either end returns the given instance itself, so no new store is built.
     */
    static PuzzleDecorations interpolate(PuzzleDecorations left, PuzzleDecorations right, float factor) {
        if (factor >= 1f)
            return right;

        if (factor <= 0f)
            return left;

        var interpolatedStore = DecorationStore.interpolate(left.store, right.store, factor);

        return new PuzzleDecorations(interpolatedStore);
    }

    /**
     * Returns null when the cell has no entry for this value.
     */
    public ValueDecoration getDecoration(Position position, int value) {
        return store.get(position, value);
    }

    public boolean hasDecorations() {
        return !store.decorations.isEmpty();
    }

    public boolean containsCell(Position position) {
        return store.decorations.containsKey(position);
    }

    @Override
    public String toString() {
        return "BelraRaDecorations{" +
                "valueDecorations=" + store +
                '}';
    }

    private PuzzleDecorations(DecorationStore store) {
        this.store = store;
    }

    public enum DecorationType {
        ADDED, MARKED, REMOVED, SOLVED
    }

    /**
     * Holds the type drawn at alpha, plus the type it replaces when both sides of a blend had one;
     * decorations from the Builder use full alpha 255 and no background.
     */
    public static final class ValueDecoration {
        public final DecorationType foregroundType;
        public final DecorationType backgroundType;
        public final int alpha;

        private ValueDecoration(DecorationType foregroundType, DecorationType backgroundType, int alpha) {
            this.foregroundType = foregroundType;
            this.backgroundType = backgroundType;
            this.alpha = alpha;
        }

        private ValueDecoration(DecorationType type) {
            this.foregroundType = type;
            this.backgroundType = null;
            this.alpha = 255;
        }

        private ValueDecoration(DecorationType type, int alpha) {
            this.foregroundType = type;
            this.backgroundType = null;
            this.alpha = alpha;
        }

        @Override
        public String toString() {
            return "ValueDecoration{" +
                    "foregroundType=" + foregroundType +
                    ", backgroundType=" + backgroundType +
                    ", alpha=" + alpha +
                    '}';
        }
    }

    public static final class Builder {
        private final DecorationStore store;

        public Builder() {
            this.store = new DecorationStore();
        }

        /**
         * A later add for the same position and value replaces the earlier decoration.
         */
        public Builder add(Position position, int value, DecorationType type) {
            store.put(position, value, type);
            return this;
        }

        public Builder addAll(Position position, CandidateSet candidates, DecorationType type) {
            for (var v : candidates)
                store.put(position, v, type);
            return this;
        }

        public PuzzleDecorations build() {
            return new PuzzleDecorations(this);
        }
    }

    private static final class DecorationStore {
        private final Map<Position, Map<Integer, ValueDecoration>> decorations = new HashMap<>();

        /**
         * An empty map for an unknown cell lets interpolation treat a missing cell like one with
         * no values.
         */
        private Map<Integer, ValueDecoration> decorationsAt(Position position) {
            var m = decorations.get(position);
            return m == null ? Collections.emptyMap() : m;
        }

        private static ValueDecoration interpolateDecoration(ValueDecoration left, ValueDecoration right, float factor) {
            // A factor of 0.4 gives alpha 102: a value only on the right fades in at 102, one only
            // on the left fades out at 153, and one on both shows the right type at 102 over the
            // left type.
            var alpha = Math.round(factor * 255);

            if (left == null) {
                // interpolateMap only passes keys from the union of both maps, so at least one
                // side is present there.
                if (right == null)
                    throw new IllegalStateException();
                return new ValueDecoration(right.foregroundType, alpha);
            } else if (right == null) {
                return new ValueDecoration(left.foregroundType, 255 - alpha);
            } else {
                return new ValueDecoration(right.foregroundType, left.foregroundType, alpha);
            }
        }

        public static DecorationStore interpolate(DecorationStore left, DecorationStore right, float factor) {
            var result = new DecorationStore();

            // Covers cells from either side; a cell that is only on the left keeps fading entries
            // until the factor reaches 1.
            for (var p : Sets.union(left.cells(), right.cells())) {
                var l = left.decorationsAt(p);
                var r = right.decorationsAt(p);
                var map = interpolateMap(l, r, factor);
                result.decorations.put(p, map);
            }

            return result;
        }

        private static Map<Integer, ValueDecoration> interpolateMap(Map<Integer, ValueDecoration> left, Map<Integer, ValueDecoration> right, float factor) {
            var map = new HashMap<Integer, ValueDecoration>();

            for (var v : Sets.union(left.keySet(), right.keySet())) {
                var l = left.get(v);
                var r = right.get(v);
                var result = interpolateDecoration(l, r, factor);
                map.put(v, result);
            }

            return map;
        }

        /**
         * The key is ignored; the parameter only gives the shape that computeIfAbsent expects.
         */
        private static Map<Integer, ValueDecoration> newMap(Position p) {
            return new HashMap<>();
        }

        /**
         * Live key view of the map, not a copy.
         */
        private Set<Position> cells() {
            return decorations.keySet();
        }

        public void put(Position position, int value, DecorationType type) {
            // Creates a cell's map on first use and replaces any decoration already stored for
            // this value.
            decorations.computeIfAbsent(position, DecorationStore::newMap).put(value, new ValueDecoration(type));
        }

        public ValueDecoration get(Position position, int value) {
            var m = decorations.get(position);
            return m == null ? null : m.get(value);
        }

        @Override
        public String toString() {
            return "ValueDecorations{" +
                    "decorations=" + decorations +
                    '}';
        }
    }
}
