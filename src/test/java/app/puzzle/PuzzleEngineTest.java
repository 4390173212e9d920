/*
 * Tests the puzzle engine without Android. Every shipped puzzle line in the asset files is parsed,
 * solved, and compared with the solution stored after its colon. The backtracking solver must
 * reject a two-solution grid, and row conflicts are reported at both cells. Text encoding and the
 * board byte form must both round-trip, including candidates, exclusions and marked differences.
 * Positions must also survive the stream codec.
 */
package app.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.candidates.CandidateOps;
import app.constraint.PuzzleEncoder;
import app.constraint.PuzzleParser;
import app.memento.StreamCodecs;
import com.mimevel.util.Position;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import solver.BacktrackingSolver;

public class PuzzleEngineTest {

    /**
     * A 5x5 puzzle line: each space-separated token after the prefix is one cage, written as
     * target, operator, then its cells.
     */
    private static final String LINE_5 =
            "t=L5;k=12*A1B1C1 3-A2B2 5/A3B3 2-A4A5 1-B4C4 5/B5C5 6+C2C3D2 11+D1E1E2 9+D3D4 6*D5E5 4+E3E4";
    /**
     * The solution digits for LINE_5, in the form that applyValues takes.
     */
    private static final String SOLUTION_5 = "3512442531132452145354312";

    private static List<String> shippedLines(String size, String file) throws Exception {
        // The path is relative to the working directory, so the test expects to run from the
        // module root; a missing file makes readAllLines throw.
        return Files.readAllLines(new File("src/main/assets/puzzles/" + size + "/" + file).toPath());
    }

    @Test
    public void shippedPuzzlesParseAndHaveExactlyTheirStatedSolution() throws Exception {
        for (String size : new String[] {"05x05", "06x06", "07x07"}) {
            // The size folder name gives the grid size, for example "06x06" gives 6.
            int n = Integer.parseInt(size.substring(0, 2));
            for (String file : new String[] {"l1.cpr", "l2.cpr", "preview.cpr"}) {
                for (String line : shippedLines(size, file)) {
                    // Each line is the puzzle text, a colon, then its solution digits.
                    String[] parts = line.split(":");
                    Board board = PuzzleParser.parseWithOptions(parts[0], true);
                    assertEquals(n, board.getWidth());
                    assertEquals(n, board.getHeight());
                    assertEquals(n, board.getRowRegions().size());
                    assertEquals(n, board.getColumnRegions().size());
                    // The cage count must equal the number of space-separated tokens in the puzzle
                    // text, since each token is one cage.
                    assertEquals(parts[0].split(" ").length, board.getCages().size());
                    assertTrue(board.getVariant().isCalcudoku());

                    // uniqueSolution returns null unless exactly one solution exists, so a
                    // non-null result proves the puzzle is unique.
                    Board solution = BacktrackingSolver.uniqueSolution(board);
                    assertNotNull(line, solution);
                    // The stated solution, applied to the parsed board, must equal the board the
                    // solver found.
                    assertEquals(line, PuzzleParser.applyValues(board, parts[1]), solution);
                    assertTrue(solution.isValid());
                }
            }
        }
    }

    @Test
    public void solverReportsTwoSolutionsAsNotUnique() {
        // A 2x2 grid has only two Latin fillings; in each, both two-cell cages hold 1 and 2, which
        // sum to 3, so neither cage rules a filling out.
        Board board = PuzzleParser.parse("t=L2;k=3+A1A2 3+B1B2");
        assertNull(BacktrackingSolver.uniqueSolution(board));
        // The predicate accepts every board, so the count is the plain number of solutions.
        assertEquals(2, new BacktrackingSolver().countSolutions(board, b -> true));
    }

    @Test
    public void repeatedValueInARowIsAConflictAtBothCells() {
        Board board = PuzzleParser.parse(LINE_5);
        // Position.of(0, 0) and of(0, 1) are A1 and A2, as the expected conflict set shows.
        board.getCell(Position.of(0, 0)).setValue(3);
        board.getCell(Position.of(0, 1)).setValue(3);
        assertEquals(Set.of(Position.A1, Position.A2), board.getConflicts());
        assertFalse(board.isValid());

        // Changing the second cell to a different digit leaves no repeat, so no conflict remains.
        board.getCell(Position.of(0, 1)).setValue(5);
        assertTrue(board.getConflicts().isEmpty());
        // the other line form goes to ConstraintParser: value, operator, then "#" and row-column cells
        assertEquals(2, PuzzleParser.parse("v12C+3#1112 +3#2122").getWidth());
    }

    @Test
    public void encodedBoardParsesBackToTheSameBoard() {
        // The short cage forms expand into cell sets; the two assertions below pin the expanded
        // shapes, so the round trip is checked on expanded cages.
        Board board = PuzzleParser.parse("t=L6;k=6+r3A1 15+c3A6 12*n3A5 !4*B1C1 21+t32D1 14+s2E5 3-B2B3");
        assertEquals(Set.of(Position.A5, Position.B4, Position.C3),
                board.getCell(Position.B4).getCage().positions);
        assertEquals(Set.of(Position.D1, Position.D3, Position.E1, Position.E3, Position.D2, Position.E2),
                board.getCell(Position.E3).getCage().positions);
        board.getCell(Position.B1).setValue(2);
        board.getCell(Position.F2).setCandidates(CandidateOps.of(1, 3, 6));

        // A value and a candidate set are added first, so the encoder must carry player entries as
        // well as cages.
        String encoded = PuzzleEncoder.encode(board);
        assertEquals(board, PuzzleParser.parse(encoded));
    }

    @Test
    public void boardBytesRestoreValuesCandidatesExclusionsAndDifferences() throws Exception {
        Board board = PuzzleParser.parseWithOptions(LINE_5, true);
        Board solution = PuzzleParser.applyValues(board, SOLUTION_5);
        board.getCell(Position.B1).setValue(1);
        board.getCell(Position.A3).setCandidates(CandidateOps.range(1, 2));
        Cage cage = board.getCell(Position.D3).getCage();
        // Excludes the first entry in the cage's list of possible digits, so the byte form must
        // carry exclusions too.
        board.addExclusion(cage, board.getPossibleDigits(cage).get(0));
        // A3 holds only candidates and is not reported, so only the entered value at B1 counts as
        // a difference from the solution.
        assertEquals(Set.of(Position.B1), board.markDifferences(solution));

        // The target board is parsed with the same options as the source, so its layout matches
        // the saved bytes.
        Board restored = PuzzleParser.parseWithOptions(LINE_5, true);
        assertTrue(restored.fromBytes(board.toBytes()));
        assertEquals(board, restored);
        // The differing-cell marks survive the byte round trip together with the values.
        assertEquals(Set.of(Position.B1), restored.getDifferingCells());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The position set is written to a byte buffer and read back from the same bytes; the
        // result must equal the two positions written.
        StreamCodecs.writePositionSet(new DataOutputStream(bytes), Set.of(Position.B1, Position.C4));
        assertEquals(Set.of(Position.B1, Position.C4), StreamCodecs.readPositionSet(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }
}
