/*
 * Counts or collects the solutions of a puzzle board by depth-first backtracking. countSolutions
 * copies the board, fills in its candidates and runs search. At each step, search branches either
 * on the empty cell with the fewest candidates or on the region-and-value pair with the fewest
 * possible cells, whichever gives fewer branches. Each branch works on its own board copy.
 * Solutions go to a SolutionHandler, and a false reply ends the whole search through a private
 * exception. The handler, the count and the two tie-break tables are instance state that each
 * countSolutions call sets again.
 */
package solver;

import cancel.CancelledException;
import app.candidates.CandidateOps;
import app.candidates.CandidateSet;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Variant;
import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BacktrackingSolver {
    private SolutionHandler handler;

    /**
     * For each modifiable cell, the number of distinct cells that share at least one region with
     * it, the cell itself included. pickCell uses it to break ties.
     */
    private Map<Position, Integer> cellCounts;

    /**
     * For each region, the number of distinct regions that overlap any of its cells, the region
     * itself included. pickBranch uses it to break ties.
     */
    private Map<Cage, Integer> regionCounts;

    /**
     * Solutions reported in the current search, including the one whose handler reply stopped it.
     */
    private int count;

    private Map<Position, Integer> countCellOptions(Board board) {
        Map<Position, Integer> counts = new HashMap<>();
        for (Board.Cell cell : board.getModifiableCells()) {
            // Collects the positions of all the cell's regions in a set, so a peer that shares two
            // regions with the cell counts once.
            var options = new HashSet<>();
            for (Cage region : cell.getRegions()) {
                options.addAll(region.positions);
            }
            counts.put(cell.getPosition(), options.size());
        }
        return counts;
    }

    private Map<Cage, Integer> countRegionOptions(Board board) {
        var counts = new HashMap<Cage, Integer>();
        for (var region : board.getAllRegions()) {
            var options = new HashSet<Cage>();
            for (var pos : region) {
                options.addAll(board.getCell(pos).getRegions());
            }
            counts.put(region, options.size());
        }
        return counts;
    }

    /**
     * Narrows each empty cell's candidates by the closure of every direction's restriction over
     * all digits. It does nothing unless the board's rules include RESTRICTIONS.
     */
    private void applyRestrictions(Board board) {
        if (!board.getRules().contains(Variant.RESTRICTIONS)) {
            return;
        }
        for (var cell : board.getModifiableEmptyCells()) {
            for (var d : Direction.all()) {
                var restriction = cell.getRestriction(d);
                var newCandidates = restriction.closure(board.getAllDigits());
                cell.setCandidates(CandidateOps.intersect(cell.getCandidateSet(), newCandidates));
            }
        }
    }

    /**
     * Computes candidates from scratch for a cell that has none yet, and otherwise uses its basic
     * candidates.
     */
    private CandidateSet candidatesOf(Board.Cell cell) {
        return cell.getCandidateSet().isEmpty() ? cell.computeCandidates() : cell.getBasicCandidates();
    }

    /**
     * Chooses the most constrained empty cell: the one with the fewest candidates, with ties going
     * to the cell with more peers. A cell with 0 or 1 candidates is returned at once, because it
     * is either a dead end or forced.
     */
    private Board.Cell pickCell(Board board) {
        Board.Cell best = null;
        int bestCount = Integer.MAX_VALUE;
        int bestOptions = 0;

        for (Board.Cell cell : board.getModifiableEmptyCells()) {
            int count = cell.getCandidateSet().size();

            if (count <= 1) {
                return cell;
            }

            int options = cellCounts.get(cell.getPosition());
            if (count < bestCount || (count == bestCount && options > bestOptions)) {
                bestCount = count;
                bestOptions = options;
                best = cell;
            }
        }
        return best;
    }

    /**
     * Finds the region and value (taken from getDisallowed) that fit in the fewest cells of that
     * region, with ties going to the region that overlaps the most others. A count of 0 or 1
     * returns at once. If there are no pairs at all, the result has a null region and a count of
     * Integer.MAX_VALUE, so search branches on the cell instead.
     */
    private Branch pickBranch(Board board) {
        Cage bestRegion = null;
        int bestValue = 0;
        int bestCount = Integer.MAX_VALUE;
        int bestOptions = 0;
        for (var region : board.getAllRegions()) {
            for (var value : board.getDisallowed(region)) {
                int count = 0;
                for (var pos : region) {
                    var cell = board.getCell(pos);
                    if (cell.hasCandidate(value)) {
                        count++;
                    }
                }
                if (count <= 1) {
                    return new Branch(region, value, count);
                }
                int options = regionCounts.get(region);
                if (count < bestCount || (count == bestCount && options > bestOptions)) {
                    bestRegion = region;
                    bestValue = value;
                    bestOptions = options;
                    bestCount = count;
                }
            }
        }
        return new Branch(bestRegion, bestValue, bestCount);
    }

    /**
     * Keeps a copy of each solution and asks the search to stop once a second one appears, because
     * two solutions already rule out uniqueness.
     */
    private static boolean collectSolution(List<Board> solutions, Board board) {
        solutions.add(new Board(board));
        return solutions.size() < 2;
    }

    private void reportSolution(Board board) throws SearchAbortedException {
        // The count goes up before the handler is asked, so a solution the handler rejects is
        // still counted.
        count++;
        if (!handler.accept(board)) {
            throw new SearchAbortedException();
        }
    }

    private void assign(Board board, Position at, int value) {
        board.getCell(at).setValue(value);
        // Runs after setting the value so that the copy's candidates reflect the new value before
        // it is searched.
        board.applyAllCandidates();
    }

    private void search(Board board) throws SearchAbortedException {
        // Checked at every node so that an interrupt cancels a long search quickly.
        // Thread.interrupted also clears the interrupt flag.
        if (Thread.interrupted()) {
            throw new CancelledException();
        }

        if (board.isValid()) {
            reportSolution(board);
            return;
        }

        Board.Cell cell = pickCell(board);
        var candidates = cell.copyCandidates();

        int cellOptions = candidates.size();
        // A chosen cell with no candidates left means this branch has no solution.
        if (cellOptions == 0) {
            return;
        }

        if (cellOptions == 1) {
            tryValues(board, cell.getPosition(), candidates);
            return;
        }

        var branch = pickBranch(board);

        int regionOptions = branch.count;
        // A value that fits nowhere in its region is also a dead end.
        if (regionOptions == 0) {
            return;
        }

        // Takes whichever way gives fewer branches. For example, a cell with 3 candidates against
        // a value that fits only 2 cells of a region gives 2 branches on the region. On a tie, the
        // cell wins.
        if (cellOptions <= regionOptions) {
            tryValues(board, cell.getPosition(), candidates);
        } else {
            branchOnRegion(board, branch.region, branch.value);
        }
    }

    private void tryValues(Board board, Position cell, CandidateSet candidates) throws SearchAbortedException {
        // Each value gets a fresh copy, so sibling branches never see each other's assignments.
        for (int value : candidates) {
            Board newBoard = new Board(board);
            assign(newBoard, cell, value);
            search(newBoard);
        }
    }

    /**
     * Returns the only solution, or null when there is none or there are at least two.
     */
    public static Board uniqueSolution(Board board) {
        List<Board> solutions = new ArrayList<>();
        new BacktrackingSolver().countSolutions(board, b -> collectSolution(solutions, b));
        return solutions.size() == 1 ? solutions.get(0) : null;
    }

    private void branchOnRegion(Board board, Cage region, int value) throws SearchAbortedException {
        for (var pos : region) {
            var cell = board.getCell(pos);
            if (cell.hasCandidate(value)) {
                var newBoard = new Board(board);
                assign(newBoard, pos, value);
                search(newBoard);
            }
        }
    }

    public int countSolutions(Board board, SolutionHandler handler) {
        // A full board skips the search. A valid one counts as 1 and the handler's reply is
        // ignored; an invalid one returns -1.
        if (board.isFull()) {
            if (board.isValid()) {
                handler.accept(board);
                return 1;
            } else {
                return -1;
            }
        }

        this.handler = handler;
        this.cellCounts = countCellOptions(board);
        this.regionCounts = countRegionOptions(board);

        // The search runs on a copy, not on the caller's board.
        Board root = new Board(board);
        root.applyUpdates(this::candidatesOf);
        applyRestrictions(root);

        count = 0;
        try {
            // A false reply from the handler unwinds the recursion to this point, and count still
            // holds every solution seen so far.
            search(root);
        } catch (SearchAbortedException ignored) {
        }
        return count;
    }

    /**
     * Checked exception used only to unwind the recursion when the handler asks the search to
     * stop.
     */
    private static final class SearchAbortedException extends Exception {
    }

    /**
     * The region-and-value choice made by pickBranch. count is how many cells of the region can
     * still take the value.
     */
    private static final class Branch {
        final Cage region;
        final int value;
        final int count;

        Branch(Cage region, int value, int count) {
            this.region = region;
            this.value = value;
            this.count = count;
        }
    }
}
