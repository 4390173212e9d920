/*
 * Defines the game-rules tutorial, which is a pager screen that sets its title and registers page
 * providers, together with the nested page presenters. Each page's createPuzzleForPage supplies a
 * demonstration board, sometimes with a full value string. Each page's onTick then calls message,
 * delay, selection and load, reveal or reset methods in sequence to script what the page shows.
 * Most pages follow the same pattern of message, load, highlight regions, reset and a closing 2500
 * delay, and they differ in which regions they select.
 */
package calc.presenter;

import inject.Inject;
import app.mvp.ViewBinder;
import ui.pager.LocationPagerAdapter;
import app.puzzle.Operator;
import app.puzzle.Board;
import app.settings.AppPreferences;

import android.os.Bundle;

import calc.widget.StyleVariant;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.util.Position;

public class GameRulesScreen extends UsagePresenter {

    @Override
    protected void onBindView(ViewBinder binder, Bundle savedInstanceState) {
        // The base binding runs first, and the page-specific title is set on the activity's
        // support action bar after it.
        super.onBindView(binder, savedInstanceState);
        getActivity().getSupportActionBar().setTitle(R.string.page_title_game_rules);
    }

    @Override
    void setupAdapter(LocationPagerAdapter adapter) {
        // The providers are added in the order of these arguments. Each argument is a provider
        // object, so the page presenters are created by the providers and not here.
        adapter.addLocations(
                new GamesPresenterProvider(),
                new UsagePageOneScreen(),
                new UsagePageNineScreen(),
                new CheckOneScreenFactory(),
                new NonUniqueRulesPageProvider(),
                new UsagePageThreeScreen(),
                new CalculatorProvider(),
                new ClearOneScreenFactory(),
                new QuotientRulesFactory(),
                new UsagePageFiveScreen(),
                new CheckTwoScreenFactory()
        );
    }

