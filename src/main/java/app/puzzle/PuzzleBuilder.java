/*
 * Collects a grid puzzle's units (rows, columns, areas, cages and extra sum units), its given
 * digits, variant flags and Kropki restrictions, then hands itself to Board. Each category map
 * sends every cell to the one Cage covering it there, and register rejects a second claim on a
 * cell in the same map. addHyper, addAsterisk and addDiagonals read the grid size from the row and
 * column at Position.A1, so rows and columns must come first; create and createFrom add them at
 * once. build promotes open regions that lie inside a unique unit before making the Board.
 */
package app.puzzle;

import com.mimevel.util.CellPatterns;
import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import app.puzzle.UnitType;

public class PuzzleBuilder {

    final int minDigit;

    final int maxDigit;

    final Map<Position, Cage> rows = new HashMap<>();

    final Map<Position, Cage> columns = new HashMap<>();

    final Map<Position, Cage> areas = new HashMap<>();

    final Map<Position, Cage> cages = new HashMap<>();

    /**
     * Set semantics make repeated add calls harmless; addAsterisk, addHyper and addDiagonals use
     * the result of add to skip re-adding their sum units.
     */
    final Set<Variant> variants = new HashSet<>();

    final Set<Cage> units = new HashSet<>();

    final Map<Position, Integer> values = new HashMap<>();

    /**
     * Null until addRestrictions runs; after that it holds one unmodifiable map of marks per
     * Direction.
     */
    Map<Direction, Map<Position, KropkiType>> restrictions;

    /**
     * minDigit must be zero or above, and maxDigit at or above minDigit.
     */
    public PuzzleBuilder(int minDigit, int maxDigit) {
        if (minDigit < 0) {
            throw new IllegalArgumentException();
        }
        if (maxDigit < minDigit) {
            throw new IllegalArgumentException();
        }

        this.minDigit = minDigit;
        this.maxDigit = maxDigit;
    }

    /**
     * Only the unit that holds the cage's first cell needs checking in each map: a unit containing
     * every cell of the cage must contain that one, and each map holds one unit per cell.
     */
    private boolean subsumedByAny(Cage cage, Set<Map<Position, Cage>> regionSets) {
        Position anchor = cage.first();
        return regionSets.stream()
            .map(rs -> unitAt(anchor, rs))
            .anyMatch(olap -> subsumes(cage, olap));
    }

    private boolean isCovered(Position p) {
        return rows.containsKey(p)
            || columns.containsKey(p)
            || areas.containsKey(p)
            || cages.containsKey(p);
    }

    private boolean hasUnit(Position p) {
        return rows.containsKey(p)
            || columns.containsKey(p)
            || areas.containsKey(p)
            || cages.containsKey(p);
    }

    private static Cage unitAt(Position p, Map<Position, Cage> rs) {
        return rs.get(p);
    }

    private static boolean subsumes(Cage rg, Cage olap) {
        return olap != null && olap.unique &&
            olap.size() >= rg.size() &&
            olap.positions.containsAll(rg.positions);
    }

    /**
     * Both A1 units must exist with equal sizes, otherwise IllegalStateException.
     */
    private int cornerUnitSize() {
        Cage r = rows.get(Position.A1);
        Cage c = columns.get(Position.A1);
        if (r == null || c == null || r.size() != c.size()) {
            throw new IllegalStateException();
        }
        return r.size();
    }

    private void requireCornerSize(int dim) {
        if (cornerUnitSize() != dim) throw new IllegalStateException();
    }

    /**
     * The set must hold one cell per allowed digit, so its sum is the arithmetic series of the
     * range: digits 1 to 9 give (1 + 9) * 9 / 2 = 45.
     */
    private void addSumUnit(Set<Position> ps) {
        int n = ps.size();
        if (n != maxDigit - minDigit + 1) throw new IllegalArgumentException();

        int sum = (minDigit + maxDigit) * n / 2;
        units.add(Cage.builder(ps).withSum(sum));
    }

    /**
     * The cell must lie in some row, column, area or cage.
     */
    private void putRestriction(Map<Direction, Map<Position, KropkiType>> allSpecs, Position p, Direction d, KropkiType type) {
        if (!hasUnit(p)) {
            throw new IllegalArgumentException();
        }
        Map<Position, KropkiType> rs = allSpecs.get(d);
        rs.put(p, type);
    }

