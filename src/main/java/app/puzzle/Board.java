/*
 * Models a puzzle grid: a Board builds a rectangular array of Cells and the regions that hold them
 * (rows, columns, boxes, cages and extra units) from a PuzzleBuilder, then derives candidates,
 * conflicts, solved regions and validity from the placed values. Cell edits go through
 * Cell.setState, and bulk candidate updates write candidates directly; both end in invalidate,
 * which drops the lazily computed region caches, conflict and validity results and digit peers,
 * then notifies listeners. Each region's digit combinations come from Cage.tuples and are narrowed
 * by placed values and by exclusions into allowed sets, which feed candidate computation. The copy
 * constructor shares layout and combination caches but rebuilds every cell. SERIALIZER saves and
 * restores cell states, exclusions and differing cells, keyed by position and region index.
 */
package app.puzzle;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;
import app.memento.MementoSerializer;
import app.memento.Mementos;
import com.mimevel.util.BufferedIterator;
import com.mimevel.util.CellPatterns;
import com.mimevel.util.Direction;
import com.mimevel.util.Position;
import com.mimevel.util.Sets;
import com.mimevel.util.UniqueList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class Board {

    /**
     * A grid square with a position, editable and given flags, a placed value (-1 for none) and a
     * candidate set. As an inner class it reads the enclosing board's regions, restrictions and
     * caches to answer peer and candidate questions.
     */
    public final class Cell {

        private final Position position;
        private final boolean editable;
        private final boolean given;
        private final CandidateOps candidates;
        /**
         * -1 means no value. setState keeps a placed value and candidates apart, so a valued cell
         * always has an empty candidate set.
         */
        private int value;

        /**
         * Builds a cell that is in no region: not editable, not given, with no value and no
         * candidates. It fills gaps in the grid, and getCellAt returns one for an out-of-bounds
         * lookup.
         */
        Cell(Position position) {
            this.position = position;
            this.editable = false;
            this.given = false;
            this.value = -1;
            this.candidates = new CandidateOps();
        }

        /**
         * Builds a cell for a position that belongs to some region. Any value other than -1 makes
         * it a given, and setState then refuses to change it.
         */
        Cell(Position position, int value) {
            this.position = position;
            this.editable = true;
            this.given = value != -1;
            this.value = value;
            this.candidates = new CandidateOps();
        }

        /**
         * Used by copyCells for Board(Board). Position and flags are taken over, and the cell gets
         * its own CandidateOps built from the source's candidates.
         */
        Cell(Cell from) {
            this.position = from.position;
            this.editable = from.editable;
            this.given = from.given;
            this.value = from.value;
            this.candidates = new CandidateOps(from.candidates);
        }

        /**
         * Peers are the other cells of each unique region holding this cell, plus its knight and
         * king extra peers. They are computed once per position and kept in peerCache, which board
         * copies share because it depends only on layout.
         */
        public Set<Position> getPeers() {
            return peerCache.computeIfAbsent(position, this::computePeers);
        }

        public Position getPosition() {
            return position;
        }

        /**
         * Throws for positions in no region, such as gap cells, because regionsByCell has keys
         * only for region positions.
         */
        public Set<Cage> getRegions() {
            Set<Cage> regions = regionsByCell.get(position);
            if (regions == null) {
                throw new IllegalArgumentException();
            }
            return regions;
        }

        /**
         * Like the three lookups after it, this scans one region group through findRegion and
         * returns null when the cell is in no region of that group.
         */
        public Cage getRowRegion() {
            return findRegion(rowRegions);
        }

        public Cage getColumnRegion() {
            return findRegion(columnRegions);
        }

        public Cage getBoxRegion() {
            return findRegion(boxRegions);
        }

        public Cage getCage() {
            return findRegion(cages);
        }

        public int getValue() {
            return value;
        }

        public Board getBoard() {
            return Board.this;
        }

        /**
         * Filtered from the board's extra regions on every call; the result is not cached.
         */
        public Set<Cage> getExtraRegions() {
            return Board.this.getExtraRegions().stream()
                    .filter(this::isInRegion)
                    .collect(Collectors.toSet());
        }

        public CandidateOps copyCandidates() {
            return new CandidateOps(candidates);
        }

        public boolean hasCandidates() {
            return !candidates.isEmpty();
        }

        /**
         * Starts from the current candidates, or from the full digit range when there are none. It
         * intersects with getAllowed of each region holding the cell, removes values placed in
         * extra peers, and keeps only digits that restrictions allow next to placed neighbours.
         * For example, with digits 1..9, no pencil marks and a row whose remaining combinations
         * allow only {2,4,7}, the result is at most {2,4,7}.
         */
        public CandidateSet computeCandidates() {
            CandidateOps result;
            if (candidates.isEmpty()) {
                result = new CandidateOps(allDigits);
            } else {
                result = new CandidateOps(candidates);
            }
            for (Cage region : getRegions()) {
                result.intersect(Board.this.getAllowed(region));
            }
            excludeExtraValues(result);
            excludeRestrictions(result);
            return result;
        }

        public CandidateSet getBasicCandidates() {
            return getCandidatesFor(RuleCategories.ALL);
        }

        /**
         * A cell without candidates yields CandidateSet.EMPTY, so this never adds pencil marks.
         * Otherwise a copy of the candidates is narrowed by collectReasons for the given
         * categories, and the cell itself is left unchanged.
         */
        public CandidateSet getCandidatesFor(Set<RuleCategory> categories) {
            if (candidates.isEmpty()) {
                return CandidateSet.EMPTY;
            }
            CandidateOps result = new CandidateOps(candidates);
            return collectReasons(categories, result);
        }

        /**
         * Same as getCandidatesFor with RuleCategories.BASIC, so it also returns the empty set for
         * a cell without candidates.
         */
        public CandidateSet getExtraCandidates() {
            return getCandidatesFor(RuleCategories.BASIC);
        }

        /**
         * Unlike getCandidatesFor, a cell without candidates starts from the full digit range, so
         * the result shows what the chosen rule categories alone leave open.
         */
        public CandidateSet getReasonCandidates(Set<RuleCategory> categories) {
            CandidateOps result = new CandidateOps(candidates.isEmpty() ? allDigits : candidates);
            return collectReasons(categories, result);
        }

        /**
         * Positions with no knight or king peers have no entry in extraPeers and get an empty set.
         */
        public Set<Position> getExtraPeers() {
            Set<Position> peers = extraPeers.get(position);
            return peers == null ? Collections.emptySet() : peers;
        }

        /**
         * Only valid for a digit that is still a candidate here. The answer is cached per digit
         * and position in digitPeers, which invalidate clears on every change because it depends
         * on other cells' candidates.
         */
        public Set<Position> getDigitPeers(int digit) {
            if (!candidates.contains(digit))
                throw new IllegalArgumentException();
            return digitPeers.computeIfAbsent(digit, Cell::newDigitPeerMap).computeIfAbsent(position, pos -> computeDigitPeersOf(digit, pos));
        }

        public Cell getNeighbour(Direction direction) {
            return getCell(position.step(direction));
        }

        /**
         * Asks this cell's restriction toward the neighbour which digits may sit beside
         * neighbourValue. If the neighbour's own value is among them and both cells share a unique
         * region, that value is removed, because it cannot repeat there. Example: if neighbors
         * gives {4,5,6} for 5 and both cells are in one unique row, the result is {4,6}.
         */
        public CandidateSet getNeighbourCandidates(Direction direction, int neighbourValue) {
            CandidateSet cands = getRestriction(direction).neighbors(neighbourValue, allDigits);
            if (cands.contains(neighbourValue) && sharesSpecialRegion(direction)) {
                CandidateOps op = new CandidateOps(cands);
                op.remove(neighbourValue);
                return op;
            }
            return cands;
        }

        /**
         * Reports KropkiType.NONE when the board has no restrictions at all, and when this
         * position has no entry for the direction.
         */
        public KropkiType getRestriction(Direction direction) {
            return restrictions == null ? KropkiType.NONE : restrictions.get(direction).getOrDefault(position, KropkiType.NONE);
        }

        /**
         * True when the neighbour shares at least one unique region with this cell, so the two
         * cells may not hold the same digit.
         */
        private boolean sharesSpecialRegion(Direction direction) {
            Cell neighbour = getNeighbour(direction);
            Set<Cage> sharedRegions = Sets.intersection(getRegions(), neighbour.getRegions());
            return sharedRegions.stream().anyMatch(Cell::isSpecialRegion);
        }

        public boolean hasValue() {
            return value != -1;
        }

        public boolean isEditable() {
            return editable;
        }

        /**
         * Modifiable means editable and not given; only such cells pass the first check in
         * setState.
         */
        public boolean isModifiable() {
            return editable && !given;
        }

        public boolean isModifiableEmpty() {
            return Board.isModifiableEmpty(this);
        }

        /**
         * Package-visible so that colouring code can assign it directly; it stays -1 until then.
         */
        int colorIndex = -1;

        public boolean isGiven() {
            return given;
        }

        /**
         * The palette index of the colour of this cell's cage (set by CageColors), -1 for none.
         */
        public int getColorIndex() {
            return colorIndex;
        }

        /**
         * Empty requires both no value and no candidates, so a cell with pencil marks counts as
         * not empty.
         */
        public boolean isEmpty() {
            return value == -1 && candidates.isEmpty();
        }

        /**
         * Compares only value and candidates, not position or flags. Board.equals relies on this
         * through Arrays.deepEquals after hasSameLayout has already compared the flags.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Cell spot = (Cell) o;
            return value == spot.value &&
                    candidates.equals(spot.candidates);
        }

        @Override
        public String toString() {
            return "Spot{" +
                    "position=" + position +
                    ", value=" + value +
                    ", candidates=" + candidates +
                    '}';
        }

        /**
         * Uses the same two fields as equals. For value -1 the shift gives 0xFFFF0000 before the
         * XOR with the candidate hash.
         */
        @Override
        public int hashCode() {
            return (value << 16) ^ candidates.hashCode();
        }

        /**
         * Returns the live candidate object, which setState and applyUpdates change in place;
         * copyCandidates gives a snapshot instead.
         */
        public CandidateSet getCandidateSet() {
            return candidates;
        }

        public boolean hasCandidate(int digit) {
            return candidates.contains(digit);
        }

        /**
         * Placing a value clears the candidates, and clearValue and setCandidates clear the value,
         * so each state change sets both at once.
         */
        public void setValue(int value) {
            setState(value, CandidateSet.EMPTY);
        }

        public void clearValue() {
            setState(-1, CandidateSet.EMPTY);
        }

        public void setCandidates(CandidateSet candidates) {
            setState(-1, candidates);
        }

        /**
         * Requires a cell with no value. It removes the digit from the candidates when present and
         * does nothing otherwise; the change goes through setCandidates, so it is invalidated and
         * listeners hear of it.
         */
        public void tryValue(int digit) {
            if (value != -1) {
                throw new IllegalStateException();
            }
            if (candidates.contains(digit)) {
                CandidateOps alt = new CandidateOps(candidates);
                alt.remove(digit);
                setCandidates(alt);
            }
        }

        /**
         * Requires a cell with no value. It adds the digit to the candidates when absent and
         * leaves them unchanged when the digit is already there.
         */
        public void clearCandidate(int digit) {
            if (value != -1) {
                throw new IllegalStateException();
            }
            if (!candidates.contains(digit)) {
                CandidateOps alt = new CandidateOps(candidates);
                alt.add(digit);
                setCandidates(alt);
            }
        }

        /**
         * Decodes a word written by packState: the low 16 bits hold the value (0xFFFF for none)
         * and the high 16 bits the candidate mask. A given cell must match its stored value and
         * carry no mask. Otherwise 0xFFFF restores the candidates (mask 0 means none), and any
         * other value is placed, which must come with mask 0. Example: 0x00000007 places 7, and
         * 0x0000FFFF clears the cell.
         */
        public void unpackState(int state) {
            int value = state & 0xFFFF;
            // The unsigned shift keeps a mask whose top bit is set from turning negative.
            int mask = state >>> 16;
            if (given) {
                if (value != this.value || mask != 0) {
                    throw new IllegalArgumentException();
                }
            } else if (value == 0xFFFF) {
                if (mask == 0) {
                    setCandidates(CandidateSet.EMPTY);
                } else {
                    setCandidates(CandidateOps.fromMask(mask));
                }
            } else {
                if (mask != 0) {
                    throw new IllegalStateException();
                }
                setValue(value);
            }
        }

        /**
         * Inverse of unpackState. A valued cell has no candidates, so a value of 7 packs to 7, and
         * an empty cell with no candidates packs to 0xFFFF. The mask is shifted left by 16, so
         * only its low 16 bits survive for unpackState to read back.
         */
        public int packState() {
            int state = this.value == -1 ? 0xFFFF : this.value;
            int candidatesMask = this.candidates.toMask();
            return state | (candidatesMask << 16);
        }

        /**
         * Returns the sum of the cage that holds this cell, or -1 if there is none.
         */
        public int getCageSum() {
            // Cage sums are computed on first use from the cages and kept until
            // setCageSums is called again.
            if (cageSums == null) {
                setCageSums(CageSums.compute(cages));
            }
            return cageSums.getOrDefault(position, -1);
        }

        /**
         * Sets value and candidates of a modifiable cell and notifies the board of the change.
         */
        private void setState(int newValue, CandidateSet newCandidates) {
            if (!editable || given) {
                throw new IllegalArgumentException();
            }
            // An unchanged state returns before any check or invalidation, so a no-op call does
            // not notify listeners.
            if (value == newValue && candidates.equals(newCandidates)) {
                return;
            }
            // With digits 1..9, values 0 and 10 are rejected here; -1, meaning no value, is always
            // accepted.
            if (newValue != -1 && (newValue < minValue || newValue > maxValue)) {
                throw new IllegalArgumentException();
            }
            // A placed value and candidates are mutually exclusive; the public setters always pass
            // one of them empty.
            if (newValue != -1 && !newCandidates.isEmpty()) {
                throw new IllegalArgumentException();
            }
            if (!newCandidates.isEmpty() && (newCandidates.min() < minValue || newCandidates.max() > maxValue)) {
                throw new IllegalArgumentException();
            }
            // Only a value change clears region caches, conflicts and validity. A candidate-only
            // change still drops the cell's differing mark, clears digit peers and notifies
            // listeners.
            boolean valueChanged = value != newValue;
            value = newValue;
            candidates.assign(newCandidates);
            invalidate(position, valueChanged);
        }

        /**
         * Adapter with the shape computeIfAbsent needs; the position it receives is this cell's
         * own.
         */
        private Set<Position> computeDigitPeersOf(int digit, Position position) {
            return computeDigitPeers(digit);
        }

        private Set<Position> computePeers(Position position) {
            return computeAllPeers();
        }

        /**
         * Creates a digit's position map in digitPeers the first time that digit is asked about.
         */
        private static Map<Position, Set<Position>> newDigitPeerMap(Integer d) {
            return new HashMap<>();
        }

        private boolean isInRegion(Cage region) {
            return region.contains(position);
        }

        private Cage findRegion(Set<Cage> regions) {
            return regions.stream()
                    .filter(region -> region.contains(position))
                    .findFirst()
                    .orElse(null);
        }

        /**
         * A unique region forbids repeated digits. Only such regions make cells peers, exclude
         * placed values or count in duplicate conflicts.
         */
        private static boolean isSpecialRegion(Cage region) {
            return region.unique;
        }

        /**
         * Removes from alt, in place, the value of each placed extra peer.
         */
        private void excludeExtraValues(CandidateOps alt) {
            for (Position peer : getExtraPeers()) {
                Cell cell = getCell(peer);

                if (cell.hasValue()) {
                    alt.remove(cell.getValue());
                }
            }
        }

        private void excludeRestrictions(CandidateOps alt) {
            if (restrictions != null) {
                for (Direction d : Direction.all()) {
                    excludeRestriction(alt, d);
                }
            }
        }

        /**
         * Excludes nothing when there is no restriction in that direction or the neighbour has no
         * value. Otherwise alt is narrowed to the digits the restriction allows beside the
         * neighbour's value. Off-grid neighbours come from getCellAt as valueless cells, so they
         * never restrict.
         */
        private void excludeRestriction(CandidateOps alt, Direction d) {
            KropkiType kt = getRestriction(d);
            if (kt == KropkiType.NONE) {
                return;
            }
            Cell neighbour = getNeighbour(d);
            if (!neighbour.hasValue()) {
                return;
            }
            CandidateSet neighbours = kt.neighbors(neighbour.getValue(), allDigits);
            alt.intersect(neighbours);
        }

        /**
         * Only unique regions exclude their placed values. A null region, which findRegion returns
         * when the cell is in no region of a group, is skipped.
         */
        private void excludeRegion(Cage rc, CandidateOps alt) {
            if (rc == null || !rc.unique)
                return;

            for (Position pp : rc) {
                Cell cell = getCell(pp);

                if (cell.hasValue()) {
                    alt.remove(cell.getValue());
                }
            }
        }

        /**
         * Reads regionsByCell directly and gathers every cell of each unique region holding this
         * position, plus the extra peers. The cell itself is removed at the end because it belongs
         * to each of its own regions.
         */
        private Set<Position> computeAllPeers() {
            Set<Position> peers = new HashSet<Position>();
            for (Cage r : regionsByCell.get(position)) {
                if (r.unique) {
                    peers.addAll(r.positions);
                }
            }
            peers.addAll(getExtraPeers());
            peers.remove(position);
            return Collections.unmodifiableSet(peers);
        }

        /**
         * Peers of this cell that still have the digit as a candidate.
         */
        private Set<Position> computeDigitPeers(int digit) {
            // Reads other cells' current candidates, which is why the result lives only until the
            // next invalidate.
            return getPeers().stream()
                    .filter(peer -> getCell(peer).hasCandidate(digit))
                    .collect(Collectors.toSet());
        }

        /**
         * Each category present applies one kind of exclusion to alt in place: BASIC removes
         * placed values of the unique row, column, box and cage; EXTRAS those of unique extra
         * regions containing the cell; CONFLICTS the values of extra peers; RESTRICTIONS the
         * restriction limits. The returned set is alt itself.
         */
        private CandidateSet collectReasons(Set<RuleCategory> categories, CandidateOps alt) {
            if (categories.contains(RuleCategory.BASIC)) {
                excludeRegion(getRowRegion(), alt);
                excludeRegion(getColumnRegion(), alt);
                excludeRegion(getBoxRegion(), alt);
                excludeRegion(getCage(), alt);
            }

            if (categories.contains(RuleCategory.EXTRAS)) {
                for (Cage r : extraRegions) {
                    if (r.contains(position)) {
                        excludeRegion(r, alt);
                    }
                }
            }

            if (categories.contains(RuleCategory.CONFLICTS)) {
                excludeExtraValues(alt);
            }

            if (categories.contains(RuleCategory.RESTRICTIONS)) {
                excludeRestrictions(alt);
            }
            return alt;
        }

    }

    /**
     * Called synchronously from invalidate after each board change, on the thread that made the
     * change.
     */
    public interface BoardListener {
        void onBoardChanged(Board board);
    }

    /**
     * An iterable over the cells of this board, that allows convenient iterating over subsets of cells.
     */
    public final class CellIterable implements Iterable<Cell> {

        /**
         * Decides which cells the iteration yields; each factory method below passes one of the
         * static predicates.
         */
        private final Predicate<Cell> filter;

        CellIterable(Predicate<Cell> filter) {
            this.filter = filter;
        }

        @Override
        public Iterator<Cell> iterator() {
            return new CellIterator();
        }

        /**
         * Builds a sequential, ordered stream over a fresh iterator, so cells come in row-major
         * order.
         */
        public Stream<Cell> stream() {
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED), false);
        }

        /**
         * Walks the grid row by row. row and col advance before the filter test, so the next call
         * resumes after the cell just returned; with width 9, leaving row 0 column 8 moves to row
         * 1 column 0. Returns null once row reaches height.
         */
        private class CellIterator extends BufferedIterator<Cell> {
            private int row;
            private int col;

            @Override
            protected Cell computeNext() {
                while (row < height) {
                    Cell cell = cells[row][col];
                    if (++col == width) {
                        col = 0;
                        ++row;
                    }
                    if (filter.test(cell)) {
                        return cell;
                    }
                }
                return null;
            }
        }
    }

    /**
     * Shared filters for the CellIterable factories; each is stateless, so one instance serves all
     * boards.
     */
    private static final Predicate<Cell> MODIFIABLE_CELLS = Cell::isModifiable;
    private static final Predicate<Cell> EDITABLE_CELLS = Cell::isEditable;

    private static final Predicate<Cell> MODIFIABLE_VALUED_CELLS = Board::isModifiableValued;

    private static final Predicate<Cell> MODIFIABLE_EMPTY_CELLS = Board::isModifiableEmpty;

    private static final Predicate<Cell> EDITABLE_VALUED_CELLS = Board::isEditableValued;

    private final PuzzleType variant;

    private final int width;
    private final int height;
    private final int minValue;
    private final int maxValue;
    /**
     * The digit range minValue..maxValue as a candidate set, for example 1..9, used as the
     * starting or full set in candidate calculations.
     */
    private final CandidateSet allDigits;

    /**
     * Remaining combinations per cage after placed values and exclusions. It belongs to this board
     * and is cleared per cage by clearRegionCache.
     */
    private final Map<Cage, UniqueList<Digit>> availableCache = new HashMap<>();
    /**
     * Combinations ruled out per cage. removeExclusion and clearExclusions drop a cage's entry
     * once it would be empty, so stored sets are never empty.
     */
    private final Map<Cage, Set<Digit>> exclusions = new HashMap<>();

    /**
     * Keyed by identity, so lookups match the exact Cage objects; getAllowed caches only regions
     * found in allRegions.
     */
    private final Map<Cage, CandidateSet> allowedCache = new IdentityHashMap<>();

    private final Map<Cage, CandidateSet> disallowedCache = new IdentityHashMap<>();

    private final Set<Cage> rowRegions;
    private final Set<Cage> columnRegions;
    private final Set<Cage> boxRegions;
    private final Set<Cage> cages;
    private final Set<Cage> extraRegions;
    /**
     * Every distinct region in index order: rows, columns, boxes, extra regions, then cages.
     */
    private final Set<Cage> allRegions;

    /**
     * Per digit, the peers of each position that still have that digit as a candidate; cleared on
     * every invalidate.
     */
    private final Map<Integer, Map<Position, Set<Position>>> digitPeers = new HashMap<>();

    /**
     * Every region holding each position. Its key set is the set of editable positions, and it
     * sets the board's width and height.
     */
    private final Map<Position, Set<Cage>> regionsByCell;
    /**
     * Index of each region in allRegions order, used by the serializer to name regions.
     */
    private final Map<Cage, Integer> regionIndices;
    private final Map<Cage, UniqueList<Digit>> combinationCache;
    private final Map<Cage, UniqueList<Digit>> valueCache;

    /**
     * Indexed [row][column], height rows of width cells, including non-editable gap cells.
     */
    private final Cell[][] cells;
    private final Set<Variant> rules;

    /**
     * Extra peer positions of each position, from the knight and king rules.
     */
    private final Map<Position, Set<Position>> extraPeers;

    /**
     * A cache of the peers for a given position.
     */
    private final Map<Position, Set<Position>> peerCache;

    /**
     * Looked up by direction, then by position; getRestriction treats a null map as no
     * restrictions.
     */
    private final Map<Direction, Map<Position, KropkiType>> restrictions;

    /**
     * Only cells that differ (solution vs non-solution) are present in this set.
     */
    private final Set<Position> differingCells = new HashSet<>();

    /**
     * null means not computed since the last value change; checkValidity fills it.
     */
    private Boolean validCache;
    private Set<Position> conflictCells;
    private Set<Cage> solvedRegions;
    private Set<Cage> invalidRegions;

    /**
     * Created by the first addListener; board copies start with none.
     */
    private CopyOnWriteArrayList<BoardListener> listeners;

    /**
     * Computed on first use by UnitPair.of and then reused.
     */
    private List<UnitPair> deductions;

    /**
     * Cage sum per position, filled by setCageSums; getCageSum computes it on first use.
     */
    private Map<Position, Integer> cageSums;

    /**
     * Field order matters. extraRegions must be set before buildRegionsByCell, which reads it;
     * regionsByCell before width, height and cells; PuzzleType.of receives this before cells
     * exist; and createCells before buildExtraPeers, which iterates the editable cells.
     */
    Board(PuzzleBuilder builder) {
        minValue = builder.minDigit;
        maxValue = builder.maxDigit;
        allDigits = CandidateOps.range(minValue, maxValue);

        rowRegions = sortRegions(builder.rows);
        columnRegions = sortRegions(builder.columns);
        boxRegions = sortRegions(builder.areas);
        cages = sortRegions(builder.cages);
        rules = CollectionUtil.toSet(builder.variants);
        extraRegions = CollectionUtil.toSet(builder.units);

        restrictions = builder.restrictions;
        regionsByCell = buildRegionsByCell(builder.rows, builder.columns, builder.areas, builder.cages);
        // Width is one more than the largest column of any region position; if columns run up to
        // 8, the width is 9. With no positions both sizes are 0.
        width = regionsByCell.keySet().stream()
                .mapToInt(position -> position.column + 1)
                .max()
                .orElse(0);
        height = regionsByCell.keySet().stream()
                .mapToInt(position -> position.row + 1)
                .max()
                .orElse(0);

        // Insertion order fixes the region indices used by serialization: rows, columns, boxes,
        // extra regions, cages. A region in more than one group keeps its first index.
        Set<Cage> allDistinctRegions = new LinkedHashSet<Cage>();
        allDistinctRegions.addAll(rowRegions);
        allDistinctRegions.addAll(columnRegions);
        allDistinctRegions.addAll(boxRegions);
        allDistinctRegions.addAll(extraRegions);
        allDistinctRegions.addAll(cages);
        allRegions = Collections.unmodifiableSet(allDistinctRegions);

        // With 9 rows, 9 columns and 9 boxes, the first box gets index 18, and the extra regions
        // follow the boxes.
        Map<Cage, Integer> indices = new HashMap<>();
        int index = 0;
        for (Cage r : allRegions) {
            indices.put(r, index++);
        }
        regionIndices = Collections.unmodifiableMap(indices);

        combinationCache = Collections.synchronizedMap(new HashMap<>());
        valueCache = Collections.synchronizedMap(new HashMap<>());
        variant = PuzzleType.of(this);
        cells = new Cell[height][width];

        createCells(regionsByCell.keySet(), builder.values);
        extraPeers = buildExtraPeers();
        peerCache = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Shares the layout and the immutable region structures. The region caches are copied into
     * fresh maps, each exclusion set is copied so edits on one board do not reach the other, and
     * every cell is rebuilt from its source. digitPeers starts empty.
     */
    public Board(Board other) {
        this.variant = other.variant;

        this.width = other.width;
        this.height = other.height;
        this.minValue = other.minValue;
        this.maxValue = other.maxValue;
        this.allDigits = other.allDigits;

        this.rowRegions = other.rowRegions;
        this.columnRegions = other.columnRegions;
        this.boxRegions = other.boxRegions;
        this.cages = other.cages;
        this.rules = other.rules;
        this.extraRegions = other.extraRegions;

        this.restrictions = other.restrictions;
        this.regionsByCell = other.regionsByCell;
        this.allRegions = other.allRegions;
        this.regionIndices = other.regionIndices;
        // The combination and value caches are shared with the source board (and the background
        // solver's copies): both are synchronized maps, and getPossibleDigits locks valueCache when
        // filling it.
        this.combinationCache = other.combinationCache;
        this.valueCache = other.valueCache;

        // Cached values are shared but the maps are new, so clearing a cache on one board leaves
        // the other's entries in place.
        availableCache.putAll(other.availableCache);
        for (var e : other.exclusions.entrySet()) {
            exclusions.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        allowedCache.putAll(other.allowedCache);
        disallowedCache.putAll(other.disallowedCache);
        cells = new Cell[height][width];
        copyCells(other.cells);

        this.extraPeers = other.extraPeers;
        this.peerCache = other.peerCache;

        if (!other.differingCells.isEmpty()) {
            differingCells.addAll(other.differingCells);
        }

        // These lazy results are shared by reference; invalidate resets the fields to null rather
        // than altering the sets.
        this.deductions = other.deductions;
        this.cageSums = other.cageSums;
        this.validCache = other.validCache;
        this.conflictCells = other.conflictCells;
        this.solvedRegions = other.solvedRegions;
        this.invalidRegions = other.invalidRegions;

        // A copy does not notify the listeners of its source.
        this.listeners = null;
    }

    public PuzzleType getVariant() {
        return variant;
    }

    public Set<Variant> getRules() {
        return rules;
    }

    public List<UnitPair> getDeductions() {
        if (deductions == null) {
            deductions = UnitPair.of(this);
        }
        return deductions;
    }

    /**
     * Cached until the next value change. It combines duplicate conflicts in unique regions,
     * extra-peer conflicts and, when the RESTRICTIONS rule is set, restriction conflicts.
     */
    public Set<Position> getConflicts() {
        if (conflictCells == null) {
            conflictCells = computeConflicts();
        }
        return conflictCells;
    }

    /**
     * Get the combinations that fulfill this region, cached.
     */
    public UniqueList<Digit> getCombinations(Cage cage) {
        return combinationCache.computeIfAbsent(cage, this::computeCombinations);
    }

    /**
     * Unique cages use their raw combinations. Regions outside allRegions are computed on every
     * call without caching. Board regions are read without the lock first, so a cached entry needs
     * no locking, and are filled under the valueCache lock.
     */
    public UniqueList<Digit> getPossibleDigits(Cage cage) {
        if (cage.unique) {
            return getCombinations(cage);
        }
        if (!allRegions.contains(cage)) {
            return computeRegionValues(cage);
        }
        UniqueList<Digit> allowed = valueCache.get(cage);
        if (allowed == null) {
            synchronized (valueCache) {
                allowed = valueCache.computeIfAbsent(cage, this::computeRegionValues);
            }
        }
        return allowed;
    }

    /**
     * A ValueAssigner built over the cage and all regions keeps only those combinations it reports
     * as valid.
     */
    private UniqueList<Digit> computeRegionValues(Cage cage) {
        var va = new ValueAssigner(cage, allRegions);
        return UniqueList.of(va.filterValid(getCombinations(cage)));
    }

    /**
     * Get the combinations still open for the region, cached.
     */
    public UniqueList<Digit> getAvailable(Cage cage) {
        // Kept until the cage's region caches are cleared, either by a value change in one of its
        // cells or by an exclusion change.
        return availableCache.computeIfAbsent(cage, this::computeAvailable);
    }

    /**
     * The value must be one of the cage's possible digit lists, or IllegalArgumentException is
     * thrown.
     */
    public boolean isExcluded(Cage cage, Digit value) {
        if (!getPossibleDigits(cage).contains(value)) {
            throw new IllegalArgumentException();
        }
        Set<Digit> excluded = exclusions.get(cage);
        return excluded != null && excluded.contains(value);
    }

    /**
     * Adding an exclusion that is already present does nothing and does not notify. Otherwise only
     * this cage's region caches are dropped, and invalidateAll(false) clears digit peers and
     * notifies listeners.
     */
    public void addExclusion(Cage cage, Digit value) {
        if (!getPossibleDigits(cage).contains(value)) {
            throw new IllegalArgumentException();
        }
        Set<Digit> excluded = exclusions.computeIfAbsent(cage, Board::newExclusionSet);
        if (excluded.contains(value)) {
            return;
        }
        excluded.add(value);
        clearRegionCache(cage);
        invalidateAll(false);
    }

    /**
     * Once a cage's set becomes empty its entry is removed, so writeRegions never writes empty
     * entries.
     */
    public void removeExclusion(Cage cage, Digit value) {
        if (!getPossibleDigits(cage).contains(value)) {
            throw new IllegalArgumentException();
        }
        Set<Digit> excluded = exclusions.get(cage);
        if (excluded != null && excluded.contains(value)) {
            excluded.remove(value);
            if (excluded.isEmpty()) {
                exclusions.remove(cage);
            }
            clearRegionCache(cage);
            invalidateAll(false);
        }
    }

    /**
     * Unlike add and remove, it checks no digit, and it does nothing for a cage without
     * exclusions.
     */
    public void clearExclusions(Cage cage) {
        Set<Digit> excluded = exclusions.get(cage);
        if (excluded != null && !excluded.isEmpty()) {
            exclusions.remove(cage);
            clearRegionCache(cage);
            invalidateAll(false);
        }
    }

    public void setExclusion(Cage cage, Digit value, boolean flag) {
        if (flag) {
            addExclusion(cage, value);
        } else {
            removeExclusion(cage, value);
        }
    }

    /**
     * Read-only view of the live set, so it reflects later changes; cages without exclusions share
     * the empty set.
     */
    public Set<Digit> getExclusions(Cage cage) {
        Set<Digit> excluded = exclusions.get(cage);
        return excluded == null ? Collections.emptySet() : Collections.unmodifiableSet(excluded);
    }

    /**
     * Regions outside allRegions are computed on every call and never cached.
     */
    public CandidateSet getAllowed(Cage cage) {
        if (!allRegions.contains(cage)) {
            return computeAllowed(cage);
        }
        return allowedCache.computeIfAbsent(cage, this::computeAllowed);
    }

    public CandidateSet getDisallowed(Cage cage) {
        if (!allRegions.contains(cage)) {
            return computeDisallowed(cage);
        }
        return disallowedCache.computeIfAbsent(cage, this::computeDisallowed);
    }

    /**
     * Unites the candidates that the remaining combinations of the region allow.
     */
    private CandidateSet computeAllowed(Cage cage) {
        SortedIntList placedValues = getPlacedValues(cage);
        UniqueList<Digit> available = filterAvailable(cage, placedValues);
        CandidateOps c = new CandidateOps();
        for (Digit value : available) {
            // A union over the remaining combinations: a digit is allowed when at least one of
            // them permits it. With no remaining combinations the result is empty.
            c.addAll(value.candidatesFor(placedValues));
        }
        return c;
    }

    /**
     * An intersection over the remaining combinations: a digit survives only if every one of them
     * permits it. No remaining combination gives the empty set, and the loop stops as soon as the
     * intersection is empty.
     */
    private CandidateSet computeDisallowed(Cage cage) {
        SortedIntList placedValues = getPlacedValues(cage);
        UniqueList<Digit> available = filterAvailable(cage, placedValues);
        if (available.isEmpty()) {
            return CandidateSet.EMPTY;
        }
        CandidateOps c = new CandidateOps(allDigits);
        for (Digit value : available) {
            c.intersect(value.candidatesFor(placedValues));
            if (c.isEmpty()) {
                break;
            }
        }
        return c;
    }

    public String toText(boolean compact) {
        return new PuzzleRenderer().render(this, compact);
    }

    public boolean applyAllCandidates() {
        return applyUpdates(Cell::computeCandidates);
    }

    public boolean pruneAllCandidates() {
        return applyUpdates(Cell::getBasicCandidates);
    }

    /**
     * Visits only modifiable cells without a value and writes candidates directly rather than
     * through setState, so there is one invalidation at the end instead of one per cell. Region
     * caches are kept because values do not change. A null result skips that cell.
     */
    public boolean applyUpdates(Function<Cell, CandidateSet> supplier) {
        var changed = false;
        for (Cell cell : getModifiableEmptyCells()) {
            CandidateSet newCandidates = supplier.apply(cell);
            if (newCandidates != null && !cell.candidates.equals(newCandidates)) {
                cell.candidates.assign(newCandidates);
                changed = true;
            }
        }
        if (changed) {
            invalidateAll(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives every modifiable cell with neither value nor candidates the full digit range; cells
     * with pencil marks are left as they are.
     */
    public boolean fillEmptyCandidates() {
        boolean changed = false;
        for (Cell cell : getModifiableCells()) {
            if (cell.isEmpty()) {
                cell.candidates.assign(allDigits);
                changed = true;
            }
        }
        if (changed) {
            invalidateAll(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Two passes: the first counts the placed cells so the array can be sized exactly. Cages with
     * nothing placed share SortedIntList.EMPTY.
     */
    public SortedIntList getPlacedValues(Cage cage) {
        int placedNum = 0;
        for (Position p : cage) {
            if (getCell(p).hasValue()) {
                ++placedNum;
            }
        }
        if (placedNum == 0) {
            return SortedIntList.EMPTY;
        }
        int[] placed = new int[placedNum];
        int k = 0;
        for (Position p : cage) {
            Cell cell = getCell(p);
            if (cell.hasValue()) {
                placed[k++] = cell.getValue();
            }
        }
        return new SortedIntList(placed);
    }

    /**
     * Regions whose cells are all filled and whose sorted values form one of their combinations;
     * cached until a value changes.
     */
    public Set<Cage> getSolvedRegions() {
        if (solvedRegions == null) {
            solvedRegions = findRegionsByValidity(true);
        }
        return solvedRegions;
    }

    public Set<Cage> getInvalidRegions() {
        if (invalidRegions == null) {
            invalidRegions = findRegionsByValidity(false);
        }
        return invalidRegions;
    }

    public Set<Cage> getAllRegions() {
        return allRegions;
    }

    public Set<Cage> getRowRegions() {
        return rowRegions;
    }

    public Set<Cage> getColumnRegions() {
        return columnRegions;
    }

    public Set<Cage> getBoxRegions() {
        return boxRegions;
    }

    public Set<Cage> getCages() {
        return cages;
    }

    public Set<Cage> getExtraRegions() {
        return extraRegions;
    }

    /**
     * A linear scan of regionIndices. It returns null for an index no region has, which
     * readRegions turns into an IOException.
     */
    public Cage getRegionByIndex(int index) {
        for (Map.Entry<Cage, Integer> e : regionIndices.entrySet()) {
            if (e.getValue() == index) {
                return e.getKey();
            }
        }
        return null;
    }

    public int getRegionIndex(Cage region) {
        return regionIndices.get(region);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Checks only the bounds, not whether the cell is editable.
     */
    public boolean containsPosition(Position position) {
        return isInBounds(position.row, position.column);
    }

    public boolean isEditable(Position position) {
        return isEditableAt(position.row, position.column);
    }

    public boolean isInBounds(int row, int column) {
        return row >= 0 && row < height && column >= 0 && column < width;
    }

    public boolean isEditableAt(int row, int column) {
        return isInBounds(row, column) && cells[row][column].isEditable();
    }

    public Cell getCell(Position position) {
        return getCellAt(position.row, position.column);
    }

    /**
     * Out-of-bounds positions get a new plain Cell on each call that is not stored in the grid, so
     * neighbour lookups at an edge see a valueless, non-editable cell.
     */
    public Cell getCellAt(int row, int column) {
        return isInBounds(row, column) ? cells[row][column] : new Cell(Position.of(row, column));
    }

    /**
     * Collects the knight and king move peers of each editable cell.
     */
    private Map<Position, Set<Position>> buildExtraPeers() {
        boolean knightConstraint = rules.contains(Variant.KNIGHT);
        boolean kingConstraint = rules.contains(Variant.KING);

        // Without either rule, extraPeers is the empty map, and computeConflicts checks for that
        // to skip the extra-peer pass.
        if (!knightConstraint && !kingConstraint) {
            return Collections.emptyMap();
        }

        Map<Position, Set<Position>> peers = new HashMap<>();
        // Iterates cells, so the constructor must call this only after createCells.
        for (Cell cell : getEditableCells()) {
            Position q = cell.getPosition();
            if (knightConstraint) {
                linkPeers(peers, q, CellPatterns.knightMoves(q));
            }
            if (kingConstraint) {
                linkPeers(peers, q, CellPatterns.kingNeighbors(q));
            }
        }
        // Each peer set is made read-only before the map itself is wrapped.
        peers.replaceAll(Board::freezePeers);
        return Collections.unmodifiableMap(peers);
    }

    /**
     * Links only in-bounds editable targets, recorded from q outwards, so a position with no such
     * target gets no entry.
     */
    private void linkPeers(Map<Position, Set<Position>> peers, Position q, Set<Position> others) {
        for (Position p : others) {
            if (containsPosition(p) && getCell(p).editable) {
                peers.computeIfAbsent(q, Board::newPeerSet).add(p);
            }
        }
    }

    private static Set<Position> freezePeers(Position k, Set<Position> v) {
        return Collections.unmodifiableSet(v);
    }

    private static Set<Position> newPeerSet(Position k) {
        return new HashSet<>();
    }

    private static Set<Digit> newExclusionSet(Cage k) {
        return new HashSet<>();
    }

    /**
     * Cached as a Boolean until the next value change.
     */
    public boolean isValid() {
        if (validCache == null) {
            validCache = checkValidity();
        }
        return validCache;
    }

    /**
     * True when isPresentIn reports that the combination does not fit the placed values;
     * filterAvailable drops those combinations.
     */
    private static boolean isOutside(SortedIntList values, Digit value) {
        return !value.isPresentIn(values);
    }

    /**
     * Returns the possible-digit list itself when there is nothing to filter. Otherwise it builds
     * a new list without excluded combinations and without those that do not fit the placed
     * values.
     */
    private UniqueList<Digit> filterAvailable(Cage cage, SortedIntList values) {
        var combos = getPossibleDigits(cage);
        var excluded = exclusions.get(cage);

        if (excluded == null && values == null) {
            return combos;
        }
        var filteredCombos = new ArrayList<>(combos);

        if (excluded != null) {
            filteredCombos.removeAll(excluded);
        }
        if (values != null) {
            filteredCombos.removeIf(value -> isOutside(values, value));
        }

        return UniqueList.of(filteredCombos);
    }

    /**
     * Cage.tuples enumerates the combinations over the board's digit range.
     */
    private UniqueList<Digit> computeCombinations(Cage cage) {
        return cage.tuples(minValue, maxValue);
    }

    private UniqueList<Digit> computeAvailable(Cage cage) {
        SortedIntList remaining = getPlacedValues(cage);
        return filterAvailable(cage, remaining);
    }

    /**
     * Creates editable cells for the positions of the regions and plain cells for the rest of the grid.
     */
    private void createCells(Set<Position> positions, Map<Position, Integer> values) {
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                Position position = Position.of(i, j);
                if (positions.contains(position)) {
                    // A position without a builder value gets -1, which makes an empty, non-given
                    // editable cell.
                    int value = values.getOrDefault(position, -1);
                    cells[i][j] = new Cell(position, value);
                } else {
                    cells[i][j] = new Cell(position);
                }
            }
        }
    }

    /**
     * Both grids have the same height and width because the copy constructor takes them from the
     * source.
     */
    private void copyCells(Cell[][] other) {
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                Cell src = other[i][j];
                cells[i][j] = new Cell(src);
            }
        }
    }

    /**
     * Clears the three per-region caches that depend on the cage's placed values or exclusions.
     */
    private void clearRegionCache(Cage cage) {
        allowedCache.remove(cage);
        disallowedCache.remove(cage);
        availableCache.remove(cage);
    }

    /**
     * A null position stands for the whole board: with regionCache set, every region cache is
     * cleared. A position clears only the caches of its own regions. Either way digit peers are
     * dropped and listeners are told.
     */
    private void invalidate(Position position, boolean regionCache) {
        if (position == null) {
            if (regionCache) {
                allowedCache.clear();
                disallowedCache.clear();
                availableCache.clear();
            }
        } else {
            // Any edit to a cell drops its differing mark, which markDifferences set by comparing
            // its earlier value.
            differingCells.remove(position);
            if (regionCache) {
                for (var region : regionsByCell.get(position)) {
                    clearRegionCache(region);
                }
            }
        }
        // Conflicts, solved and invalid regions and validity are computed from placed values, so
        // they are reset only when values may have changed.
        if (regionCache) {
            conflictCells = null;
            solvedRegions = null;
            invalidRegions = null;
            validCache = null;
        }
        // Digit peers depend on the candidates, so they are always cleared.
        digitPeers.clear();
        if (listeners != null) {
            for (BoardListener listener : listeners) {
                listener.onBoardChanged(this);
            }
        }
    }

    private void invalidateAll(boolean regionCache) {
        invalidate(null, regionCache);
    }

    /**
     * Marks the extra peers that hold the same value as a valued editable cell.
     */
    private void addExtraConflicts(Set<Position> conflictCells) {
        for (Cell cell : getEditableValuedCells()) {
            int value = cell.getValue();
            for (Position peerPosition : cell.getExtraPeers()) {
                Cell peer = getCell(peerPosition);
                // Only the peer's position is added in this step.
                if (peer.getValue() == value) {
                    conflictCells.add(peerPosition);
                }
            }
        }
    }

    /**
     * Marks the cells whose value appears more than once in a unique region.
     */
    private void addDuplicateConflicts(Set<Position> conflictCells) {
        // An array indexed by value remembers the last position of each value within one region
        // and is reset for each unique region. Example: a 3 at A and then a 3 at B adds both A and
        // B; a third 3 at C then adds C and B.
        Position[] cache = new Position[maxValue + 1];
        for (Cage region : allRegions) {
            if (!region.unique) {
                continue;
            }
            Arrays.fill(cache, null);
            for (Position pp : region) {
                Cell cell = getCell(pp);
                if (cell.hasValue()) {
                    int value = cell.getValue();
                    var cachedPosition = cache[value];
                    if (cachedPosition != null) {
                        // The same value appears twice in this region.
                        conflictCells.add(pp);
                        conflictCells.add(cachedPosition);
                    }
                    cache[value] = pp;
                }
            }
        }
    }

    /**
     * Extra-peer and restriction checks run only when the board has such peers or the RESTRICTIONS
     * rule.
     */
    private Set<Position> computeConflicts() {
        var cc = new HashSet<Position>();
        addDuplicateConflicts(cc);
        if (!extraPeers.isEmpty()) {
            addExtraConflicts(cc);
        }
        if (rules.contains(Variant.RESTRICTIONS)) {
            addRestrictionConflicts(cc);
        }
        return cc;
    }

    private void addRestrictionConflicts(Set<Position> conflictCells) {
        for (Cell cell : getEditableValuedCells()) {
            for (Direction d : Direction.all()) {
                addRestrictionConflict(conflictCells, cell, d);
            }
        }
    }

    /**
     * Only the cell under test is marked, and only when both it and its neighbour hold values.
     */
    private void addRestrictionConflict(Set<Position> cc, Cell cell, Direction d) {
        var r = cell.getRestriction(d);
        if (r == KropkiType.NONE) {
            return;
        }
        Cell neighbour = cell.getNeighbour(d);
        if (!neighbour.hasValue()) {
            return;
        }
        int value1 = cell.getValue();
        int value2 = neighbour.getValue();
        if (violatesRestriction(r, value1, value2)) {
            cc.add(cell.position);
        }
    }

    /**
     * Asks which digits the restriction allows beside value2; the pair violates it when value1 is
     * not among them.
     */
    private boolean violatesRestriction(KropkiType restriction, int value1, int value2) {
        CandidateSet allowed = restriction.neighbors(value2, allDigits);
        return !allowed.contains(value1);
    }

    /**
     * The LinkedHashMap keeps positions in the order first seen, starting with the rows, and each
     * position's region set is frozen at the end. Extra regions are read from the field, so
     * extraRegions must already be set.
     */
    private Map<Position, Set<Cage>> buildRegionsByCell(Map<Position, Cage> rowIndex, Map<Position, Cage> columnIndex,
            Map<Position, Cage> boxIndex, Map<Position, Cage> cageIndex) {
        final Map<Position, Set<Cage>> result = new LinkedHashMap<>();
        linkRegions(rowIndex, result);
        linkRegions(columnIndex, result);
        linkRegions(boxIndex, result);
        linkRegions(cageIndex, result);

        for (Cage region : extraRegions) {
            for (Position position : region) {
                result.computeIfAbsent(position, Board::newRegionSetEntry).add(region);
            }
        }
        result.replaceAll(Board::freezeRegions);
        return result;
    }

    /**
     * A position already seen gets the region added to its existing set, so a position collects
     * one region from each group.
     */
    private void linkRegions(Map<Position, Cage> index, Map<Position, Set<Cage>> result) {
        for (Map.Entry<Position, Cage> e : index.entrySet()) {
            Position position = e.getKey();
            Cage region = e.getValue();
            result.computeIfAbsent(position, Board::newRegionSet).add(region);
        }
    }

    private static Set<Cage> newRegionSet(Position k) {
        return new HashSet<>();
    }

    private static Set<Cage> newRegionSetEntry(Position k) {
        return new HashSet<>();
    }

    private static Set<Cage> freezeRegions(Position k, Set<Cage> v) {
        return Collections.unmodifiableSet(v);
    }

    /**
     * A board with any modifiable cell lacking a value is invalid without checking regions. One
     * buffer is reused across all regions.
     */
    private Boolean checkValidity() {
        if (!isFull()) {
            return Boolean.FALSE;
        }
        ArrayList<Integer> buffer = new ArrayList<>();
        for (Cage cage : allRegions) {
            if (!isRegionValid(cage, buffer)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Matching sizes mean every cell of the cage holds a value; the sorted values must then be one
     * of the cage's possible digit lists.
     */
    private boolean isRegionValid(Cage cage, List<Integer> buffer) {
        buffer.clear();
        for (Position p : cage) {
            Cell cell = getCell(p);
            if (cell.hasValue()) {
                buffer.add(cell.getValue());
            }
        }
        buffer.sort(null);
        return buffer.size() == cage.size() && getPossibleDigits(cage).contains(buffer);
    }

    /**
     * Collects the fully filled regions whose values are (or are not) one of their combinations.
     */
    private Set<Cage> findRegionsByValidity(boolean valid) {
        Set<Cage> result = new HashSet<>();
        ArrayList<Integer> buffer = new ArrayList<>();
        for (Cage region : allRegions) {
            List<Integer> values = getSortedValues(region, buffer);
            // A region counts only when every cell holds a value, so partly filled regions are
            // neither solved nor invalid.
            if (values.size() == region.size() && getCombinations(region).contains(values) == valid) {
                result.add(region);
            }
        }
        return result;
    }

    /**
     * Returns the buffer itself, so the next call overwrites the previous result.
     */
    private List<Integer> getSortedValues(Cage region, List<Integer> buffer) {
        buffer.clear();
        for (Position p : region) {
            Cell cell = getCell(p);
            if (cell.hasValue()) {
                buffer.add(cell.getValue());
            }
        }
        buffer.sort(null);
        return buffer;
    }

    /**
     * The copy-on-write list lets a listener add or remove listeners during a notification without
     * disturbing the loop in progress.
     */
    public void addListener(BoardListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(listener);
    }

    public void removeListener(BoardListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * True when no modifiable cell holds a value or candidates, including a board with no
     * modifiable cells.
     */
    public boolean isEmpty() {
        return getModifiableCells().stream().allMatch(Cell::isEmpty);
    }

    /**
     * Candidates do not count toward fullness; a board is full once no modifiable cell lacks a
     * value.
     */
    public boolean isFull() {
        Iterator<Cell> it = getModifiableEmptyCells().iterator();
        return !it.hasNext();
    }

    public boolean hasEmptyCells() {
        return getModifiableCells().stream().anyMatch(Cell::isEmpty);
    }

    public boolean hasNonEmptyCells() {
        return getModifiableCells().stream().anyMatch(Board::isNotEmpty);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public CandidateSet getAllDigits() {
        return allDigits;
    }

    /**
     * Sum of the digit range; digits 1..9 give (1+9)*9/2 = 45.
     */
    public int getDigitSum() {
        return (minValue + maxValue) * (maxValue - minValue + 1) / 2;
    }

    /**
     * Each call returns a new iterable, and each of its iterators walks the grid from the start.
     */
    public CellIterable getEditableCells() {
        return new CellIterable(EDITABLE_CELLS);
    }

    public CellIterable getEditableValuedCells() {
        return new CellIterable(EDITABLE_VALUED_CELLS);
    }

    public CellIterable getModifiableEmptyCells() {
        return new CellIterable(MODIFIABLE_EMPTY_CELLS);
    }

    public CellIterable getModifiableCells() {
        return new CellIterable(MODIFIABLE_CELLS);
    }

    public CellIterable getModifiableValuedCells() {
        return new CellIterable(MODIFIABLE_VALUED_CELLS);
    }

    public CellIterable getCells() {
        return new CellIterable(cell -> true);
    }

    /**
     * The values placed in the cage's cells, ascending.
     */
    public List<Integer> getCageValues(Cage cage) {
        // Returns the placed-value list, which is SortedIntList.EMPTY when nothing is placed.
        return getPlacedValues(cage);
    }

    /**
     * Clearing each value notifies listeners once per changed cell. Exclusions and differing cells
     * are then cleared directly, so the final invalidateAll(true) resets every cache and notifies
     * once more.
     */
    public void reset() {
        for (Cell cell : getModifiableCells()) {
            cell.clearValue();
        }
        exclusions.clear();
        differingCells.clear();
        invalidateAll(true);
    }

    /**
     * Writes the state through SERIALIZER, so the bytes hold cell states, exclusions and differing
     * cells, but not the layout.
     */
    public byte[] toBytes() {
        return Mementos.saveCompressed(this, SERIALIZER);
    }

    /**
     * A restore sets exclusions and differing cells without invalidation, so a successful restore
     * clears every cache and notifies once more.
     */
    public boolean fromBytes(byte[] data) {
        boolean result = Mementos.restoreCompressed(this, SERIALIZER, data);
        if (result) {
            invalidateAll(true);
        }
        return result;
    }

    public Set<Position> getDifferingCells() {
        return differingCells;
    }

    /**
     * The solution board must be full and match this board's size, type and regions. Only
     * modifiable cells with a value are compared, and the stored set is replaced, with listeners
     * notified, only when the result differs.
     */
    public Set<Position> markDifferences(Board sl) {
        if (!sl.isFull() || sl.width != width || sl.height != height
                || !sl.variant.equals(variant) || !sl.allRegions.equals(allRegions)) {
            throw new IllegalArgumentException();
        }
        Set<Position> differingCells = new HashSet<Position>();
        for (Cell cell : getModifiableValuedCells()) {
            if (cell.getValue() != sl.getCell(cell.getPosition()).getValue()) {
                differingCells.add(cell.getPosition());
            }
        }
        if (!differingCells.equals(this.differingCells)) {
            this.differingCells.clear();
            this.differingCells.addAll(differingCells);
            invalidateAll(false);
        }
        return differingCells;
    }

    /**
     * Stores the sum of each cage for each of its positions.
     */
    void setCageSums(Map<Cage, Integer> cageSums) {
        var m = new HashMap<Position, Integer>();
        for (var e : cageSums.entrySet()) {
            var region = e.getKey();
            var sum = e.getValue();
            for (var position : region) {
                m.put(position, sum);
            }
        }
        this.cageSums = m;
    }

    /**
     * A complete unit holds every digit of the range exactly once.
     */
    public boolean isComplete(Cage unit) {
        // With digits 1..9, a unique unit of 9 cells is complete.
        return unit.unique && unit.size() == maxValue - minValue + 1;
    }

    /**
     * Checks on a square board whether the region is a unique sum region as large as a side whose sum is the digit sum.
     */
    public boolean isSumRegion(Cage region) {
        if (width != height) {
            return false;
        }
        // The side must equal the number of digits, so a 9x9 board needs digits 1..9, and a sum
        // region must then have 9 unique cells summing to 45.
        if (width != (1 + maxValue - minValue)) {
            return false;
        }
        return region.size() == width && region.unique && region.unitType == Operator.SUM
                && region.value == getDigitSum();
    }

    /**
     * Compares the layout, rules and given cells of two boards.
     */
    private static boolean hasSameLayout(Board first, Board second) {
        PuzzleType firstVariant = first.variant;
        PuzzleType secondVariant = second.variant;
        if (firstVariant == secondVariant) {
            return true;
        }
        if (!firstVariant.equals(secondVariant)) {
            return false;
        }
        // Otherwise, equal types must also agree on size, digit range, regions, rules,
        // restrictions, extra peers, each cell's editable and given flags, and the value of each
        // given.
        if (first.width == second.width && first.height == second.height
                && first.minValue == second.minValue && first.maxValue == second.maxValue) {
            if (!Objects.equals(first.allRegions, second.allRegions)) {
                return false;
            }
            if (!Objects.equals(first.rules, second.rules)) {
                return false;
            }
            if (!Objects.equals(first.restrictions, second.restrictions)) {
                return false;
            }
            if (!Objects.equals(first.extraPeers, second.extraPeers)) {
                return false;
            }
            for (int i = 0; i < first.height; ++i) {
                for (int j = 0; j < first.width; ++j) {
                    Cell cell = first.cells[i][j];
                    Cell other = second.cells[i][j];
                    if (cell.editable != other.editable || cell.given != other.given) {
                        return false;
                    }
                    if (cell.given && cell.value != other.value) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Compares layout first, then each cell's value and candidates, then the exclusions of each
     * region; listeners and differing cells are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Board other = (Board) o;
        if (!hasSameLayout(this, other)) {
            return false;
        }
        if (!Arrays.deepEquals(cells, other.cells)) {
            return false;
        }
        for (Cage region : getAllRegions()) {
            if (!getExclusions(region).equals(other.getExclusions(region))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses only size and cells, both of which equals compares.
     */
    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + Arrays.deepHashCode(cells);
    }

    @Override
    public String toString() {
        return toText(false);
    }

    /**
     * Stream layout: tag 'C' with one packed int per modifiable cell, tag 'P' with the exclusions,
     * then tag 'E' with the differing cells. restoreState reads the sections in the same order and
     * rebuilds nothing until all three are read.
     */
    static final MementoSerializer<Board> SERIALIZER = new MementoSerializer<Board>(1) {

        @Override
        public void saveState(DataOutput out, Board target) throws IOException {
            writeValues(out, target);
            writeRegions(out, target);
            writePositions(out, target);
        }

        @Override
        public void restoreState(DataInput in, int version, Board target) throws IOException {
            Map<Position, Integer> values = readValues(in, target);
            Map<Cage, Set<Digit>> regions = readRegions(in, target);
            Set<Position> positions = readPositions(in);
            applyState(target, values, regions, positions);
        }

        private void writeValues(DataOutput out, Board target) throws IOException {
            out.writeByte('C');
            // Row-major order of the modifiable cells; readValues depends on the target board
            // having the same modifiable cells in the same order.
            for (Cell cell : target.getModifiableCells()) {
                out.writeInt(cell.packState());
            }
        }

        private void writeRegions(DataOutput out, Board target) throws IOException {
            out.writeByte('P');
            Map<Cage, Set<Digit>> regions = target.exclusions;
            // Counts and indices are written as shorts, so restore reads them as unsigned values
            // in 0..65535.
            out.writeShort(regions.size());
            for (Map.Entry<Cage, Set<Digit>> e : regions.entrySet()) {
                Cage key = e.getKey();

                Set<Digit> excluded = e.getValue();
                // Cage indices follow the order of allRegions: rows, columns, boxes, extra
                // regions, then cages.
                out.writeShort(target.getRegionIndex(key));
                out.writeShort(excluded.size());

                UniqueList<Digit> regionValues = target.getPossibleDigits(key);
                for (Digit v : excluded) {
                    // Each excluded combination is stored as its index in getPossibleDigits, so a
                    // restore needs the same list in the same order.
                    out.writeShort(regionValues.indexOf(v));
                }
            }
        }

        private void writePositions(DataOutput out, Board target) throws IOException {
            out.writeByte('E');
            Set<Position> differingCells = target.differingCells;
            out.writeShort(differingCells.size());
            for (Position position : differingCells) {
                // Each position takes two chars, row then column, and readPositions reads them
                // back in the same order.
                out.writeChar(position.row);
                out.writeChar(position.column);
            }
        }

        private Map<Position, Integer> readValues(DataInput in, Board target) throws IOException {
            // Each section starts with its tag byte, and any other byte aborts the restore with an
            // IOException.
            if (in.readUnsignedByte() != 'C') {
                throw new IOException();
            }
            Map<Position, Integer> values = new HashMap<>();
            for (Cell cell : target.getModifiableCells()) {
                // Values are keyed by position, and applyState later unpacks each one through that
                // cell's unpackState.
                values.put(cell.getPosition(), in.readInt());
            }
            return values;
        }

        private Map<Cage, Set<Digit>> readRegions(DataInput in, Board target) throws IOException {
            if (in.readUnsignedByte() != 'P') {
                throw new IOException();
            }
            Map<Cage, Set<Digit>> regions = new HashMap<>();
            int regionNum = in.readUnsignedShort();

            for (int i = 0; i < regionNum; ++i) {
                int rk = in.readUnsignedShort();
                // An index that names no region aborts the restore, with the index as the
                // exception message.
                Cage region = target.getRegionByIndex(rk);
                if (region == null) {
                    throw new IOException(String.valueOf(rk));
                }
                UniqueList<Digit> regionValues = target.getPossibleDigits(region);

                int excludedNum = in.readUnsignedShort();
                Set<Digit> excluded = new HashSet<>(excludedNum);

                for (int j = 0; j < excludedNum; ++j) {
                    int v = in.readUnsignedShort();
                    // An index past the end of the cage's possible-digit list aborts the restore.
                    if (v >= regionValues.size()) {
                        throw new IOException();
                    }
                    excluded.add(regionValues.get(v));
                }
                regions.put(region, excluded);
            }
            return regions;
        }

        /**
         * Loads and returns the differing cells.
         */
        private Set<Position> readPositions(DataInput in) throws IOException {
            if (in.readUnsignedByte() != 'E') {
                throw new IOException();
            }

            int differingCellNum = in.readUnsignedShort();
            // A count of zero returns the shared empty set; applyState only reads from it.
            if (differingCellNum == 0) {
                return Collections.emptySet();
            }
            Set<Position> differingCells = new HashSet<>();
            for (int j = 0; j < differingCellNum; ++j) {
                // Arguments are evaluated left to right, so the first char read is the row and the
                // second the column, matching writePositions.
                differingCells.add(Position.of(in.readChar(), in.readChar()));
            }
            return differingCells;
        }

        // Cells are restored first because each unpackState runs setState, which removes that cell
        // from differingCells; the differing set is replaced only afterwards. Exclusions are
        // replaced without invalidation, which fromBytes makes up for.
        private void applyState(Board target, Map<Position, Integer> values, Map<Cage, Set<Digit>> regions,
                Set<Position> differingCells) {
            for (var e : values.entrySet()) {
                var position = e.getKey();
                var value = e.getValue();
                target.getCell(position).unpackState(value);
            }
            target.exclusions.clear();
            target.exclusions.putAll(regions);
            target.differingCells.clear();
            target.differingCells.addAll(differingCells);
        }

    };

    /**
     * Removes duplicate cages through a HashSet, sorts them by Cage.first, and keeps that order in
     * a LinkedHashSet, which fixes the region indices the serializer writes.
     */
    private static Set<Cage> sortRegions(Map<Position, Cage> byPosition) {
        List<Cage> rr = new ArrayList<>(new HashSet<>(byPosition.values()));
        rr.sort(Comparator.comparing(Cage::first));
        return Collections.unmodifiableSet(new LinkedHashSet<>(rr));
    }

    /**
     * Shared by the iterable predicates and Cell.isModifiableEmpty; a modifiable cell with
     * candidates but no value still counts as empty here.
     */
    private static boolean isModifiableEmpty(Cell spot) {
        return spot.isModifiable() && !spot.hasValue();
    }

    private static boolean isModifiableValued(Cell spot) {
        return spot.isModifiable() && spot.hasValue();
    }

    private static boolean isEditableValued(Cell spot) {
        return spot.isEditable() && spot.hasValue();
    }

    private static boolean isNotEmpty(Cell spot) {
        return !spot.isEmpty();
    }

}
