/*
 * Walks a player through the next solving steps of a saved puzzle and can write those steps back
 * into the saved game. On attach it loads the game record and board, shows an in-progress screen,
 * and computes a HintState through runAsync, reusing a static cache keyed by board. Computing a
 * state compares the board against a solved reference, clears wrong values, wrong candidate cells
 * and wrong cage exclusions in three chained stages, and asks a BatchSolver for the next batch of
 * moves from the pruned board. When the state arrives, loadSteps turns the corrections, a summary
 * and each move into an ordered list of Hint objects and pushes the hint screen, whose view binds
 * back to this presenter. Back, next and apply come either from that view's buttons or, when the
 * controller area is short, from options menu items, with currentStep indexing the list and being
 * saved in the state bundle.
 */
package calc.presenter.hint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import async.TaskResult;

import calc.app.FreeHintsLiveData;
import calc.app.AppNavigator;
import calc.presenter.ScrollZoomListener;
import calc.widget.BelraRaView;
import calc.widget.HintLayout;

import com.mimevel.ads.AdEligibility;
import com.mimevel.ads.EligibilityDefaults;
import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.OptionsMenuListener;
import com.mimevel.util.DisplayUtils;
import com.mimevel.util.Sets;
import com.mimevel.util.ValueHolder;

import app.commands.ValueCallback;
import app.commands.ValueListener;

import app.constraint.PuzzleEncoder;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;

import androidx.core.text.HtmlCompat;

import inject.Inject;
import inject.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mvp.MvpPresenter;
import com.mimevel.mvp.screen.Screen;
import app.mvp.ViewBinder;

import app.puzzle.Cage;
import app.puzzle.DerivedCage;
import app.puzzle.Digit;
import app.puzzle.Board;
import app.puzzle.RuleCategories;

import app.mvp.MasterDetailPresenter;

import app.settings.AppPreferences;

import solver.BacktrackingSolver;
import solver.BatchMove;
import solver.BatchSolver;
import solver.BatchMoves;
import solver.RuleSequence;
import solver.Strategies;

import strategy.CagedSingleStrategy;
import strategy.CommonVictimsStrategy;
import strategy.CompleteUnitStrategy;
import strategy.ConsecutiveMinMaxStrategy;
import strategy.CorrespondingCandidatesStrategy;
import strategy.EliminateCandidatesMove;
import strategy.EliminateCandidatesStrategy;
import strategy.EliminatePartitionsMove;
import strategy.FillCandidatesMove;
import strategy.FillEmptyMove;
import strategy.FillPartitionsStrategy;
import strategy.HiddenSingleAreaStrategy;
import strategy.HiddenSingleStrategy;
import strategy.ImpossibleCandidatesStrategy;
import strategy.ImpossibleDoublesStrategy;
import strategy.ImpossiblePartitionsStrategy;
import strategy.IntersectionImpossiblePartitionsStrategy;
import strategy.IntersectionStrategy;
import strategy.IntersectionSubsetStrategy;
import strategy.IsolatedCandidatesStrategy;
import strategy.RestrictionIsolatedCandidatesStrategy;
import strategy.LastValueStrategy;
import strategy.Move;
import strategy.NakedSingleStrategy;
import strategy.RemoveCandidateMove;
import strategy.RemoveCandidatesMove;
import strategy.RestrictionFillEmptyStrategy;
import strategy.RestrictionSingleStrategy;
import strategy.RestrictionSurroundedCandidateStrategy;
import strategy.SetValueMove;
import strategy.SingleCandidateMove;
import strategy.SinglePartitionStrategy;
import strategy.SubsetImpossiblePartitionsStrategy;
import strategy.SubsetStrategy;
import strategy.UnsatisfiedPartitionsStrategy;

import app.html.SpanBuilder;

import puzzleinfo.PuzzleTitles;

/**
 * The master side keeps the board view and controller frame, while the detail area shows
 * InProgressScreen first and HintScreen once steps exist; puzzle-related fields are filled in
 * onAttachMaster, hint fields in onHintLoaded.
 */
@SuppressLint("NewApi")
public class ShowHintPresenter extends MasterDetailPresenter implements OptionsMenuListener, AdEligibility {

    private static final Logger LOG = LoggerFactory.getLogger("ShowHintPresenter");

    /**
     * Shared by every presenter instance, so opening hints again for an equal board reuses the
     * earlier HintState and does not run computeHintState, the only place a free hint is consumed.
     */
    private static final HintCache CACHE = new HintCache();

    @Inject
    private AppNavigator calcApp;
    @Inject
    private AppPreferences preferences;
    @Inject
    private FreeHintsLiveData puzzleSaver;

    /**
     * Default rule sequence that BatchSolver applies to the pruned board in computeHintState.
     */
    private final RuleSequence solver = Strategies.createDefaultRules();
    /**
     * Scratch paint reused by appendBulletList to measure the bullet at reduced size; it is
     * overwritten on each call.
     */
    private final TextPaint textPaint = new TextPaint();
    /**
     * Holds the solved reference board: set from the game's sub-puzzle in onAttachMaster and read
     * through getOrCreate in getOriginalPuzzle, which passes createInitialPuzzle as the supplier.
     */
    private final ValueHolder<Board> puzzleHolder = new ValueHolder<>();

    private BelraRaView puzzleView;
    private FrameLayout controllerFrame;