    /**
     * Cells claimed before a clash stay in the map when the exception is thrown.
     */
    private PuzzleBuilder register(Cage cage, Map<Position, Cage> map) {

        var bounds = cage.getBounds();
        if (bounds.left < 0) {
            throw new IllegalArgumentException();
        }
        if (bounds.top < 0) {
            throw new IllegalArgumentException();
        }

        // each cell in a region maps back to the region
        for (Position p: cage) {
            Cage existing = map.put(p, cage);
            if (existing != null) {
                throw new IllegalArgumentException("Pos: " + p + "; unit: " + cage);
            }
        }

        return this;
    }

    private static Set<Cage> openUnits(Collection<Cage> regions) {
        return regions.stream().filter(PuzzleBuilder::isOpen).collect(Collectors.toSet());
    }

    private static boolean isOpen(Cage cage) {
        return !cage.unique;
    }

    /**
     * Each open region whose cells all sit inside a unique region of any category is replaced, in
     * each of its cells, by a new Cage with the same type, value and positions and true as third
     * argument; a two-cell cage lying in one unique row is an example. openUnits copies into a new
     * set first, so writing back into rs does not disturb the loop.
     */
    private void promoteSubsumed() {
        var regionSets = new HashSet<Map<Position, Cage>>();
        regionSets.add(cages);
        regionSets.add(rows);
        regionSets.add(columns);
        regionSets.add(areas);
        for (Map<Position, Cage> rs: regionSets) {
            for (Cage rg: openUnits(rs.values())) {
                if (subsumedByAny(rg, regionSets)) {
                    Cage promoted = new Cage(rg.unitType, rg.value, true, rg.positions);
                    for (Position p: promoted) {
                        rs.put(p, promoted);
                    }
                }
            }
        }
    }

    /**
     * The direction is unused; the two-argument shape fits Map.replaceAll.
     */
    private static Map unmodifiable(Direction d, Map specs) {
        return Collections.unmodifiableMap(specs);
    }

    public static PuzzleBuilder create(int dim)
    {
        return createFrom(dim, 1);
    }

    /**
     * Digits run from minDigit to minDigit + dim - 1, so dim 9 with minDigit 0 allows 0 to 8.
     */
    public static PuzzleBuilder createFrom(int dim, int minDigit)
    {
        PuzzleBuilder b = new PuzzleBuilder(minDigit, minDigit + dim - 1);
        b.addRowsAndColumns(dim);
        return b;
    }

    public SortedSet<Position> allCells() {
        var positions = new TreeSet<Position>();
        positions.addAll(rows.keySet());
        positions.addAll(columns.keySet());
        positions.addAll(areas.keySet());
        positions.addAll(cages.keySet());
        return positions;
    }

    public PuzzleBuilder addArea(Cage area) {
        return register(area, areas);
    }

    public PuzzleBuilder addCage(Cage cage) {
        return register(cage, cages);
    }

    public PuzzleBuilder addColumn(Cage column) {
        if (!column.isColumn()) {
            throw new IllegalArgumentException();
        }
        return register(column, columns);
    }

    public PuzzleBuilder addAsterisk() {
        // The size check comes before the variant is recorded, so a grid not sized 9 throws
        // without leaving ASTERISK set.
        requireCornerSize(9);
        if (!variants.add(Variant.ASTERISK))
            return this;  // already added, it's a no-op

        addSumUnit(CellPatterns.outerRing(Position.E5));
        return this;
    }

    public PuzzleBuilder addHyper() {
        requireCornerSize(9);
        if (!variants.add(Variant.HYPER))
            return this;

        // Each square has 9 cells, which addSumUnit accepts only when the digit range spans nine
        // values.
        addSumUnit(CellPatterns.square(Position.B2, 3));
        addSumUnit(CellPatterns.square(Position.B6, 3));
        addSumUnit(CellPatterns.square(Position.F2, 3));
        addSumUnit(CellPatterns.square(Position.F6, 3));

        return this;
    }

    public PuzzleBuilder addKing() {
        variants.add(Variant.KING);
        return this;
    }

    public PuzzleBuilder addKnight() {
        variants.add(Variant.KNIGHT);
        return this;
    }

