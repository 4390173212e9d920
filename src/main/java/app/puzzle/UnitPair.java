package app.puzzle;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Two units of a board that share at least one cell.
 */
public final class UnitPair {
    public final Cage unit1;
    public final Cage unit2;
    /** The cells both units hold. */
    public final SortedSet<Position> shared;
    /** The cells of unit1 outside unit2. */
    public final Set<Position> only1;
    /** The cells of unit2 outside unit1. */
    public final Set<Position> only2;

    private UnitPair(Cage unit1, Cage unit2, SortedSet<Position> shared) {
        this.unit1 = unit1;
        this.unit2 = unit2;
        this.shared = shared;
        this.only1 = Sets.difference(unit1.positions, unit2.positions);
        this.only2 = Sets.difference(unit2.positions, unit1.positions);
    }

    public int count() {
        return shared.size();
    }

    /**
     * Every unordered pair of distinct units of the board that overlap.
     */
    public static List<UnitPair> of(Board board) {
        List<Cage> units = new ArrayList<>(board.getAllRegions());
        List<UnitPair> pairs = new ArrayList<>();
        for (int i = 0; i < units.size(); i++) {
            for (int j = i + 1; j < units.size(); j++) {
                Cage a = units.get(i);
                Cage b = units.get(j);
                Set<Position> common = Sets.intersection(a.positions, b.positions);
                if (!common.isEmpty()) {
                    pairs.add(new UnitPair(a, b, Sets.toSortedSet(common)));
                }
            }
        }
        return pairs;
    }
}