    /**
     * The player's current board, loaded from the game data and then overwritten with the bytes in
     * progress slot 0.
     */
    private Board puzzle;
    /**
     * Saved game record; slot 0 holds board bytes and slot 1 the ValueListener state, and
     * applyHint rewrites both.
     */
    private BelraRaGameState puzzleProgress;
    /**
     * Null until onHintLoaded; updateLayout treats null as not compact.
     */
    private HintState hintState;
    /**
     * Hints already displayed once; showCurrentStep resets a hint only on its first display, so
     * revisiting keeps its state.
     */
    private Set<Hint> shownSteps;
    /**
     * Ordered hint list built by loadSteps and null until then, which hasPreviousStep,
     * hasNextStep, hasHintSteps, bindView and onSaveState all check.
     */
    private List<Hint> steps;

    /**
     * Index in steps of the hint for the first batch move; entries before it are corrections or
     * the summary.
     */
    private int firstHintIndex;
    private int currentStep;
    /**
     * Step index restored from the saved bundle and applied once the list exists; -1 means none.
     */
    private int pendingStep;

    private HintView hintView;
    /**
     * True when the controller frame is shorter than 250 dp; then the button panel is hidden and
     * the menu items take over.
     */
    private boolean compactLayout;

    /**
     * Calls clearValue on the cell and on each of its peers that is modifiable and empty; peers
     * holding values are left as they are.
     */
    private static void clearCageAndNeighbors(Board puzzle, Board.Cell cell) {
        cell.clearValue();
        cell.getPeers().stream().map(puzzle::getCell).filter(Board.Cell::isModifiableEmpty).forEach(Board.Cell::clearValue);
    }

    /**
     * Runs on the handler after a counted hint is computed, as posted by computeHintState.
     */
    private void savePuzzle() {
        puzzleSaver.consumeHint();
    }

    /**
     * Each pruning stage takes the previous stage's result, so the batch is solved from a board
     * that keeps only entries agreeing with the reference. A stage returns its input unchanged
     * when it finds nothing wrong, which lets addPuzzleChangeSteps skip unchanged stages by
     * equality.
     */
    private HintState computeHintState() {
        Board originalPuzzle = getOriginalPuzzle();

        Board prunedCells = pruneCells(puzzle, originalPuzzle);
        Board prunedGroups = pruneCages(prunedCells, originalPuzzle);
        Board prunedRestrictions = pruneConstraints(prunedGroups, originalPuzzle);

        BatchMoves steps = new BatchSolver(solver, prunedRestrictions, originalPuzzle).nextBatch();

        // computeHintState runs inside the runAsync task, so consumeHint is posted to the handler
        // instead of being called here; since it is reached only on a cache miss, an equal board
        // seen again does not consume another hint.
        if (!isSolvedHint(steps)) {
            ShowHintPresenter presenter = this;
            getHandler().post(() -> presenter.savePuzzle());
        }

        return new HintState(prunedCells, prunedGroups, prunedRestrictions, steps);
    }

    /**
     * First tries a unique solution of the player's board as it stands; when that returns null,
     * solves a copy after reset() and returns that second result as is, null included.
     */
    private Board createInitialPuzzle() {
        Board originalPuzzle = BacktrackingSolver.uniqueSolution(puzzle);
        if (originalPuzzle != null) {
            return originalPuzzle;
        }

        originalPuzzle = new Board(puzzle);
        originalPuzzle.reset();
        return BacktrackingSolver.uniqueSolution(originalPuzzle);
    }