    /**
     * Each xrs mark is stored on p facing RIGHT and on p.right() facing LEFT with type.asType();
     * each yrs mark likewise facing DOWN and UP with p.down(). A partner cell outside every unit
     * throws, and a later call replaces all earlier restrictions.
     */
    public PuzzleBuilder addRestrictions(Map<Position, KropkiType> xrs, Map<Position, KropkiType> yrs) {
        if (rows.isEmpty() || columns.isEmpty()) {
            throw new IllegalStateException();
        }

        variants.add(Variant.RESTRICTIONS);

        // Every Direction gets a map so putRestriction always finds one.
        Map<Direction, Map<Position, KropkiType>> specs = new HashMap<>();
        for (Direction d: Direction.all()) {
            specs.put(d, new HashMap<>());
        }
        for (var xr: xrs.entrySet()) {
            Position p = xr.getKey();
            KropkiType type = xr.getValue();
            putRestriction(specs, p, Direction.RIGHT, type);
            putRestriction(specs, p.right(), Direction.LEFT, type.asType());
        }
        for (var yr: yrs.entrySet()) {
            Position p = yr.getKey();
            KropkiType type = yr.getValue();
            putRestriction(specs, p, Direction.DOWN, type);
            putRestriction(specs, p.down(), Direction.UP, type.asType());
        }
        specs.replaceAll(PuzzleBuilder::unmodifiable);
        this.restrictions = Collections.unmodifiableMap(specs);

        return this;
    }

    public PuzzleBuilder addDiagonals() {
        // Any square size passes here; both diagonals span size cells, one from Position.A1 with
        // step 1 and one from Position.of(0, size - 1) with step -1.
        int size = cornerUnitSize();
        if (!variants.add(Variant.X))
            return this;

        addSumUnit(CellPatterns.diagonalRange(Position.A1, size, 1));
        addSumUnit(CellPatterns.diagonalRange(Position.of(0, size - 1), size, -1));

        return this;
    }

    public PuzzleBuilder setGiven(Position p, int n) {
        if (n < minDigit) throw new IllegalArgumentException();
        if (n > maxDigit) throw new IllegalArgumentException();
        // Repeating the same given is a no-op and a different one throws; a new given needs a cell
        // that some unit covers.
        Integer existing = values.get(p);
        if (existing != null) {
            if (existing != n) {
                throw new IllegalArgumentException();
            }
            return this;
        }
        if (!isCovered(p)) {
            throw new IllegalArgumentException();
        }
        values.put(p, n);
        return this;
    }

    public PuzzleBuilder addRowsAndColumns(int dim) {
        if (!rows.isEmpty() || !columns.isEmpty()) {
            throw new IllegalStateException();
        }
        // Every line gets the total of the whole digit range whatever dim is; 1 to 9 gives 45.
        int sum = (minDigit + maxDigit) * (maxDigit - minDigit + 1) / 2;
        for (int i = 0; i < dim; i++) {
            addRow(Cage.builder(CellPatterns.rowRange(Position.of(i, 0), dim)).withSum(sum));
        }
        for (int i = 0; i < dim; i++) {
            addColumn(Cage.builder(CellPatterns.columnRange(Position.of(0, i), dim)).withSum(sum));
        }
        return this;
    }

    public PuzzleBuilder addRow(Cage row) {
        if (!row.isRow()) {
            throw new IllegalArgumentException();
        }
        return register(row, rows);
    }

    public PuzzleBuilder addBoxes(int dim) {
        if (!areas.isEmpty()) {
            throw new IllegalStateException();
        }

        // dim 9 gives 3 by 3 boxes and dim 6 gives h 3 and w 2; dim 5 gives 2 and 2, whose product
        // 4 fails the check.
        int h = dim / (int) Math.floor(Math.sqrt(dim));
        int w = dim / h;
        if (h * w != dim || h < 2 || w < 2) {
            throw new IllegalArgumentException();
        }
        int sum = (minDigit + maxDigit) * (maxDigit - minDigit + 1) / 2;
        // For dim 6 the box origins are (0,0), (0,3), (2,0), (2,3), (4,0) and (4,3).
        for (int i = 0; i < dim; i += w) {
            for (int j = 0; j < dim; j += h) {
                Cage area = Cage.builder(CellPatterns.rectangle(Position.of(i, j), h, w))
                    .withSum(sum);
                addArea(area);
            }
        }
        return this;
    }

    public PuzzleBuilder addUnit(Cage unit, UnitType unitType) {
        // BOX, COLOR, DIAGONAL and DOTS throw IllegalArgumentException; any other constant throws
        // IllegalStateException.
        switch (unitType) {
            case ROW: return addRow(unit);
            case COLUMN: return addColumn(unit);
            case CAGE: return addCage(unit);
            case AREA: return addArea(unit);
            case BOX:
            case COLOR:
            case DIAGONAL:
            case DOTS: throw new IllegalArgumentException();
            default: throw new IllegalStateException();
        }
    }

    public Board build() {
        // Promotion changes the category maps before Board reads the builder.
        promoteSubsumed();
        return new Board(this);
    }
}