    /**
     * Uses createPuzzle with no value string and never calls scheduleLoadPuzzle. It goes from the
     * intro message, formatted with the puzzle type name, straight through its delays to
     * scheduleRevealSolution.
     */
    static final class IntroRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle("t=L5;k=!8+A1A2B2 !14+A3B3B4 !11+A4A5B5C5D5 !15+B1C1D1E1E2 11+r3C2 !6+D2D3E3 !10+D4E4E5");
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.games_rules_intro, getPuzzleTypeName());
            // There are three separate 1500 delays instead of one, so the total pause before the
            // reveal is 4500.
            addDelay(1500);
            addDelay(1500);
            addDelay(1500);
            scheduleRevealSolution();
            addDelay(2500);
        }
    }

    /**
     * Demonstrates rows and columns on a board with a value string: every row region is selected,
     * then every column region, with an 800 pause before and after the sweep.
     */
    static final class RowsColumnsRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzleWithValues("t=L5;k=!8+A1A2B2 !14+A3B3B4 !11+A4A5B5C5D5 !15+B1C1D1E1E2 11+r3C2 !6+D2D3E3 !10+D4E4E5",
                    "4351221453352415213414325");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            // The message is formatted with puzzle.getWidth(), so the text follows the board's
            // size and not a fixed number.
            showFormattedMessage(R.string.games_rules_rows_cols, puzzle.getWidth());
            scheduleLoadPuzzle();
            addDelay(800);
            // All rows are selected before any column, so the highlights sweep across the rows
            // first.
            for (var r : puzzle.getRowRegions()) {
                selectRegion(r);
            }
            for (var r : puzzle.getColumnRegions()) {
                selectRegion(r);
            }
            addDelay(800);
            scheduleResetView();
            addDelay(2500);
        }
    }

    /**
     * Chooses the second part of the cage message from the user's puzzle view style, which it
     * reads from injected preferences, and then selects every cage.
     */
    static final class CagesRulesPage extends BasePuzzlePresenter {
        @Inject
        private AppPreferences styleStore;

        @Override
        protected Board createPuzzleForPage() {
            return createPuzzleWithValues("t=L5;k=!8+A1A2B2 !14+A3B3B4 !11+A4A5B5C5D5 !15+B1C1D1E1E2 11+r3C2 !6+D2D3E3 !10+D4E4E5",
                    "4351221453352415213414325");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            // STYLE_1 pairs the cage text with the games_rules_cages_color part, and any other
            // style uses games_rules_cages_bw_calcudoku instead.
            if (styleStore.getPuzzleViewStyle() == StyleVariant.STYLE_1) {
                showMessageParts(
                        new PuzzleTutorialPresenter.MessagePart(R.string.games_rules_cages),
                        new PuzzleTutorialPresenter.MessagePart(R.string.games_rules_cages_color)
                );
            } else {
                showMessageParts(
                        new PuzzleTutorialPresenter.MessagePart(R.string.games_rules_cages),
                        new PuzzleTutorialPresenter.MessagePart(R.string.games_rules_cages_bw_calcudoku)
                );
            }
            scheduleLoadPuzzle();
            addDelay(800);
            // Cages come from getCages, the same source the partitions info uses for its
            // cage section.
            for (var cage : puzzle.getCages()) {
                selectRegion(cage);
            }
            addDelay(300);
            scheduleResetView();
            addDelay(2500);
        }
    }

    /**
     * Uses the same board and cage sweep as CagesRulesPage, but shows a single message with no
     * format arguments and makes no style check.
     */
    static final class CagesTargetRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzleWithValues("t=L5;k=!8+A1A2B2 !14+A3B3B4 !11+A4A5B5C5D5 !15+B1C1D1E1E2 11+r3C2 !6+D2D3E3 !10+D4E4E5",
                    "4351221453352415213414325");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            showFormattedMessage(R.string.games_rules_cages_target);
            scheduleLoadPuzzle();
            addDelay(800);
            for (var cage : puzzle.getCages()) {
                selectRegion(cage);
            }
            addDelay(300);
            scheduleResetView();
            addDelay(2500);
        }
    }

    /**
     * Builds its board with createPuzzle and no value string, loads it, waits 1500, reveals the
     * solution and then highlights the cages.
     */
    static final class SumRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle("t=L5;k=!14+A1B1C1C2 8+A2A3 !8+s2A4 !9+B2B3C3D3D4 !17+C4C5D5E5 !10+s2D1 9+E3E4");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            showFormattedMessage(R.string.games_rules_sum);
            scheduleLoadPuzzle();
            addDelay(1500);
            scheduleRevealSolution();
            addDelay(300);
            // Every cage is selected here, not only the sum cages, unlike the difference and
            // quotient pages, which filter by operator.
            for (var region : puzzle.getCages()) {
                selectRegion(region);
            }
            addDelay(300);
            scheduleResetView();
            addDelay(2500);
        }
    }

    static final class DifferenceRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle("t=L5;k=2-c3A1 2-A2A3 6+A4A5 !21+B2B3C3D3D4 !0-B4B5C4 !0-C2D1D2 2-c3C5 9+E1E2 5+E3E4");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            showFormattedMessage(R.string.games_rules_difference);
            scheduleLoadPuzzle();
            addDelay(1500);
            scheduleRevealSolution();
            addDelay(300);
            for (var region : puzzle.getCages()) {
                // Only cages whose unitType is DIFFERENCE are highlighted. The other cages on this
                // board are loaded and revealed but not selected.
                if (region.unitType == Operator.DIFFERENCE)
                    selectRegion(region);
            }
            addDelay(300);
            scheduleResetView();
            addDelay(2500);
        }
    }

    static final class QuotientRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle("t=L5;k=!10+A1B1B2 7+A2A3 5/A4A5 !13+B3B4C3D2D3 !11+B5C4C5 !1/C1C2D1 !1/D4D5E5 5/E1E2 2/E3E4");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            showFormattedMessage(R.string.games_rules_quotient);
            scheduleLoadPuzzle();
            addDelay(1500);
            scheduleRevealSolution();
            addDelay(300);
            for (var region : puzzle.getCages()) {
                // Only QUOTIENT cages are highlighted, even though this board also contains sum
                // cages.
                if (region.unitType == Operator.QUOTIENT)
                    selectRegion(region);
            }
            addDelay(300);
            scheduleResetView();
            addDelay(2500);
        }
    }

    /**
     * Follows the same reveal-then-highlight script as SumRulesPage and selects every cage of its
     * board.
     */
    static final class ProductRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle("t=L5;k=!60*A1A2B1 !8*A3A4B3 !10*A5B4B5C5 !450*B2C2C3C4D4 !16*C1D1D2E1 !15*D3E2E3 !48*D5E4E5");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            showFormattedMessage(R.string.games_rules_product);
            scheduleLoadPuzzle();
            addDelay(1500);
            scheduleRevealSolution();
            addDelay(300);
            for (var region : puzzle.getCages()) {
                selectRegion(region);
            }
            addDelay(300);
            scheduleResetView();
            addDelay(2500);
        }
    }

    /**
     * Extends PuzzleTutorialPresenter directly and not BasePuzzlePresenter. Instead of revealing
     * the solution in one step, it enters the values cell by cell.
     */
    static final class ConclusionRulesPage extends PuzzleTutorialPresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzle("t=L5;k=!12*A1A2B1 6+A3B3 4*A4A5 !144*B2C2C3C4D4 !100*B4B5C5 !5*C1D1D2 12*D3E3 !6+D5E4E5 20*E1E2");
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.games_rules_conclusion);
            scheduleLoadPuzzle();
            // After this pause, the selectAndSetValue calls below cover each of the 25 cells from
            // A1 to E5 exactly once, in a fixed order. Changing a value here changes what the
            // demonstration enters into that cell.
            addDelay(800);

            // @formatter:off
            selectAndSetValue(Position.D1, 5);
            selectAndSetValue(Position.C1, 1);
            selectAndSetValue(Position.D2, 1);
            selectAndSetValue(Position.E2, 5);
            selectAndSetValue(Position.E1, 4);
            selectAndSetValue(Position.D3, 4);
            selectAndSetValue(Position.E3, 3);
            selectAndSetValue(Position.B4, 5);
            selectAndSetValue(Position.B5, 4);
            selectAndSetValue(Position.C5, 5);
            selectAndSetValue(Position.A4, 4);
            selectAndSetValue(Position.A5, 1);
            selectAndSetValue(Position.D5, 3);
            selectAndSetValue(Position.E5, 2);
            selectAndSetValue(Position.E4, 1);
            selectAndSetValue(Position.D4, 2);
            selectAndSetValue(Position.C4, 3);
            selectAndSetValue(Position.C2, 4);
            selectAndSetValue(Position.C3, 2);
            selectAndSetValue(Position.B2, 3);
            selectAndSetValue(Position.A3, 5);
            selectAndSetValue(Position.B3, 1);
            selectAndSetValue(Position.A1, 3);
            selectAndSetValue(Position.A2, 2);
            selectAndSetValue(Position.B1, 2);
            // @formatter:on

            addDelay(300);

            scheduleResetView();

            addDelay(2500);
        }

        @Override
        protected void onActivated() {
            // The keypad is configured when the page becomes active, with the pencil key left out.
            setKeypadConfig(Keypad.MiniConfig.builder().pencil().build());
        }
    }

    /**
     * Repeats the row-then-column sweep of RowsColumnsRulesPage on its own board, whose value
     * string contains the digit 0.
     */
    static final class ZeroRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzleWithValues("t=L5;v=0;k=!0-A1A2B1 1-A3A4 3*A5B5 !0-B2B3C3D3D4 !2-B4C4C5 !4/C1C2D2 12*D1E1 !2-D5E4E5 3*E2E3",
                    "0234120413142303102443102");
        }

        @Override
        protected void onTick() {
            var puzzle = getPuzzle();
            showFormattedMessage(R.string.games_rules_zero);
            scheduleLoadPuzzle();
            addDelay(800);
            for (var r : puzzle.getRowRegions()) {
                selectRegion(r);
            }
            for (var r : puzzle.getColumnRegions()) {
                selectRegion(r);
            }
            addDelay(800);
            scheduleResetView();
            addDelay(2500);
        }
    }

    /**
     * Instead of sweeping regions, it selects five fixed pairs of cells, each built with
     * SetOfPair.of. It waits 800 between pairs and holds 2500 after the last pair.
     */
    static final class NonUniqueRulesPage extends BasePuzzlePresenter {
        @Override
        protected Board createPuzzleForPage() {
            return createPuzzleWithValues("t=L5;k=!6*A1A2B2 !16+A3A4A5B4 11+c3B1 !36*B3C2C3C4D3 8*c3B5 !15+D2E1E2E3 !18*D4E4E5",
                    "3124542351534122513414523");
        }

        @Override
        protected void onTick() {
            showFormattedMessage(R.string.games_rules_non_unique);
            scheduleLoadPuzzle();
            addDelay(800);
            scheduleSelection(SetOfPair.of(Position.A5, Position.B4));
            addDelay(800);
            scheduleSelection(SetOfPair.of(Position.B3, Position.C2));
            addDelay(800);
            scheduleSelection(SetOfPair.of(Position.C4, Position.D3));
            addDelay(800);
            scheduleSelection(SetOfPair.of(Position.D2, Position.E3));
            addDelay(800);
            scheduleSelection(SetOfPair.of(Position.D4, Position.E5));
            addDelay(2500);
        }
    }
}
