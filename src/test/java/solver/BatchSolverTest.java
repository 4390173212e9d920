/*
 * Solves the first puzzle of the 5x5 and 6x6 asset sets batch by batch with the default rules.
 * Every batch must be non-empty and start from the current board. After each batch, no cell may
 * hold a wrong value or lose the solution's digit from a non-empty candidate set. The solution
 * comes from the values stored next to the puzzle in the same line.
 */
package solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.constraint.PuzzleParser;
import app.puzzle.Board;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatchSolverTest {

    /**
     * A placed value must equal the solution's; an open cell with candidates must still include
     * the solution's digit. Open cells with no candidates are skipped.
     */
    private static void assertConsistent(Board board, Board solution) {
        for (Board.Cell cell : board.getModifiableCells()) {
            int expected = solution.getCell(cell.getPosition()).getValue();
            if (cell.hasValue()) {
                assertEquals(cell.getPosition().toString(), expected, cell.getValue());
            } else if (!cell.getCandidateSet().isEmpty()) {
                assertTrue(cell.getPosition() + " lost " + expected, cell.hasCandidate(expected));
            }
        }
    }

    @Test
    public void batchesSolveShippedPuzzlesStepByStep() throws Exception {
        for (String size : new String[] {"05x05", "06x06"}) {
            // The path is relative to the working directory, so the test has to run from the
            // module root; the line's colon separates the puzzle from its values.
            List<String> lines = Files.readAllLines(new File("src/main/assets/puzzles/" + size + "/l1.cpr").toPath());
            String[] parts = lines.get(0).split(":");
            Board board = PuzzleParser.parseWithOptions(parts[0], true);
            Board solution = PuzzleParser.applyValues(board, parts[1]);
            BatchSolver solver = new BatchSolver(Strategies.createDefaultRules(), board, solution);
            int batches = 0;
            while (!board.isFull()) {
                BatchMoves batch = solver.nextBatch();
                assertFalse(batch.isEmpty());
                // Each batch has to start from exactly the board the previous batch produced.
                assertTrue(batch.getStart().equals(board));
                board = batch.getCurrentGrid();
                assertConsistent(board, solution);
                // Capping the count at 200 stops a solver that keeps returning batches without
                // ever filling the board.
                assertTrue(++batches < 200);
            }
            assertConsistent(board, solution);
        }
    }
}
