/*
 * Drives the how-to-play pager. The outer presenter titles the action bar and hands the adapter
 * its pages, and each nested presenter scripts a short board demo. Every tutorial follows one
 * pattern: onActivated chooses a mini keypad config, and createPuzzleForPage builds the board from
 * a puzzle string, sometimes pre-filling cells with solveCell, setValue or setCandidates. onTick
 * then shows a message, loads the puzzle and runs steps separated by addDelay, ending on a 2500
 * hold. Three pairs share a puzzle string: ClearOne and ClearTwo, PencilModeOne and PencilModeTwo,
 * and CheckOne and CheckTwo.
 */
package calc.presenter;

import android.os.Bundle;

import app.mvp.ViewBinder;
import app.puzzle.Board;
import app.candidates.CandidateOps;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.util.Position;

import java.util.Arrays;
import java.util.Collections;

import ui.pager.LocationPagerAdapter;

public class HowToPlayPresenter extends UsagePresenter {

    @Override
    protected void onBindView(ViewBinder binder, Bundle savedInstanceState) {
        // The base binding runs first, and only after it is the title set on the activity's
        // support action bar.
        super.onBindView(binder, savedInstanceState);

        getActivity().getSupportActionBar().setTitle(R.string.page_title_how_to_play);
    }

    @Override
    void setupAdapter(LocationPagerAdapter adapter) {
        // All ten locations go to the adapter in one addLocations call, in the order listed.
        // UndoRedoScreenFactory, shown below, is the one that builds this class's
        // UndoRedoTutorial.
        adapter.addLocations(
                new CellFirstTutorialProvider(),
                new UsagePageSevenScreen(),
                new UsagePageEightScreen(),
                new UsagePageSixScreen(),
                new UsagePageFourScreen(),
                new CustomRulesFactory(),
                new UsagePageTwoScreen(),
                new UndoRedoScreenFactory(),
                new CheckOneTutorialProvider(),
                new DefaultPresenterFactory());
    }

