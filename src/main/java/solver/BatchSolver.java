/*
 * Produces a puzzle's solving steps one batch at a time from tiers of strategies, keeping the
 * current board between nextBatch calls. findBatch scans the tiers in order. The first tier that
 * yields moves forms a cluster whose result becomes the new board, and scanning restarts at tier 1
 * until some cluster holds simple moves. Those simple moves are returned alone, or, if earlier
 * clusters exist, each is traced back through reduceMoves, which keeps only the earlier moves it
 * needs, and chooseBest picks the cheapest result. Moves are replayed on later boards through
 * findMove, which re-finds the same move or an equivalent one.
 */
package solver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cancel.CancelledException;
import app.constraint.PuzzleEncoder;
import app.puzzle.Board;
import app.puzzle.Cage;
import com.mimevel.util.Stopwatch;
import com.mimevel.util.ValueHolder;
import strategy.Move;
import strategy.Strategy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class BatchSolver {
    private final static Logger log = LoggerFactory.getLogger("BatchSolver");

    /**
     * One modifiable strategy list per tier, with tier t at index t-1. pruneGroups removes entries
     * permanently.
     */
    private final List<List<Strategy>> constraintGroups;
    /**
     * Optional full board passed to every BatchMove. It may be null.
     */
    private final Board targetBoard;
    /**
     * Board where the next batch starts. nextBatch advances it.
     */
    private Board board;

    public BatchSolver(RuleSequence constraints, Board initialBoard, Board targetBoard) {
        // A target board, when given, must already be complete.
        if (targetBoard != null && !targetBoard.isFull()) {
            throw new IllegalArgumentException();
        }

        this.constraintGroups = copyGroups(constraints);
        this.board = Objects.requireNonNull(initialBoard);
        this.targetBoard = targetBoard;
    }

    /**
     * Requires that move was found on the result board of the last cluster, compared by identity.
     * This holds because Cluster caches its result board. Returns the reduced chain of moves that
     * leads to move.
     */
    private BatchMoves optimize(List<Cluster> clusters, BatchMove move) {
        int clustersSize = clusters.stream().mapToInt(Cluster::size).sum();
        log.info("Optimizing {} preceded by {} moves", move.getMove(), clustersSize);

        if (clusters.isEmpty()) {
            throw new IllegalStateException();
        }

        Cluster lastCluster = clusters.get(clusters.size() - 1);
        if (lastCluster.resultBoard() != move.getPuzzle()) {
            throw new IllegalStateException();
        }

        var stopwatch = new Stopwatch();
        var batch = reduceMoves(clusters, new BatchMoves(move));
        log.info("Reduced to {} moves in {}", batch.size(), stopwatch);
        return batch;
    }

    /**
     * Works backwards one cluster at a time. lastBatch holds the moves needed after the last
     * cluster, and each step decides which of that cluster's moves must stay so that lastBatch
     * still applies from the cluster's start board. The kept moves plus lastBatch become the new
     * lastBatch for the earlier clusters.
     */
    private BatchMoves reduceMoves(List<Cluster> clusters, BatchMoves lastBatch) {
        if (clusters.isEmpty()) {
            return lastBatch;
        }

        var lastIndex = clusters.size() - 1;
        var lastCluster = clusters.get(lastIndex);
        var remaining = clusters.subList(0, lastIndex);

        // If lastBatch already applies from this cluster's start, none of the cluster's moves are
        // needed.
        var optimized = applyMoves(lastCluster.getBoard(), lastBatch);
        if (optimized != null) {
            return reduceMoves(remaining, optimized);
        }

        // Group the moves by rule
        Deque<List<BatchMove>> groups = new ArrayDeque<>();
        // The groups keep the order in which rules first appear, but addGroup pushes each one to
        // the front, so the last rule's group is tested first.
        lastCluster.getMoves().stream()
                .collect(Collectors.groupingBy(BatchMove::getRule, LinkedHashMap::new, Collectors.toList()))
                .forEach((rule, list) -> addGroup(groups, rule, list));

        Board workingPuzzle = lastCluster.getBoard();
        List<BatchMove> selectedMoves = new ArrayList<>();

        // Find out which moves are needed
        while (!groups.isEmpty()) {
            // A group is dropped when the goal is reachable without it. It is kept when it is a
            // single needed move, and otherwise it is split in half so each half is tested again.
            // For example, in a group of 4 where one move matters, the whole group fails, one half
            // of 2 drops, and the other half splits until that one move is kept.
            List<BatchMove> currentGroup = groups.removeFirst();

            // Construct the world with the previously selected moves ...
            var newWorld = new Board(workingPuzzle);
            // This world holds the moves already kept plus every group still queued, that is,
            // everything except the group under test.
            selectedMoves.forEach(move -> applyMove(newWorld, move));

            // ... and the moves of all remaining groups
            groups.stream().flatMap(List::stream).forEach(move -> applyMoveToBoard(newWorld, move));

            // Check if the goal can be reached without needing this group
            var solution = applyMoves(newWorld, lastBatch);
            if (solution != null) {
                // The solution is valid after removing all moves in this group
                continue;
            }

            if (currentGroup.size() == 1) {
                selectedMoves.add(currentGroup.get(0));
                continue;
            }

            // The second half is pushed last, so it is tested first. Together with the reversal
            // below, this keeps the selected moves in cluster order.
            int mid = currentGroup.size() >> 1;
            groups.addFirst(currentGroup.subList(0, mid));
            groups.addFirst(currentGroup.subList(mid, currentGroup.size()));
        }

        // Moves were selected in reverse cluster order, so reversing restores that order before
        // the later moves are appended.
        Collections.reverse(selectedMoves);
        selectedMoves.addAll(lastBatch.getMoves());

        // Replays from the cluster's start. buildBatch may fall back to a fresh search if a move
        // can no longer be found.
        BatchMoves optimizedLastBatch = buildBatch(workingPuzzle, selectedMoves);
        return reduceMoves(remaining, optimizedLastBatch);
    }

    /**
     * With one forced move there is nothing to compare. Otherwise each move is optimized in turn
     * and the lowest by compareBatches is kept, stopping after about two seconds. The time check
     * follows each optimize, so at least one always finishes and later candidates may be skipped.
     */
    private BatchMoves chooseBest(List<Cluster> clusters, List<BatchMove> forcedMoves) {
        if (forcedMoves.size() == 1) {
            BatchMove move = forcedMoves.iterator().next();
            return optimize(clusters, move);
        }

        long startTime = System.currentTimeMillis();

        BatchMoves best = null;
        for (BatchMove move : forcedMoves) {
            BatchMoves candidate = optimize(clusters, move);
            if (isBetter(candidate, best)) {
                log.info(" -> is better");
                best = candidate;
            }

            final int MAX_TIME = 2000;
            long currentTime = System.currentTimeMillis();
            if (currentTime - startTime > MAX_TIME) {
                log.info("This is taking too long");
                break;
            }
        }

        if (best == null) {
            throw new IllegalStateException();
        }

        return best;
    }

    /**
     * Replays moves from startingBoard, skipping moves that change nothing and re-finding each of
     * the others on the current board. It returns null as soon as one cannot be found, so null
     * means the sequence does not apply from this board.
     */
    private BatchMoves applyMoves(Board startingBoard, Iterable<BatchMove> moves) {
        BatchMoves optimizedBatch = new BatchMoves(startingBoard);

        for (BatchMove move : moves) {
            Board currentBoard = optimizedBatch.getCurrentGrid();
            if (!changesBoard(move, currentBoard)) {
                // This move will have no effect. Skip it.
                continue;
            }

            BatchMove adaptedMove = findMove(move, currentBoard);
            if (adaptedMove == null) {
                // The requested move does not apply.
                return null;
            }

            // Each added move must be bound to the very board it is applied on.
            if (adaptedMove.getPuzzle() != currentBoard) {
                throw new IllegalStateException();
            }

            optimizedBatch.add(adaptedMove);
        }

        return optimizedBatch;
    }

    /**
     * Removes the strategies that isApplicable rejects on the current board. Because the lists are
     * the solver's own copies, later batches never try those strategies again, and the rule
     * indexes in collectMoves shift.
     */
    private void pruneGroups() {
        for (var iter = constraintGroups.iterator(); iter.hasNext(); ) {
            var list = iter.next();
            list.removeIf(s -> isObsolete(s));
        }
    }

    /**
     * Greedy pass: each move except the last is dropped when the remaining moves still apply from
     * the current grid without it, and the remainder is then taken in its re-found form. The final
     * remaining move is always kept.
     */
    private BatchMoves removeRedundant(BatchMoves batch) {
        var newBatch = new BatchMoves(batch.getStart());

        var moves = batch.getMoves();
        while (moves.size() > 1) {
            var move = moves.get(0);
            moves = moves.subList(1, moves.size());

            var optimized = applyMoves(newBatch.getCurrentGrid(), moves);
            if (optimized == null) {
                newBatch.add(move);
            } else {
                moves = optimized.getMoves();
            }
        }

        if (moves.size() == 1) {
            newBatch.add(moves.get(0));
        }

        return newBatch;
    }

    /**
     * Runs the move's own rule on currentPuzzle. An equal move stops the search and wins.
     * Otherwise every move found is collected, and the first one equivalent to the original is
     * used. Returns null when neither exists.
     */
    private BatchMove findMove(BatchMove move, Board currentPuzzle) {
        var exactMatch = new ValueHolder<BatchMove>();
        var matchingMoves = new ArrayList<Move>();
        move.getRule().search(currentPuzzle, candidate -> {
            if (Thread.interrupted()) {
                throw new CancelledException();
            }

            if (move.getMove().equals(candidate)) {
                exactMatch.set(move.withMove(candidate, currentPuzzle));
                return false;
            }

            matchingMoves.add(candidate);
            return true;
        });

        if (exactMatch.isPresent()) {
            return exactMatch.get();
        }

        for (Move option : matchingMoves) {
            if (areEquivalent(currentPuzzle, move.getMove(), option)) {
                return move.withMove(option, currentPuzzle);
            }
        }

        return null;
    }

    /**
     * Keeps only the cluster's simple moves, replayed in order. Moves that no longer change the
     * board or cannot be found are skipped rather than making the whole batch fail.
     */
    private BatchMoves applyForced(Cluster cluster) {
        var newBatch = new BatchMoves(cluster.getBoard());

        for (var move : cluster) {
            if (!move.isSimple()) {
                continue;
            }

            Board currentBoard = newBatch.getCurrentGrid();
            if (!changesBoard(move, currentBoard)) {
                // This move will have no effect. Skip it.
                continue;
            }

            BatchMove adaptedMove = findMove(move, currentBoard);
            if (adaptedMove != null) {
                newBatch.add(adaptedMove);
            }
        }

        return newBatch;
    }

    /**
     * Sum of squared move sizes, so one move of size 3 (cost 9) costs more than three moves of
     * size 1 (cost 3).
     */
    private int totalCost(BatchMoves batch) {
        return batch.stream().mapToInt(BatchSolver::squaredSize).sum();
    }

    /**
     * Like applyMoves, but when a move cannot be re-found it appends a fresh findBatch from that
     * board and trims the result with removeRedundant instead of failing.
     */
    private BatchMoves buildBatch(Board startingBoard, List<BatchMove> moves) {
        BatchMoves optimizedBatch = new BatchMoves(startingBoard);

        for (BatchMove move : moves) {
            Board currentBoard = optimizedBatch.getCurrentGrid();
            if (!changesBoard(move, currentBoard)) {
                // This move will have no effect. Skip it.
                continue;
            }

            BatchMove adaptedMove = findMove(move, currentBoard);
            if (adaptedMove == null) {
                log.info("Recursively calling findBatch()");
                BatchMoves recursiveBatch = findBatch(currentBoard);
                optimizedBatch.addAll(recursiveBatch);
                return removeRedundant(optimizedBatch);
            }

            optimizedBatch.add(adaptedMove);
        }

        return optimizedBatch;
    }

    /**
     * Orders batches so that lower is better: by largest move size, then by sum of squared sizes,
     * then by number of moves, then move by move on size and count. For example, sizes [2,2,1] and
     * [2,1,1,1] tie on the maximum of 2, and the second wins on cost 7 against 9.
     */
    private int compareBatches(BatchMoves b1, BatchMoves b2) {
        int r;

        r = Integer.compare(maxSize(b1), maxSize(b2));
        if (r != 0) {
            return r;
        }

        r = Integer.compare(totalCost(b1), totalCost(b2));
        if (r != 0) {
            return r;
        }

        r = Integer.compare(b1.size(), b2.size());
        if (r != 0) {
            return r;
        }

        // Both batches have the same size here, so indexing both stays in range.
        for (int i = 0; i < b1.size(); i++) {
            r = Integer.compare(b1.get(i).getSize(), b2.get(i).getSize());
            if (r != 0) {
                return r;
            }

            r = Integer.compare(b1.get(i).getCount(), b2.get(i).getCount());
            if (r != 0) {
                return r;
            }
        }

        return 0;
    }

    /**
     * Copy the constraint groups into modifiable lists.
     */
    private List<List<Strategy>> copyGroups(RuleSequence constraints) {
        List<List<Strategy>> list = new ArrayList<>();
        var tierCount = constraints.getSize();
        for (int t = 0; t < tierCount; t++) {
            list.add(new ArrayList<>(constraints.getRules(t)));
        }
        return list;
    }

    /**
     * tier is 1-based. index is the rule's position in its tier list and is counted even for rules
     * that find no moves. A move found by several rules is kept only for the first of them.
     */
    private List<BatchMove> collectMoves(Board board, int tier) {
        Set<Move> knownMoves = new HashSet<>();
        List<BatchMove> newMoves = new ArrayList<>();

        List<Strategy> rules = constraintGroups.get(tier - 1);
        int index = 0;
        for (Strategy rule : rules) {
            if (Thread.interrupted()) {
                throw new CancelledException();
            }

            var moves = rule.findAll(board);
            if (!moves.isEmpty()) {
                for (Move move : moves) {
                    if (knownMoves.add(move)) {
                        BatchMove batchMove = new BatchMove(tier, index, rule, move, board, targetBoard);
                        newMoves.add(batchMove);
                    }
                }
            }

            index++;
        }
        return newMoves;
    }

    private BatchMoves findBatch(Board initialBoard) {
        if (log.isDebugEnabled()) {
            log.debug("findBatch({})", PuzzleEncoder.encode(initialBoard));
        }
        Board board = initialBoard;
        final int tierCount = constraintGroups.size();
        var batch = new ArrayList<Cluster>();

        // Each round looks for the lowest tier with any moves. Finding one adds a cluster and
        // restarts from tier 1 on that cluster's result board.
        scan:
        while (true) {
            for (int tier = 1; tier <= tierCount; tier++) {
                List<BatchMove> newMoves = collectMoves(board, tier);

                if (newMoves.isEmpty()) {
                    continue;
                }

                Cluster newCluster = new Cluster(board, newMoves);
                // Simple moves end the scan. With no earlier cluster they are returned directly;
                // otherwise each one becomes a candidate end point for chooseBest.
                if (newCluster.hasSetValue()) {
                    if (batch.isEmpty()) {
                        log.info("Returning SetValue moves");
                        return applyForced(newCluster);
                    }

                    log.info("Optimizing batch");
                    return chooseBest(batch, newCluster.valueMoves());
                }

                batch.add(newCluster);
                board = newCluster.resultBoard();
                // Start scanning again from the first tier
                continue scan;
            }

            // No tier found anything. The result is an empty batch if no cluster was formed, and
            // otherwise every cluster replayed without a simple move at the end.
            if (batch.isEmpty()) {
                log.info("Batch is empty");
                return new BatchMoves(initialBoard);
            }

            log.info("Batch is incomplete");
            return buildIncomplete(batch);
        }
    }

    /**
     * Replays all clusters' moves from the first cluster's board, skipping moves that have no
     * effect or cannot be re-found.
     */
    private BatchMoves buildIncomplete(List<Cluster> batch) {
        var newBatch = new BatchMoves(batch.get(0).getBoard());

        for (var cluster : batch) {
            for (var move : cluster) {
                Board currentBoard = newBatch.getCurrentGrid();
                if (!changesBoard(move, currentBoard)) {
                    // This move will have no effect. Skip it.
                    continue;
                }

                BatchMove adaptedMove = findMove(move, currentBoard);
                if (adaptedMove != null) {
                    newBatch.add(adaptedMove);
                }
            }
        }

        return newBatch;
    }

    /**
     * Check if the new batch is better than the best known batch.
     *
     * @param newBatch the batch being checked
     * @param best     the best batch known to date
     * @return true if the new batch is better than the best known batch
     */
    private boolean isBetter(BatchMoves newBatch, BatchMoves best) {
        // A null newBatch never wins, and any batch beats having none.
        if (newBatch == null) {
            return false;
        }

        if (best == null) {
            return true;
        }

        return compareBatches(newBatch, best) < 0;
    }

    private boolean changesBoard(BatchMove move, Board currentPuzzle) {
        // Applies the move to a copy and compares that copy with currentPuzzle using equals.
        var wouldBe = move.getMove().apply(new Board(currentPuzzle));
        return !currentPuzzle.equals(wouldBe);
    }

    /**
     * Moves from one tier, all found on one board, together with their combined result.
     */
    private static final class Cluster implements Iterable<BatchMove> {
        /**
         * Memoizes resultBoard so every call returns the same Board object. The identity check in
         * optimize depends on this.
         */
        public final ValueHolder<Board> resultCache = new ValueHolder<>();
        public final Board board;
        public final List<BatchMove> moves;
        public final boolean setsValue;

        public Cluster(Board initialBoard, List<BatchMove> moves) {
            this.board = initialBoard;
            this.moves = moves;
            // True when any move reports isSimple. It is fixed at construction.
            this.setsValue = moves.stream().anyMatch(BatchMove::isSimple);
        }

        /**
         * Applies all the moves together to a copy of the start board.
         */
        private Board buildBoard() {
            var board = new Board(this.board);
            moves.forEach(move -> applyMove(board, move));
            return board;
        }

        @Override
        public Iterator<BatchMove> iterator() {
            return moves.iterator();
        }

        public List<BatchMove> getMoves() {
            return moves;
        }

        public Board getBoard() {
            return board;
        }

        public Board resultBoard() {
            return resultCache.getOrCreate(this::buildBoard);
        }

        public List<BatchMove> valueMoves() {
            return moves.stream().filter(BatchMove::isSimple).collect(Collectors.toList());
        }

        public boolean hasSetValue() {
            return setsValue;
        }

        public int size() {
            return moves.size();
        }

        @Override
        public String toString() {
            return "Cluster{" +
                    "setsValue=" + setsValue +
                    ", moves=\n" + moves.stream().map(Cluster::describeMove).collect(Collectors.joining()) +
                    '}';
        }

        private static String describeMove(BatchMove move) {
            return "  " + move + "\n";
        }
    }

    /**
     * True when c2 is at least as decided as c1. That means: c2 has the same value if c1 has one;
     * anything passes if c1 has no candidates; c2's value is among c1's candidates; or c2's
     * candidates are nonempty and a subset of c1's. For example, with c1 {1,2,3}, c2 {2,3} passes
     * and c2 {2,4} fails.
     */
    private static boolean compatibleCells(Board.Cell c1, Board.Cell c2) {
        if (c1.hasValue()) {
            return c1.getValue() == c2.getValue();
        }

        var candidates1 = c1.getCandidateSet();
        if (candidates1.isEmpty()) {
            return true;
        }

        if (c2.hasValue()) {
            return candidates1.contains(c2.getValue());
        }

        var candidates2 = c2.getCandidateSet();
        return !candidates2.isEmpty() && candidates1.containsAll(candidates2);
    }

    private static boolean compatibleBoards(Board b1, Board b2) {
        // Ensure that no values conflict
        for (Board.Cell c1 : b1.getModifiableCells()) {
            Board.Cell c2 = b2.getCell(c1.getPosition());
            if (!compatibleCells(c1, c2)) {
                return false;
            }
        }

        // Ensure that every value excluded on b1 is also excluded on b2
        for (Cage region : b1.getAllRegions()) {
            var exclusions1 = b1.getExclusions(region);
            var exclusions2 = b2.getExclusions(region);
            if (!exclusions2.containsAll(exclusions1)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Moves that share no position are never equivalent. Otherwise each move is applied to its own
     * copy, and option counts only if its result keeps every value, candidate limit and exclusion
     * that the original's result has.
     */
    private boolean areEquivalent(Board currentPuzzle, Move original, Move option) {
        if (Collections.disjoint(original.getPositions(), option.getPositions())) {
            return false;
        }

        var board1 = original.apply(new Board(currentPuzzle));
        var board2 = option.apply(new Board(currentPuzzle));

        return compatibleBoards(board1, board2);
    }

    private static void addGroup(Deque<List<BatchMove>> groups, Strategy rule, List<BatchMove> moves) {
        // Pushes to the front, which reverses the order in which the groups arrive.
        groups.addFirst(moves);
    }

    private static void applyMove(Board targetGrid, BatchMove move) {
        move.getMove().apply(targetGrid);
    }

    private static void applyMoveToBoard(Board targetGrid, BatchMove move) {
        move.getMove().apply(targetGrid);
    }

    private boolean isObsolete(Strategy strategy) {
        // Judged against the solver's current board, not the board that findBatch is working on.
        return !strategy.isApplicable(board);
    }

    private static int squaredSize(BatchMove m) {
        return m.getSize() * m.getSize();
    }

    private int maxSize(BatchMoves batch) {
        return batch.stream().mapToInt(BatchMove::getSize).max().orElse(0);
    }

    /**
     * Only moves of the same size and the same rule object can merge, and only if combine
     * succeeds. The merged move, taken on m1's board, must end on m2's result, or an exception is
     * thrown.
     */
    private BatchMove mergeMoves(BatchMove m1, BatchMove m2) {
        if (m1.getSize() != m2.getSize() || m1.getRule() != m2.getRule()) {
            return null;
        }

        Move move = m1.getMove().combine(m2.getMove());
        if (move == null) {
            return null;
        }

        BatchMove m = m1.withMove(move, m1.getPuzzle());
        if (!m.getResult().equals(m2.getResult())) {
            throw new IllegalStateException();
        }

        return m;
    }

    /**
     * Folds each run of consecutive mergeable moves into one, carried in lastMove. A move is
     * emitted, rebound with withResult to the batch's current grid, only when the next move cannot
     * merge with it. The loop leaves the final move pending, so it is added afterwards.
     */
    private BatchMoves mergeAdjacent(BatchMoves batch) {
        if (batch.size() < 2) {
            return batch;
        }

        var newBatch = new BatchMoves(batch.getStart());

        BatchMove lastMove = null;
        for (var move : batch) {
            if (lastMove == null) {
                lastMove = move;
                continue;
            }

            var merged = mergeMoves(lastMove, move);
            if (merged != null) {
                lastMove = merged;
                continue;
            }

            lastMove = lastMove.withResult(newBatch.getCurrentGrid());
            newBatch.add(lastMove);

            lastMove = move;
        }

        lastMove = lastMove.withResult(newBatch.getCurrentGrid());
        newBatch.add(lastMove);

        return newBatch;
    }

    /**
     * Each call prunes the strategies, finds a batch from the current board and merges it. It then
     * moves the board to the batch's end grid, so the next call continues from there.
     */
    public BatchMoves nextBatch() {
        log.debug("Finding next batch");

        pruneGroups();

        BatchMoves batch = findBatch(board);
        log.info("Batch consisting of {} moves found", batch.size());

        BatchMoves newBatch = mergeAdjacent(batch);
        this.board = newBatch.getCurrentGrid();

        if (newBatch.size() != batch.size()) {
            log.info("Merged into {} moves", newBatch.size());
        }

        return newBatch;
    }
}