    /**
     * Makes destPuzzle match original: each modifiable cell gets the original's value, or its
     * candidate set when it has no value, then each region's exclusions are reconciled. Digits
     * excluded only in original are added as exclusions and digits excluded only in destPuzzle are
     * removed; for example current exclusions {2,5} against {5,7} add 7 and remove 2. A region
     * still differing afterwards raises IllegalStateException.
     */
    private static void applyPuzzleChanges(Board destPuzzle, Board original) {
        for (Board.Cell cell : destPuzzle.getModifiableCells()) {
            Board.Cell srcCell = original.getCell(cell.getPosition());
            if (srcCell.hasValue()) {
                cell.setValue(srcCell.getValue());
            } else {
                cell.setCandidates(srcCell.copyCandidates());
            }
        }

        for (Cage region : destPuzzle.getAllRegions()) {
            Set<Digit> exclusions = destPuzzle.getExclusions(region);
            Set<Digit> solvedExclusions = original.getExclusions(region);
            // Regions that already match are skipped, so the check below only runs after edits.
            if (exclusions.equals(solvedExclusions)) {
                continue;
            }

            Sets.difference(solvedExclusions, exclusions).forEach(d -> addCandidate(destPuzzle, region, d));
            Sets.difference(exclusions, solvedExclusions).forEach(d -> removeCandidate(destPuzzle, region, d));

            if (!destPuzzle.getExclusions(region).equals(solvedExclusions)) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Writes into originalPuzzle, taking its state from destPuzzle, because the parameters are
     * handed to applyPuzzleChanges in swapped order.
     */
    private static void copyChangesInto(Board destPuzzle, Board originalPuzzle) {
        applyPuzzleChanges(originalPuzzle, destPuzzle);
    }

    /**
     * Hands saveState a callback that, given a board p, overwrites p's modifiable cells and region
     * exclusions from defaultState; in applyHint defaultState is a hint's selection board.
     */
    private static void addApplyAction(ValueListener saveState, Board defaultState) {
        saveState.execute(new ValueCallback(p -> copyChangesInto(defaultState, p)));

    }

    /**
     * Any size change of the hint layout can cross the compact threshold, so compact mode is
     * recomputed.
     */
    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateLayout();
    }

    private void onBackClicked(View view) {
        goToPreviousStep();
    }

    private void onNextClicked(View view) {
        goToNextStep();
    }

    private void onApplyClicked(View view) {
        applyHint();
    }

    /**
     * Adds d to the cage's exclusions on destPuzzle; applyPuzzleChanges uses it for digits
     * excluded only in the source board.
     */
    private static void addCandidate(Board destPuzzle, Cage cage, Digit d) {
        destPuzzle.addExclusion(cage, d);
    }

    /**
     * Removes d from the cage's exclusions; used for digits excluded only in the destination
     * board.
     */
    private static void removeCandidate(Board destPuzzle, Cage cage, Digit d) {
        destPuzzle.removeExclusion(cage, d);
    }

    /**
     * Supplier target for the ValueListener in applyHint; returns the same instance, not a copy.
     */
    private static Board identityPuzzle(Board p) {
        return p;
    }

    /**
     * Rebuilds the saved progress: starts from a copy of the current board, restores the listener
     * from slot 1, then hands it one apply callback per hint with a selection, in list order. The
     * supplier returns defaultState itself, so slot 0 is serialized from the same instance the
     * listener is given. The record is then saved to GameDatabase and the hint closes.
     */
    private void applyHint() {
        Board defaultState = new Board(puzzle);
        ValueListener steps = new ValueListener(() -> identityPuzzle(defaultState));

        steps.restore(puzzleProgress.getValue(1));
        for (Hint step : this.steps) {
            step.getSelection().ifPresent(p -> addApplyAction(steps, p));
        }
        // Timer value and solved flag are carried over unchanged; only the two data slots are
        // replaced.
        puzzleProgress.withProgress(puzzleProgress.getTimerValue(), puzzleProgress.isSolved(), Map.of(0, defaultState.toBytes(), 1, steps.save()));
        GameDatabase.getInstance(getContext()).saveGame(puzzleProgress);
        calcApp.closeHint();
    }

    /**
     * Reference board for every pruning stage; createInitialPuzzle is reached only as the supplier
     * given to the holder.
     */
    private Board getOriginalPuzzle() {
        ShowHintPresenter presenter = this;
        return puzzleHolder.getOrCreate(() -> presenter.createInitialPuzzle());
    }

    // Clears entered values that differ from the solution.
    private Board pruneCells(Board puzzle, Board solvedPuzzle) {
        // When every entered value matches the reference, the input board is returned without
        // copying.
        boolean fullySolved = puzzle.getModifiableValuedCells().stream().allMatch(c -> isCellSolved(solvedPuzzle, c));
        if (fullySolved) {
            return puzzle;
        }

        Board prunedCells = new Board(puzzle);
        // Clearing works on a copy so the player's board stays intact, and each wrong cell also
        // clears its modifiable empty peers.
        prunedCells.getModifiableValuedCells().stream().filter(c -> isCellUnsolved(solvedPuzzle, c)).forEach(c -> clearCageAndNeighbors(prunedCells, c));
        return prunedCells;
    }

    // Resets empty cells whose candidates no longer contain the solution value.
    private Board pruneCages(Board puzzle, Board solvedPuzzle) {
        // If each modifiable empty cell either has no candidates or still holds the reference
        // digit, the board is returned as is.
        boolean fullySolved = puzzle.getCells().stream().filter(Board.Cell::isModifiableEmpty).allMatch(c -> isCellSolvedIn(solvedPuzzle, c));
        if (fullySolved) {
            return puzzle;
        }

        // Positions are collected from the input board and then resolved against the copy, because
        // the cells found belong to the input, not to prunedCells.
        var incorrectCells = puzzle.getCells()
                .stream()
                .filter(Board.Cell::isModifiableEmpty)
                .filter(c -> isCellUnsolvedIn(solvedPuzzle, c))
                .map(Board.Cell::getPosition)
                .collect(Collectors.toSet());

        Board prunedCells = new Board(puzzle);
        incorrectCells.stream().map(prunedCells::getCell).forEach(c -> clearCageAndNeighbors(prunedCells, c));
        return prunedCells;
    }

    // Clears cage exclusions that rule out the solution's digits.
    private Board pruneConstraints(Board puzzle, Board solvedPuzzle) {
        // A region passes when the digit built from the reference cage values is in the board's
        // available set for it.
        boolean fullySolved = puzzle.getAllRegions().stream().allMatch(x -> isConstraintDone(puzzle, solvedPuzzle, x));
        if (fullySolved) {
            return puzzle;
        }

        Board prunedRestrictions = new Board(puzzle);
        // The filter reads the input board, so clearing one region on the copy cannot change which
        // other regions are selected.
        prunedRestrictions.getAllRegions().stream().filter(x -> isConstraintPending(puzzle, solvedPuzzle, x))
                .forEach(prunedRestrictions::clearExclusions);
        return prunedRestrictions;
    }

    /**
     * Runs when the runAsync task finishes. A saved step index replaces the default start only
     * when it lies inside the new list; with six steps a saved 4 is used and a saved 7 is ignored.
     */
    private void onHintLoaded(TaskResult<HintState> loadedHintState) {
        this.hintState = loadedHintState.getValue();
        this.shownSteps = new HashSet<>();

        loadSteps();

        if (pendingStep >= 0 && pendingStep < steps.size()) {
            currentStep = pendingStep;
            pendingStep = -1;
        }

        // Pushing HintScreen creates a HintView whose bind calls bindView, which displays
        // currentStep.
        screens.push(new HintScreen());
    }

    /**
     * Both navigation methods re-render only when the move is possible, so buttons and menu items
     * can call them without checks.
     */
    private void goToPreviousStep() {
        if (hasPreviousStep()) {
            currentStep--;
            showCurrentStep();
        }
    }

    private void goToNextStep() {
        if (hasNextStep()) {
            currentStep++;
            showCurrentStep();
        }
    }

    /**
     * The scratch paint is set to 90% of the message paint's size, matching the
     * RelativeSizeSpan(0.9f) pushed below, so the measured bullet width equals the drawn one; a 20
     * px paint is measured at 18 px. Each item gets a LeadingMarginSpan with no first-line indent
     * and a rest-line indent of that width, so wrapped lines align under the text after the
     * bullet.
     */
    private void appendBulletList(SpanBuilder b, HintMessages messages, TextPaint paint) {
        textPaint.set(paint);
        textPaint.setTextSize(paint.getTextSize() * 0.9f);
        float bulletWidth = textPaint.measureText(" • ");
        b.pushSpan(new RelativeSizeSpan(0.9f));
        for (String message : messages) {
            b.pushSpan(new LeadingMarginSpan.Standard(0, Math.round(bulletWidth)));
            b.append(" • ").append(formatHtml(message)).append('\n');
            b.pop();
        }
        b.pop();
    }

    /**
     * Scans backwards for the last character that is not a newline and cuts there: Title followed
     * by two newlines becomes Title, and an empty text or one of only newlines yields an empty
     * string.
     */
    private CharSequence trimTrailingNewlines(SpannedString spannedString) {
        int len = spannedString.length();
        for (int i = len - 1; i >= 0; i--) {
            if (spannedString.charAt(i) != '\n') {
                return spannedString.subSequence(0, i + 1);
            }
        }
        return "";
    }

    /**
     * Separates messages with a quarter-height spacer but puts none before the first; every
     * message ends with a newline.
     */
    private void appendLines(SpanBuilder b, HintMessages messages) {
        boolean first = true;
        for (String message : messages) {
            if (!first) {
                appendSpacer(b);
            }
            b.append(formatHtml(message)).append('\n');
            first = false;
        }
    }

    /**
     * Compact mode needs a bound view, a loaded state and a controller frame under 250 dp: a 200
     * dp frame hides the button panel, a 300 dp frame shows it. Panel visibility changes only on a
     * transition, but the options menu is invalidated every time so onPrepareOptionsMenu refreshes
     * item enablement after each step change.
     */
    private void updateLayout() {
        float controllerHeight = DisplayUtils.pxToDp(getContext(), controllerFrame.getHeight());

        boolean compactView = hintView != null && hintState != null && controllerHeight < 250;
        if (compactLayout != compactView) {
            compactLayout = compactView;

            if (hintView != null) {
                hintView.buttonPanel.setVisibility(compactLayout ? View.GONE : View.VISIBLE);
            }
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Adds one correction hint per pruning stage that changed the board, in stage order: values,
     * then empty-cell candidates, then cage exclusions. Here originalPuzzle is the pruneCells
     * result, intermediatePuzzle the pruneCages result and solvedPuzzle the pruneConstraints
     * result.
     */
    private void addPuzzleChangeSteps(List<Hint> steps) {
        if (!Objects.equals(puzzle, hintState.originalPuzzle)) {
            steps.add(new IncorrectValuesHint(puzzle, hintState.originalPuzzle));
        }
        if (!Objects.equals(hintState.originalPuzzle, hintState.intermediatePuzzle)) {
            steps.add(new IncorrectCandidatesHint(hintState.originalPuzzle, hintState.intermediatePuzzle));
        }
        if (!Objects.equals(hintState.intermediatePuzzle, hintState.solvedPuzzle)) {
            steps.add(new IncorrectPartitionsHint(hintState.intermediatePuzzle, hintState.solvedPuzzle));
        }
    }

    /**
     * Appends a newline shrunk to the given relative size, giving a short blank line; appendSpacer
     * uses 0.25.
     */
    private void appendSizedSpacer(SpanBuilder b, float size) {
        b.pushSpan(new RelativeSizeSpan(size)).append('\n').pop();
    }

    private void appendSpacer(SpanBuilder b) {
        appendSizedSpacer(b, 0.25f);
    }

    /**
     * Does nothing while steps is null. The previous view's buttons are made unclickable before
     * switching, so a replaced view stops driving navigation; detach passes null, which still runs
     * updateLayout and so leaves compact mode.
     */
    private void bindView(HintView theView) {
        if (steps == null) {
            return;
        }

        if (hintView != null) {
            hintView.backButton.setClickable(false);
            hintView.nextButton.setClickable(false);
            hintView.applyButton.setClickable(false);
        }

        hintView = theView;
        if (hintView != null) {
            hintView.backButton.setOnClickListener(this::onBackClicked);
            hintView.nextButton.setOnClickListener(this::onNextClicked);
            hintView.applyButton.setOnClickListener(this::onApplyClicked);

            showCurrentStep();
        }

        updateLayout();
    }

    /**
     * Needs a bound view and a loaded list. Button enablement is refreshed first, then the message
     * is built: an optional step counter, the bold title, descriptions separated by spacers, and a
     * bold details header followed by a bullet list.
     */
    private void showCurrentStep() {
        Context context = getContext();

        HintView hintView = this.hintView;
        Objects.requireNonNull(hintView);

        hintView.backButton.setEnabled(hasPreviousStep());
        hintView.nextButton.setEnabled(hasNextStep());
        hintView.applyButton.setEnabled(hasHintSteps());

        Hint currentStep = steps.get(this.currentStep);
        Objects.requireNonNull(currentStep);
        // Set.add returns true only on first display, so a hint is reset once and keeps its state
        // on later visits.
        if (shownSteps.add(currentStep)) {
            currentStep.reset();
        }
        currentStep.attachView(puzzleView);

        SpanBuilder b = new SpanBuilder();

        BatchMoves batch = hintState.steps;
        // The counter covers only move hints: with firstHintIndex 2 and three moves, currentStep 3
        // shows step 2 of 3, while corrections, the summary and a trailing cleanup hint show none.
        if (this.currentStep >= firstHintIndex && this.currentStep < firstHintIndex + batch.size()) {
            int computedStep = this.currentStep - firstHintIndex + 1;
            b.append(getString(R.string.hint_current_step, computedStep, batch.size()));
        }

        String title = currentStep.getTitle();
        b.pushSpan(new StyleSpan(Typeface.BOLD)).append(formatHtml(title)).pop();
        b.append('\n');

        HintMessages descriptions = new HintMessages(context);
        currentStep.addDescription(descriptions);
        if (!descriptions.isEmpty()) {
            appendSpacer(b);
            appendLines(b, descriptions);
        }

        HintMessages details = new HintMessages(context);
        currentStep.addDetails(details);
        if (!details.isEmpty()) {
            appendSpacer(b);

            String step = getString(R.string.hint_details);
            b.pushSpan(new StyleSpan(Typeface.BOLD)).append(step).append('\n').pop();

            appendSpacer(b);
            appendBulletList(b, details, hintView.messageText.getPaint());
        }

        // Trailing newlines left by the last appended part are removed, and the enclosing
        // ScrollView returns to the top for the new text; the cast expects the text's parent to be
        // a ScrollView.
        hintView.messageText.setText(trimTrailingNewlines(b.build()));
        ((ScrollView) hintView.messageText.getParent()).setScrollY(0);
        updateLayout();
    }

    /**
     * Maps a solver move to its hint by move category, delegating to one helper per category.
     * Checks run in order and the first matching type wins; a move type not listed here raises
     * IllegalStateException, so each new strategy move needs a branch.
     */
    private BaseCandidateHint<?> createStep(BatchMove step) {
        Move move = step.getMove();

        if (move instanceof EliminateCandidatesMove) {
            return new EliminateHint((EliminateCandidatesMove) move);
        }
        if (move instanceof EliminatePartitionsMove) {
            return createEditStep((EliminatePartitionsMove) move);
        }
        if (move instanceof FillCandidatesMove) {
            return createCageStep((FillCandidatesMove) move);
        }
        if (move instanceof SingleCandidateMove) {
            return new SingleCandidateHint((SingleCandidateMove) move);
        }
        if (move instanceof RemoveCandidateMove) {
            return createTypeStep((RemoveCandidateMove) move);
        }
        if (move instanceof RemoveCandidatesMove) {
            return createUnitStep((RemoveCandidatesMove) move);
        }
        if (move instanceof SetValueMove) {
            return createMarkStep((SetValueMove) move);
        }
        if (move instanceof FillEmptyMove) {
            return new FillEmptyHint((FillEmptyMove) move);
        }

        throw new IllegalStateException();
    }

    /**
     * The same first-match rule holds inside each helper, and an unmatched subtype throws
     * IllegalStateException.
     */
    private BaseCandidateHint<?> createUnitStep(RemoveCandidatesMove move) {
        if (move instanceof ImpossibleCandidatesStrategy.ImpossibleCandidatesMove) {
            return new ImpossibleCandidatesHint((ImpossibleCandidatesStrategy.ImpossibleCandidatesMove) move);
        }
        if (move instanceof ConsecutiveMinMaxStrategy.ConsecutiveMinMaxMove) {
            return new ConsecutiveMinMaxHint((ConsecutiveMinMaxStrategy.ConsecutiveMinMaxMove) move);
        }
        if (move instanceof ImpossibleDoublesStrategy.ImpossibleDoublesMove) {
            return new ImpossibleDoublesHint((ImpossibleDoublesStrategy.ImpossibleDoublesMove) move);
        }
        if (move instanceof RestrictionSurroundedCandidateStrategy.RestrictionSurroundedCandidateMove) {
            return new SurroundedRestrictionHint((RestrictionSurroundedCandidateStrategy.RestrictionSurroundedCandidateMove) move);
        }
        if (move instanceof RestrictionIsolatedCandidatesStrategy.RestrictionIsolatedCandidatesMove) {
            return new IsolatedRestrictionHint((RestrictionIsolatedCandidatesStrategy.RestrictionIsolatedCandidatesMove) move);
        }
        if (move instanceof SubsetStrategy.SubsetMove) {
            return new SubsetHint((SubsetStrategy.SubsetMove) move);
        }
        if (move instanceof IsolatedCandidatesStrategy.IsolatedCandidatesMove) {
            return new IsolatedCandidatesHint((IsolatedCandidatesStrategy.IsolatedCandidatesMove) move);
        }

        throw new IllegalStateException();
    }

    private ModelHint<?> createCageStep(FillCandidatesMove move) {
        if (move instanceof CorrespondingCandidatesStrategy.CorrespondingCandidatesMove) {
            return new CorrespondingCandidatesHint((CorrespondingCandidatesStrategy.CorrespondingCandidatesMove) move);
        }
        if (move instanceof FillPartitionsStrategy.FillPartitionsMove) {
            return new FillPartitionsHint((FillPartitionsStrategy.FillPartitionsMove) move);
        }
        if (move instanceof CompleteUnitStrategy.CompleteUnitMove) {
            return new CompleteUnitHint((CompleteUnitStrategy.CompleteUnitMove) move);
        }
        if (move instanceof IntersectionSubsetStrategy.IntersectionSubsetMove) {
            return new IntersectionSubsetHint((IntersectionSubsetStrategy.IntersectionSubsetMove) move);
        }
        if (move instanceof SinglePartitionStrategy.SinglePartitionMove) {
            return new SinglePartitionHint((SinglePartitionStrategy.SinglePartitionMove) move);
        }
        if (move instanceof RestrictionFillEmptyStrategy.RestrictionFillEmptyMove) {
            return new RestrictionFillEmptyHint((RestrictionFillEmptyStrategy.RestrictionFillEmptyMove) move);
        }

        throw new IllegalStateException();
    }

    private RemainingPartitionsHint<?> createEditStep(EliminatePartitionsMove move) {
        if (move instanceof ImpossiblePartitionsStrategy.ImpossiblePartitionsMove) {
            return new ImpossiblePartitionsHint((ImpossiblePartitionsStrategy.ImpossiblePartitionsMove) move);
        }
        if (move instanceof IntersectionImpossiblePartitionsStrategy.IntersectionImpossiblePartitionsMove) {
            return new IntersectionImpossiblePartitionsHint((IntersectionImpossiblePartitionsStrategy.IntersectionImpossiblePartitionsMove) move);
        }
        if (move instanceof SubsetImpossiblePartitionsStrategy.SubsetImpossiblePartitionsMove) {
            return new SubsetImpossiblePartitionsHint((SubsetImpossiblePartitionsStrategy.SubsetImpossiblePartitionsMove) move);
        }
        if (move instanceof UnsatisfiedPartitionsStrategy.UnsatisfiedPartitionsMove) {
            return new UnsatisfiedPartitionsHint((UnsatisfiedPartitionsStrategy.UnsatisfiedPartitionsMove) move);
        }

        throw new IllegalStateException();
    }

    private ModelHintBase<?> createTypeStep(RemoveCandidateMove move) {
        if (move instanceof CommonVictimsStrategy.CommonVictimsMove) {
            return new CommonVictimsHint((CommonVictimsStrategy.CommonVictimsMove) move);
        }
        if (move instanceof IntersectionStrategy.IntersectionMove) {
            return new IntersectionHint((IntersectionStrategy.IntersectionMove) move);
        }

        throw new IllegalStateException();
    }

    private RestrictionBaseHint<?> createMarkStep(SetValueMove move) {
        if (move instanceof HiddenSingleAreaStrategy.HiddenSingleAreaMove) {
            return new HiddenSingleAreaHint((HiddenSingleAreaStrategy.HiddenSingleAreaMove) move);
        }
        if (move instanceof HiddenSingleStrategy.HiddenSingleMove) {
            return new HiddenSingleHint((HiddenSingleStrategy.HiddenSingleMove) move);
        }
        // Last-value moves split by unit type: a DerivedCage unit gets DerivedLastValueHint, any
        // other unit RegularLastValueHint.
        if (move instanceof LastValueStrategy.LastValueMove) {
            LastValueStrategy.LastValueMove m = (LastValueStrategy.LastValueMove) move;
            if (m.getUnit() instanceof DerivedCage) {
                return new DerivedLastValueHint(m);
            }
            return new RegularLastValueHint(m);
        }

        if (move instanceof CagedSingleStrategy.CagedSingleMove) {
            return new CagedSingleHint((CagedSingleStrategy.CagedSingleMove) move);
        }
        if (move instanceof NakedSingleStrategy.NakedSingleMove) {
            return new NakedSingleHint((NakedSingleStrategy.NakedSingleMove) move);
        }
        if (move instanceof RestrictionSingleStrategy.RestrictionSingleMove) {
            return new SingleRestrictionHint((RestrictionSingleStrategy.RestrictionSingleMove) move);
        }

        throw new IllegalStateException();
    }

    /**
     * Builds the list and the start index. If the batch starts from the player's unchanged board,
     * the summary comes first, and a batch ending in a simple move starts the view at index 1,
     * past the summary. Otherwise correction hints lead, followed by the summary only when the
     * batch does not end in a simple move; two changed stages with such a batch give
     * firstHintIndex 3.
     */
    private void loadSteps() {
        steps = new ArrayList<>();
        currentStep = 0;

        BatchMoves batch = hintState.steps;
        if (batch.getStart().equals(puzzle)) {
            steps.add(new SummaryHint(batch));
            if (batch.endsWithSimpleMove()) {
                currentStep = 1;
            }
        } else {
            addPuzzleChangeSteps(steps);
            if (!batch.endsWithSimpleMove()) {
                steps.add(new SummaryHint(batch));
            }
        }

        firstHintIndex = steps.size();

        for (BatchMove step : batch) {
            BaseCandidateHint hint = createStep(step);
            // Each move hint gets the board before and after its move.
            hint.setPuzzles(step.getPuzzle(), step.getResult());
            steps.add(hint);
        }

        Board endPuzzle = batch.getCurrentGrid();
        // After the batch, a basic candidate-elimination move found on the final grid, if any,
        // becomes a trailing CleanupHint.
        new EliminateCandidatesStrategy(RuleCategories.BASIC, true).findFirstMove(endPuzzle).ifPresent(move -> addOutcomeStep(endPuzzle, move));

        Context context = getContext();
        // Context is attached only after the list is complete, cleanup hint included.
        steps.forEach(step -> initStep(context, step));
    }

    /**
     * The cast expects a move found by EliminateCandidatesStrategy, which is where loadSteps gets
     * it.
     */
    private void addOutcomeStep(Board puzzle, Move move) {
        steps.add(new CleanupHint((EliminateCandidatesMove) move, puzzle));
    }

    /**
     * Logs the encoded board at debug level, then returns the cached state for an equal board or
     * computes a new one. Runs as the runAsync task and needs puzzle to have been loaded in
     * onAttachMaster.
     */
    private HintState loadHintState() {
        LOG.debug(PuzzleEncoder.encode(puzzle));
        ShowHintPresenter presenter = this;
        return CACHE.getOrCompute(puzzle, () -> presenter.computeHintState());
    }

    /**
     * Parses hint strings as HTML with flag 0, so markup in titles and messages becomes spans.
     */
    private CharSequence formatHtml(String html) {
        return HtmlCompat.fromHtml(html, 0);
    }

    /**
     * Tests under the entries lock whether a state for this board is currently cached, which means
     * opening it would not consume a hint.
     */
    public static boolean isHintCached(Board puzzle) {
        synchronized (CACHE.entries) {
            return CACHE.entries.containsKey(puzzle);
        }
    }

    private boolean hasSolutionCandidate(Board.Cell cell, Board solvedPuzzle) {
        // A cell without candidates is unknown (every digit possible), so it is never wrong.
        return !cell.hasCandidates() || cell.copyCandidates().contains(solvedPuzzle.getCell(cell.getPosition()).getValue());
    }

    /**
     * Builds a Digit from the reference cage's values and checks that the board's available set
     * for the cage still contains it.
     */
    private boolean hasSolutionPartition(Board puzzle, Cage cage, Board solvedPuzzle) {
        return puzzle.getAvailable(cage).contains(new Digit(solvedPuzzle.getCageValues(cage)));
    }

    private boolean hasSolutionValue(Board.Cell cell, Board solvedPuzzle) {
        return cell.getValue() == solvedPuzzle.getCell(cell.getPosition()).getValue();
    }

    // A hint that starts by filling empty cells is not counted.
    private boolean isSolvedHint(BatchMoves steps) {
        // An empty batch is not counted either, so no hint is consumed when the solver finds
        // nothing.
        return steps.isEmpty() || steps.get(0).getMove() instanceof FillEmptyMove;
    }

    /**
     * Each Solved/Unsolved and Done/Pending pair are negations of each other and serve as stream
     * predicates for the pruning stages.
     */
    private boolean isCellSolvedIn(Board solvedPuzzle, Board.Cell cell) {
        return hasSolutionCandidate(cell, solvedPuzzle);
    }

    private boolean isCellUnsolvedIn(Board solvedPuzzle, Board.Cell cell) {
        return !hasSolutionCandidate(cell, solvedPuzzle);
    }

    private boolean isConstraintDone(Board puzzle, Board solvedPuzzle, Cage cage) {
        return hasSolutionPartition(puzzle, cage, solvedPuzzle);
    }

    private boolean isConstraintPending(Board puzzle, Board solvedPuzzle, Cage cage) {
        return !hasSolutionPartition(puzzle, cage, solvedPuzzle);
    }

    private boolean isCellSolved(Board solvedPuzzle, Board.Cell cell) {
        return hasSolutionValue(cell, solvedPuzzle);
    }

    private boolean isCellUnsolved(Board solvedPuzzle, Board.Cell cell) {
        return !hasSolutionValue(cell, solvedPuzzle);
    }

    private void initStep(Context context, Hint step) {
        step.setContext(context);
    }

    /**
     * Back needs an index above 0 and next an index below the last; with five steps, index 4
     * disables next.
     */
    private boolean hasPreviousStep() {
        return steps != null && currentStep > 0;
    }

    private boolean hasNextStep() {
        return steps != null && currentStep < steps.size() - 1;
    }

    private boolean hasHintSteps() {
        return steps != null;
    }

    /**
     * Returns false before a hint view is bound, so menu clicks are ignored until the list is on
     * screen.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (hintView == null) {
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.menu_hint_back) {
            goToPreviousStep();
            return true;
        }
        if (itemId == R.id.menu_hint_next) {
            goToNextStep();
            return true;
        }
        if (itemId == R.id.menu_hint_apply) {
            applyHint();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hint, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Skips menus without the hint items; the items show only in compact layout and their
        // enablement mirrors the buttons.
        if (menu.findItem(R.id.menu_hint_back) == null) {
            return;
        }
        menu.findItem(R.id.menu_hint_back).setVisible(compactLayout).setEnabled(hasPreviousStep());
        menu.findItem(R.id.menu_hint_next).setVisible(compactLayout).setEnabled(hasNextStep());
        menu.findItem(R.id.menu_hint_apply).setVisible(compactLayout).setEnabled(hasHintSteps());
    }

    @Override
    protected FrameLayout getControllerFrame(ViewBinder views) {
        return (FrameLayout) views.findView(R.id.controllerFrame);
    }

    /**
     * Reads the game named by the required puzzleUri argument and prepares the board view, which
     * gets a copy of the board separate from puzzle.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onAttachMaster(ViewBinder views, Bundle savedState) {
        Context context = getContext();
        PuzzleUri puzzleUri = (PuzzleUri) getArgs().getParcelable("puzzleUri");
        Objects.requireNonNull(puzzleUri);
        String title = PuzzleTitles.titleFor(context, puzzleUri);
        ActionBar actionBar = getActivity().getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setTitle(title);

        puzzleProgress = GameDatabase.getInstance(context).findGame(puzzleUri);
        puzzle = puzzleProgress.getOrLoadPuzzleData(context);
        // Board data is loaded first and then overwritten with the player's progress from slot 0,
        // the slot applyHint writes.
        puzzle.fromBytes(puzzleProgress.getValue(0));
        puzzleHolder.set(puzzleProgress.findSubPuzzle(context));

        HintLayout layout = (HintLayout) views.findView(R.id.hintLayout);
        layout.setLeftHandedMode(preferences.isLeftHandedMode());
        // Layout changes feed updateLayout, which decides compact mode from the controller height.
        layout.addOnLayoutChangeListener(this::onLayoutChanged);

        puzzleView = (BelraRaView) views.findView(R.id.puzzleView);
        puzzleView.setFlags(64);
        puzzleView.setFlags(128);
        puzzleView.setOnTouchListener(new ScrollZoomListener());
        puzzleView.setPuzzle(new Board(puzzle));
        puzzleView.setZoomEnabled(true);
        puzzleView.setTargetZoomFactor(0.0001f);

        controllerFrame = (FrameLayout) views.findView(R.id.controllerFrame);
    }

    /**
     * Shows the in-progress screen and starts the hint computation; a saved step index, if any,
     * waits in pendingStep until onHintLoaded.
     */
    @Override
    protected void onAttached(ViewBinder views, Bundle savedState) {
        pendingStep = savedState != null ? savedState.getInt("step", -1) : -1;
        screens.push(new InProgressScreen());
        runAsync(this::loadHintState, this::onHintLoaded);
    }

    /**
     * Returns null until steps exist, so a state saved during computation carries no step index.
     */
    @Override
    protected Bundle onSaveState() {
        if (steps == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("step", currentStep);
        return bundle;
    }

    /**
     * Delegates to EligibilityDefaults with this presenter.
     */
    @Override
    public boolean suppressesAds() {
        return EligibilityDefaults.isEligible(this);
    }

    /**
     * Detail view for a loaded hint: binds the panel, buttons and message text, then hands itself
     * to the injected master presenter, which installs listeners and renders; on detach it passes
     * null so the presenter lets go of it.
     */
    private static class HintView extends MvpPresenter {
        TextView messageText;
        @Inject
        @Named("md:masterPresenter")
        private ShowHintPresenter presenter;
        ViewGroup buttonPanel;
        View backButton;
        View nextButton;
        View applyButton;

        @Override
        @SuppressLint("WrongConstant")
        protected void onBindView(ViewBinder views, Bundle savedState) {
            buttonPanel = (ViewGroup) views.findView(R.id.button_panel);
            backButton = views.findView(R.id.button_back);
            nextButton = views.findView(R.id.button_next);
            applyButton = views.findView(R.id.button_apply);
            messageText = (TextView) views.findView(R.id.show_hint_text);
            // The break strategy and hyphenation setters exist only from API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                messageText.setBreakStrategy(1);
                messageText.setHyphenationFrequency(1);
            }
            presenter.bindView(this);
        }

        @Override
        protected void onBeforeDetach(ViewBinder views) {
            presenter.bindView(null);
        }
    }

    /**
     * Creates a HintView over the hint controller layout; pushed by onHintLoaded.
     */
    private static final class HintScreen extends Screen {
        public HintScreen() {
            super(Screen.builder(() -> new HintView()).layout(R.layout.show_hint_controller));
        }
    }

    /**
     * Placeholder with nothing to bind, shown while the hint is computed.
     */
    private static class InProgressView extends MvpPresenter {
        @Override
        protected void onBindView(ViewBinder views, Bundle savedState) {}
    }

    private static final class InProgressScreen extends Screen {
        public InProgressScreen() {
            super(Screen.builder(() -> new InProgressView()).layout(R.layout.show_hint_in_progress));
        }
    }

    // Small access-ordered cache of computed hints, keyed by puzzle state.
    private static final class HintCache {
        /**
         * Access order is enabled, but getOrCompute finds entries by iterating, which does not
         * refresh recency, so eviction follows insertion order. removeEldestEntry runs after each
         * put: the 10th entry brings size to 10 and evicts the eldest, so at most 9 states stay
         * cached.
         */
        private final Map<Board, HintState> entries = new LinkedHashMap<Board, HintState>(4, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Board, HintState> eldest) {
                return size() >= 10;
            }
        };

        /**
         * Holds the cache's own monitor for the whole call, so the supplier runs while other
         * lookups wait; the put also locks entries, the lock isHintCached uses. Matching compares
         * Board.equals against each key in turn.
         */
        public synchronized HintState getOrCompute(Board puzzle, Supplier<HintState> supplier) {
            for (Map.Entry<Board, HintState> entry : entries.entrySet()) {
                if (puzzle.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
            HintState state = supplier.get();
            synchronized (entries) {
                entries.put(puzzle, state);
            }
            return state;
        }
    }

    /**
     * Result of one hint computation: the three pruning stage results in stage order and the move
     * batch, shared by presenter instances through the static cache.
     */
    private static final class HintState {
        final Board originalPuzzle;
        final Board intermediatePuzzle;
        final Board solvedPuzzle;
        final BatchMoves steps;

        public HintState(Board prunedCells, Board prunedGroups, Board prunedRestrictions, BatchMoves steps) {
            this.originalPuzzle = prunedCells;
            this.intermediatePuzzle = prunedGroups;
            this.solvedPuzzle = prunedRestrictions;
            // A mutable batch is converted with toImmutable before storing, since the state is
            // shared through the cache.
            this.steps = steps.isMutable() ? steps.toImmutable() : steps;
        }
    }
}