    /**
     * Adds the same pencil marks to several selected cells at once, in four selections of two or
     * three cells each.
     */
    static final class MultiSelectTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            // The mini keypad leaves out the pencil and pause keys.
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().pause().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_multi_select);

            // The puzzle load is queued before any step. The 800 delay then separates it from the
            // first selection, later steps are 300 apart, and the final 2500 holds the result, so
            // the delays total 4200.
            scheduleLoadPuzzle();

            addDelay(800L);
            // The marks follow the cell list as varargs: D1 and D2 get 3 and 1, and the last
            // group, A4 and A5, gets four marks (2, 5, 3, 4).
            selectCellsAndAddPencilMarks(Arrays.asList(Position.D1, Position.D2), 3, 1);

            addDelay(300L);
            selectCellsAndAddPencilMarks(Arrays.asList(Position.D4, Position.E4, Position.E3), 3, 5);

            addDelay(300L);
            selectCellsAndAddPencilMarks(Arrays.asList(Position.C5, Position.D5, Position.E5), 2, 4, 5);

            addDelay(300L);
            selectCellsAndAddPencilMarks(Arrays.asList(Position.A4, Position.A5), 2, 5, 3, 4);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            // No cell is pre-filled here, unlike the clear, check and undo tutorials.
            return createPuzzle("t=L5;k=12+c3A1 !8+A2A3B2 7+A4A5 !96*B3C2C3C4D3 1-B4B5 40*c3C5 3/D1D2 !75*D4E3E4 2*E1E2");
        }
    }

    /**
     * Each selection takes in a cell that createPuzzleForPage solved: D3 in the first, A1 and A3
     * in the second, and A1 in the third.
     */
    static final class MultiSelectClearTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().pause().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_multi_select_clear);

            scheduleLoadPuzzle();

            addDelay(800L);
            // Steps in this tutorial are 800 apart, not the 300 used by most others.
            selectAndAddMarks(Arrays.asList(Position.C3, Position.D3, Position.E3), 1, 4);

            addDelay(800L);
            selectAndAddMarks(Arrays.asList(Position.A1, Position.A2, Position.A3), 1);

            addDelay(800L);
            selectAndAddMarks(Arrays.asList(Position.A1, Position.A2), 4);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            // Five cells are solved before the board is returned, so every scripted selection
            // mixes solved and open cells.
            Board puzzle = createPuzzle("t=L5;k=5+A1A2 4*A3B3 5/A4A5 !160*B1B2C1D1D2 !180*B4B5C5D4D5 20*r3C2 5+D3E3 8+E1E2 4/E4E5");
            solveCell(puzzle.getCell(Position.C2));
            solveCell(puzzle.getCell(Position.A3));
            solveCell(puzzle.getCell(Position.D3));
            solveCell(puzzle.getCell(Position.A1));
            solveCell(puzzle.getCell(Position.A4));
            return puzzle;
        }
    }

    /**
     * Clears five groups, and each group holds a cell the board starts filled. They are B2 (value
     * 5) with the four candidate cells, then B4 (solved), C2 (solved), D5 (value 2) and B1 (value
     * 3).
     */
    static final class ClearOneTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().check().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_clear_1);

            scheduleLoadPuzzle();

            addDelay(800L);
            // The first group clears B2's value together with the candidate sets on B3, C3, D3 and
            // D4 in one selection.
            selectAndClearCells(Arrays.asList(Position.B2, Position.B3, Position.C3, Position.D3, Position.D4));

            addDelay(300L);
            selectAndClearCells(Arrays.asList(Position.B4, Position.C4));

            addDelay(300L);
            selectAndClearCells(Arrays.asList(Position.C2, Position.D2));

            addDelay(300L);
            selectAndClearCells(Collections.singletonList(Position.D5));

            addDelay(300L);
            selectAndClearCells(Collections.singletonList(Position.B1));

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            // This is the same setup as ClearTwoTutorial: two solved cells, three placed values,
            // and the candidates 2, 3, 4 on B3, C3, D3 and D4.
            Board puzzle = createPuzzle("t=L5;k=1-A1B1 12*r3A2 2-c3A5 !120*B2B3C3D3D4 10*B4C4 12+c3C1 20*C2D2 12*D5E5 6+r3E2");
            solveCell(puzzle.getCell(Position.B4));
            solveCell(puzzle.getCell(Position.C2));
            puzzle.getCell(Position.B2).setValue(5);
            puzzle.getCell(Position.B3).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.C3).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.D3).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.D4).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.D5).setValue(2);
            puzzle.getCell(Position.B1).setValue(3);
            return puzzle;
        }
    }

    /**
     * Reuses ClearOneTutorial's board. Its script enters from the keypad the values the board
     * already holds at D5 (2), B1 (3) and B2 (5).
     */
    static final class ClearTwoTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_clear_2);

            scheduleLoadPuzzle();

            addDelay(800L);
            // Only this tutorial enters values through selectAndSetValueFromKeypad; the other
            // value-entering tutorials call selectAndSetValue.
            selectAndSetValueFromKeypad(Position.D5, 2);

            addDelay(300L);
            selectAndSetValueFromKeypad(Position.B1, 3);

            addDelay(300L);
            selectAndSetValueFromKeypad(Position.B2, 5);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            Board puzzle = createPuzzle("t=L5;k=1-A1B1 12*r3A2 2-c3A5 !120*B2B3C3D3D4 10*B4C4 12+c3C1 20*C2D2 12*D5E5 6+r3E2");
            solveCell(puzzle.getCell(Position.B4));
            solveCell(puzzle.getCell(Position.C2));
            puzzle.getCell(Position.B2).setValue(5);
            puzzle.getCell(Position.B3).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.C3).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.D3).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.D4).setCandidates(CandidateOps.of(2, 3, 4));
            puzzle.getCell(Position.D5).setValue(2);
            puzzle.getCell(Position.B1).setValue(3);
            return puzzle;
        }
    }

    /**
     * Adds two pencil marks to each of five single cells, one cell per step, for example 1 and 3
     * on C2.
     */
    static final class PencilModeOneTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            // Its script presses the pencil key, so only pause is left out.
            setKeypadConfig(Keypad.MiniConfig.builder().pause().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_pencil_mode_1);

            scheduleLoadPuzzle();

            addDelay(800L);
            // PencilModeTwoTutorial repeats these exact cells, marks and delays on the same
            // puzzle, but through selectAndAnimatePencilMarks.
            selectAndAddPencilMarks(Position.C2, 1, 3);

            addDelay(300L);
            selectAndAddPencilMarks(Position.C4, 4, 5);

            addDelay(300L);
            selectAndAddPencilMarks(Position.B4, 2, 4);

            addDelay(300L);
            selectAndAddPencilMarks(Position.D2, 1, 2);

            addDelay(300L);
            selectAndAddPencilMarks(Position.A4, 2, 5);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle(
                    "t=L5;k=!18*A1B1C1C2 4+A2 4/A3B3 8+A4A5 5+B2 2/B4B5 2+C3 !160*C4C5D5E5 3-D1D2 15*D3E3 3+D4 10*E1E2 1+E4");
        }
    }

    static final class PencilModeTwoTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            // Differs from PencilModeOneTutorial's keypad config only by the added pencil() call.
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().pause().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_pencil_mode_2);

            scheduleLoadPuzzle();

            addDelay(800L);
            selectAndAnimatePencilMarks(Position.C2, 1, 3);

            addDelay(300L);
            selectAndAnimatePencilMarks(Position.C4, 4, 5);

            addDelay(300L);
            selectAndAnimatePencilMarks(Position.B4, 2, 4);

            addDelay(300L);
            selectAndAnimatePencilMarks(Position.D2, 1, 2);

            addDelay(300L);
            selectAndAnimatePencilMarks(Position.A4, 2, 5);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle(
                    "t=L5;k=!18*A1B1C1C2 4+A2 4/A3B3 8+A4A5 5+B2 2/B4B5 2+C3 !160*C4C5D5E5 3-D1D2 15*D3E3 3+D4 10*E1E2 1+E4");
        }
    }

    /**
     * Enters eight values in three bursts. Cells inside a burst are set back to back with no
     * addDelay between them, and only the bursts are spaced 300 apart.
     */
    static final class CellFirstTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_cell_first);

            scheduleLoadPuzzle();

            addDelay(800L);
            // Bursts: D4=1, E3=1, D3=2; then D1=4, E2=4, E1=3; then D5=5, D2=3.
            selectAndSetValue(Position.D4, 1);
            selectAndSetValue(Position.E3, 1);
            selectAndSetValue(Position.D3, 2);

            addDelay(300L);
            selectAndSetValue(Position.D1, 4);
            selectAndSetValue(Position.E2, 4);
            selectAndSetValue(Position.E1, 3);

            addDelay(300L);
            selectAndSetValue(Position.D5, 5);
            selectAndSetValue(Position.D2, 3);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            // Starts with no pre-filled cells, so every value shown comes from the script.
            return createPuzzle(
                    "t=L5;k=!10*A1A2B1C1 !11+A3B2B3 !0-A4A5B5 !270*B4C2C3C4D2 !200*C5D5E4E5 !48*D1E1E2 !2*D3D4E3");
        }
    }

    static final class UndoRedoTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            // Unlike the other tutorials, this keypad leaves out the value keys, not the pencil key.
            setKeypadConfig(Keypad.MiniConfig.builder().values().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_undo_redo);

            scheduleLoadPuzzle();

            addDelay(800L);
            // scheduleUndo gets A1, A2, A3 and E5, the reverse of the order createPuzzleForPage
            // set them (E5, A3, A2, A1), so the most recently set cell comes first.
            scheduleUndo(Position.A1);
            scheduleUndo(Position.A2);
            scheduleUndo(Position.A3);
            scheduleUndo(Position.E5);

            addDelay(800L);
            // The same values return in the original setup order: E5=2, A3=5, A2=3, A1=2.
            scheduleSetCellValue(Position.E5, 2);
            scheduleSetCellValue(Position.A3, 5);
            scheduleSetCellValue(Position.A2, 3);
            scheduleSetCellValue(Position.A1, 2);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            Board puzzle = createPuzzle("t=L5;k=30*c4A1 2-A2A3 4*A4A5 !64*B2C2C3C4D4 7+B3B4 14+c4B5 3*D2D3 20*E1E2 3*E3E4");
            // Four cells are solved before the four setValue calls, and only the setValue cells
            // are passed to scheduleUndo.
            solveCell(puzzle.getCell(Position.E1));
            solveCell(puzzle.getCell(Position.E3));
            solveCell(puzzle.getCell(Position.D2));
            solveCell(puzzle.getCell(Position.A4));
            puzzle.getCell(Position.E5).setValue(2);
            puzzle.getCell(Position.A3).setValue(5);
            puzzle.getCell(Position.A2).setValue(3);
            puzzle.getCell(Position.A1).setValue(2);

            return puzzle;
        }
    }

    /**
     * Its board is CheckTwoTutorial's board plus C4=3 and B3=2, the two values CheckTwo's script
     * enters. This script then places B4=5 and C5=3, 800 apart.
     */
    static final class CheckOneTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_check_1);

            scheduleLoadPuzzle();

            addDelay(800L);
            selectAndSetValue(Position.B4, 5);

            addDelay(800L);
            selectAndSetValue(Position.C5, 3);

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            // B1, A4 and A5 get fixed values and D3 is solved before C4 and B3 are set.
            Board puzzle = createPuzzle("t=L5;k=!50*A1A2A3B1 !48*A4A5B5C5 2*B2B3 !720*B4C2C3C4D2 !10+C1D1E1E2 5*D3D4 !12+D5E3E4E5");
            puzzle.getCell(Position.B1).setValue(5);
            puzzle.getCell(Position.A4).setValue(4);
            puzzle.getCell(Position.A5).setValue(3);
            solveCell(puzzle.getCell(Position.D3));
            puzzle.getCell(Position.C4).setValue(3);
            puzzle.getCell(Position.B3).setValue(2);

            return puzzle;
        }
    }

    /**
     * Enters C4=3 and B3=2 on a board that lacks them, waits 800, then calls scheduleCheck. It is
     * the only tutorial here that does so.
     */
    static final class CheckTwoTutorial extends PuzzleTutorialPresenter {
        @Override
        protected void onActivated() {
            // Only this tutorial leaves the clear key out of the keypad.
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().clear().build());
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.how_to_play_check_2);

            scheduleLoadPuzzle();

            addDelay(800L);
            selectAndSetValue(Position.C4, 3);

            addDelay(300L);
            selectAndSetValue(Position.B3, 2);

            addDelay(800L);
            scheduleCheck();

            addDelay(2500L);
        }

        @Override
        protected Board createPuzzleForPage() {
            // Uses the same puzzle string as CheckOneTutorial, with only B1, A4, A5 and D3 filled.
            Board puzzle = createPuzzle("t=L5;k=!50*A1A2A3B1 !48*A4A5B5C5 2*B2B3 !720*B4C2C3C4D2 !10+C1D1E1E2 5*D3D4 !12+D5E3E4E5");
            puzzle.getCell(Position.B1).setValue(5);
            puzzle.getCell(Position.A4).setValue(4);
            puzzle.getCell(Position.A5).setValue(3);
            solveCell(puzzle.getCell(Position.D3));

            return puzzle;
        }
    }
}
