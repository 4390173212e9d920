/*
 * Keeps an ordered chain of BatchMove steps that begins at a start board and is exposed as a List.
 * Each appended step must have been found on the board produced by the previous step, or on the
 * start board while the chain is empty. add and addAll check this by reference identity. Reading
 * getCurrentGrid triggers the last step's result computation. toImmutable yields a copy whose add
 * rejects further moves.
 */
package solver;

import app.puzzle.Board;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class BatchMoves extends AbstractList<BatchMove> {
    private final List<BatchMove> moves = new ArrayList<>();
    private final Board start;
    private boolean mutable = true;

    /**
     * Takes the start from the first move's puzzle, so the chain invariant holds from the outset.
     */
    BatchMoves(BatchMove firstMove) {
        this.start = firstMove.getPuzzle();
        this.moves.add(firstMove);
    }

    BatchMoves(Board start) {
        this.start = start;
    }

    private static String formatMove(BatchMove move) {
        StringBuilder sb = new StringBuilder();
        sb.append("  ").append(move).append("\n");
        return sb.toString();
    }

    @Override
    public boolean add(BatchMove move) {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
        // A step found on a different board instance is rejected even if that board has equal
        // contents.
        if (getCurrentGrid() != move.getPuzzle()) {
            throw new IllegalStateException();
        }
        return this.moves.add(move);
    }

    void addAll(BatchMoves other) {
        if (getCurrentGrid() != other.getStart()) {
            throw new IllegalStateException();
        }
        this.moves.addAll(other.moves);
    }

    @Override
    public BatchMove get(int i) {
        return this.moves.get(i);
    }

    List<BatchMove> getMoves() {
        return this.moves;
    }

    public boolean isMutable() {
        return mutable;
    }

    /**
     * A copy of this chain that no longer accepts moves.
     */
    public BatchMoves toImmutable() {
        BatchMoves copy = new BatchMoves(start);
        copy.moves.addAll(moves);
        copy.mutable = false;
        return copy;
    }

    public Board getStart() {
        return this.start;
    }

    public Board getCurrentGrid() {
        // Returns the start board when empty; otherwise returns the last step's result, computed
        // on first request.
        return this.moves.isEmpty() ? this.start : this.moves.get(this.moves.size() - 1).getResult();
    }

    public boolean endsWithSimpleMove() {
        return this.moves.size() > 0 && this.moves.get(this.moves.size() - 1).isSimple();
    }

    public boolean startsWithSimpleMove() {
        // Requires at least two steps, so a chain made of one simple move returns false here,
        // while endsWithSimpleMove returns true.
        return this.moves.size() > 1 && this.moves.get(0).isSimple();
    }

    public BatchMoves firstMoveOnly() {
        // ArrayList.get(0) throws IndexOutOfBoundsException when the chain is empty.
        return new BatchMoves(this.moves.get(0));
    }

    @Override
    public int size() {
        return this.moves.size();
    }

    @Override
    public String toString() {
        return "BatchMoves{\n" + this.moves.stream().map(BatchMoves::formatMove).collect(Collectors.joining()) + "}";
    }
}
