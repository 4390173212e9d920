/*
 * Runs single solving strategies on small 4x4 boards parsed from compact strings. Each test checks
 * which moves a strategy finds and what applying them leaves in chosen cells. The parser reads
 * cages after k= and cell states after s=. In the state, one entry per cell goes row by row from
 * A1: a digit is a placed value, brackets list candidates, and a dot has none. Moves are applied
 * to a new Board, so the original stays available for another strategy in the same test.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.candidates.CandidateOps;
import app.constraint.PuzzleParser;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.RuleCategories;

import com.mimevel.util.Position;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class StrategyRulesTest {

    /** Unrestricted two-cell cages that constrain nothing. */
    private static final String FREE_CAGES = "0?A1B1 0?A2B2 0?A3B3 0?A4B4 0?C1D1 0?C2D2 0?C3D3 0?C4D4";

    private static Board board(String cages, String state) {
        return PuzzleParser.parse("t=L4;k=" + cages + ";s=" + state);
    }

    private static Board applyAll(Board board, Set<Move> moves) {
        // Each move changes this new board only; the board passed in is left as it was.
        Board result = new Board(board);
        for (Move move : moves) {
            move.apply(result);
        }
        return result;
    }

    private static String candidates(Board board, Position position) {
        Board.Cell cell = board.getCell(position);
        // A placed value prints as its digit, otherwise the candidate set's text, such as {3,4}.
        return cell.hasValue() ? String.valueOf(cell.getValue()) : cell.getCandidateSet().toString();
    }

    @Test
    public void nakedAndSingleCandidateSinglesFillTheirCell() {
        // Row A holds 1, 2 and 3, so the naked single puts 4 in empty A4. B1's only candidate is
        // 3, so it counts too. SingleCandidateStrategy looks only at candidate marks and finds B1
        // alone.
        Board board = board(FREE_CAGES, "123.[3]...........");
        assertEquals(Set.of(new NakedSingleStrategy.NakedSingleMove(Position.A4, 4),
                new NakedSingleStrategy.NakedSingleMove(Position.B1, 3)), new NakedSingleStrategy().findAll(board));
        Set<Move> single = new SingleCandidateStrategy().findAll(board);
        assertEquals(Set.of(new SingleCandidateMove(Position.B1, 3)), single);
        assertEquals("3", candidates(applyAll(board, single), Position.B1));
    }

    @Test
    public void hiddenSingleIsTheOnlyCellOfARowForAValue() {
        // In row A only A3 allows 3, while 4 fits A3 or A4, and the columns and other rows still
        // allow everything; so the one move places 3 in A3 for row A.
        Board board = board(FREE_CAGES, "[12][12][34][124]" + "[1234]".repeat(12));
        Set<Move> moves = new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.ALL_UNITS, RuleCategories.NONE)
                .findAll(board);
        assertEquals(1, moves.size());
        HiddenSingleStrategy.HiddenSingleMove move = (HiddenSingleStrategy.HiddenSingleMove) moves.iterator().next();
        assertEquals(Position.A3, move.getPosition());
        assertEquals(3, move.getValue());
        assertEquals(board.getCell(Position.A1).getRowRegion(), move.getUnit());
    }

    @Test
    public void nakedPairRemovesItsValuesFromTheRestOfTheRow() {
        // A1 and A3 both hold exactly {1,2}; those values leave A4, whose {1,2,3,4} becomes {3,4},
        // while A2's {3,4} already lacks them.
        Board board = board(FREE_CAGES, "[12][34][12][1234]" + "[1234]".repeat(12));
        Set<Move> moves = new SubsetStrategy(2).findAll(board);
        assertEquals(1, moves.size());
        SubsetStrategy.SubsetMove move = (SubsetStrategy.SubsetMove) moves.iterator().next();
        assertEquals(Set.of(Position.A1, Position.A3), move.getSubset());
        assertEquals("{3,4}", candidates(applyAll(board, moves), Position.A4));
    }

    @Test
    public void cageInsideARowPointsItsValuesOutOfTheRest() {
        Board board = board("3+A1A2 7+A3A4 0?B1B2 0?B3B4 0?C1C2 0?C3C4 0?D1D2 0?D3D4", "[12][12][1234][1234]............");
        Set<Move> moves = new IntersectionStrategy(IntersectionStrategy.IntersectionMode.POINTING).findAll(board);
        // Both cages lie in row A, and their two moves leave A3 and A4 with {3,4}.
        assertEquals(2, moves.size());
        Board result = applyAll(board, moves);
        assertEquals("{3,4}", candidates(result, Position.A3));
        assertEquals("{3,4}", candidates(result, Position.A4));
    }

    @Test
    public void cagePartitionsFillAndPairCandidates() {
        // The 3+ cage on B1 and B2 has one partition of two different digits, 1 and 2, so its move
        // covers exactly those cells and B2 ends with {1,2}.
        Board board = board("5+A1A2 3+B1B2", "[123][4]..............");
        assertEquals(Set.of(new SinglePartitionStrategy(2).findAll(board).iterator().next().getPositions()),
                Set.of(Set.of(Position.B1, Position.B2)));
        Board filled = applyAll(board, new SinglePartitionStrategy(2).findAll(board));
        assertEquals("{1,2}", candidates(filled, Position.B2));

        // 4 in A2 pairs only with 1 in A1, so 2 and 3 go
        Set<Move> isolated = new IsolatedCandidatesStrategy().findAll(board);
        assertEquals(1, isolated.size());
        RemoveCandidatesMove move = (RemoveCandidatesMove) isolated.iterator().next();
        assertEquals(Set.of(Position.A1), move.getPositions());
        assertEquals(CandidateOps.range(2, 3), move.getCandidates());
    }

    @Test
    public void cellBetweenTwoConsecutiveMarkersLosesOnlyTheMinimumAndMaximum() {
        // A2 is consecutive with both A1 and A3, which differ, so it is neither 1 nor 4
        Board board = PuzzleParser.parse("t=L4;x=R;R=11." + ".".repeat(21) + ";k=" + FREE_CAGES + ";s=" + "[1234]".repeat(16));
        assertEquals("{2,3}", candidates(applyAll(board, new ConsecutiveMinMaxStrategy().findAll(board)), Position.A2));
    }

    @Test
    public void unsatisfiedPartitionsOfACageWithAPlacedValueAreExcludedWhole() {
        // A2 holds 1, A1 and B1 only 3 or 4: the partitions {1,2,3} and {1,2,4} need a 2 that no
        // open cell can take
        Board board = board("0?A1A2B1 0?A3A4 0?B2B3B4 0?C1D1 0?C2D2 0?C3D3 0?C4D4", "[34]1..[34]...........");
        Set<Move> moves = new UnsatisfiedPartitionsStrategy().findAll(board);
        Cage cage = board.getCell(Position.A1).getCage();
        // Only the cage on A1, A2 and B1 yields a move, and it excludes the two partitions that
        // need a 2.
        assertEquals(Set.of(new UnsatisfiedPartitionsStrategy.UnsatisfiedPartitionsMove(cage,
                Set.of(new Digit(List.of(1, 2, 3)), new Digit(List.of(1, 2, 4))))), moves);
        // After applying the move, {1,2,3} is no longer among the cage's available partitions.
        assertFalse(applyAll(board, moves).getAvailable(cage).contains(new Digit(List.of(1, 2, 3))));
    }
}
