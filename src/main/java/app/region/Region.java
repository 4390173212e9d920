/*
 * Copies a set of cells into a list sorted by Position's natural order, so a region is both a set
 * and indexable through get.
 */
package app.region;

import com.mimevel.util.Position;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The cells of one region read by ConstraintParser, in row-first order.
 */
public final class Region extends AbstractSet<Position> {
    private final List<Position> cells;

    Region(Set<Position> cells) {
        // The TreeSet drops duplicates and sorts before the copy.
        this.cells = new ArrayList<>(new TreeSet<>(cells));
    }

    public Position get(int index) {
        return cells.get(index);
    }

    @Override
    public Iterator<Position> iterator() {
        return cells.iterator();
    }

    @Override
    public int size() {
        return cells.size();
    }
}
