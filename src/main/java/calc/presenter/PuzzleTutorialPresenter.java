/*
 * Plays a looping, scripted demonstration on a puzzle board and keypad. Subclasses supply the
 * board through createPuzzleForPage and write the script in onTick, using the public select and
 * schedule methods. Each of those methods posts its work on the handler at the current nextDelay
 * offset, then advances nextDelay, so the steps play one after another. startTicking resets the
 * offset, runs one script pass and reposts itself after that pass's total length, repeating until
 * cancelScheduled clears the handler. Key presses are MotionEvents dispatched to the keypad
 * buttons while a pointer view is moved over the button or cell, and messages cross-fade through
 * an overlay text view.
 */
package calc.presenter;

import app.puzzle.Cage;
import app.puzzle.Board;
import app.puzzle.Board.Cell;
import app.constraint.PuzzleParser;
import app.candidates.CandidateOps;
import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;
import app.settings.AppPreferences;
import app.html.HtmlParser;
import app.html.SpanBuilder;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import calc.widget.BelraRaView;
import calc.widget.StyleVariant;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.util.DisplayUtils;
import com.mimevel.util.Position;

import solver.BacktrackingSolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public abstract class PuzzleTutorialPresenter extends MvpPresenter {

    private static final Logger LOG = LoggerFactory.getLogger("UsagePagePresenter");

    /**
     * Lets setActive ignore calls that do not change the state, so a repeated activation does not
     * start a second tick loop.
     */
    private boolean active;
    private Handler handler;

    private BelraRaView puzzleView;
    private Board puzzle;

    private Keypad keypad;

    private TextView messageText;
    private TextView overlayText;

    private View pointer;
    /**
     * Window positions of the current origin view and of the untranslated pointer, refreshed by
     * updatePointerOrigin and read by pointerX and pointerY.
     */
    private final int[] puzzleLocation = new int[2];
    private final int[] pointerLocation = new int[2];

    /**
     * Separate buffers for the start cell and the target cell, so animatePointer's second
     * cellCenterToView call does not overwrite the first point.
     */
    private final PointF cellPointA = new PointF();
    private final PointF cellPointB = new PointF();

    /**
     * Offset in milliseconds from the start of the current script pass at which the next posted
     * step runs. Scheduling methods post at this value and then add their own duration.
     */
    private long nextDelay = 0;
    /**
     * Fade length for message changes. Zero means the next message appears at once, after which it
     * is set to 150 so later messages animate.
     */
    private long overlayDelay = 0;

    /**
     * Turns an x offset inside the origin view into a translationX for the pointer, shifted left
     * by 16dp. Example: origin at x 100, pointer at x 40, 16dp equal to 32px and cellX 30 give 100
     * - 40 - 32 + 30 = 58.
     */
    private float pointerX(float cellX) {
        Context context = getContext();
        return puzzleLocation[0]
                - pointerLocation[0]
                - DisplayUtils.dpToPxRounded(context, 16f)
                + cellX;
    }

    /**
     * Same conversion as pointerX for the vertical axis, with a 6dp upward shift.
     */
    private float pointerY(float cellY) {
        Context context = getContext();
        return puzzleLocation[1]
                - pointerLocation[1]
                - DisplayUtils.dpToPxRounded(context, 6f)
                + cellY;
    }

    protected abstract void onTick();

    protected static Board createPuzzle(String lines) {
        return PuzzleParser.parseWithOptions(lines, true);
    }

    /**
     * Assigns digits in the order getModifiableCells returns the cells, one character per cell, so
     * '7' - '0' gives 7. The string must be non-empty and at least as long as the number of
     * modifiable cells, or charAt throws.
     */
    protected static Board createPuzzleWithValues(String lines, String digits) {
        var puzzle = createPuzzle(lines);

        if (digits.isEmpty()) {
            throw new IllegalStateException();
        }

        int i = 0;
        for (var cell : puzzle.getModifiableCells()) {
            cell.setValue(digits.charAt(i++) - '0');
        }

        return puzzle;
    }

    private CharSequence formatText(int resId, Object... args) {
        return HtmlParser.fromHtml(getString(resId, args));
    }

    /**
     * Rebuilds the page's board, attaches it to the view and limits the keypad to the board's
     * value range before the view is reset.
     */
    private void loadPuzzle() {
        puzzle = createPuzzleForPage();
        puzzleView.setPuzzle(puzzle);
        keypad.setValueRange(puzzle.getMinValue(), puzzle.getMaxValue());

        resetView();
        // Cancel any pressed buttons
        cancelKeypadTouches();
    }

    private void resetView() {
        puzzleView.clearSelection();
        puzzleView.setPencilMode(false);
        keypad.setPencilMode(false);
        pointer.setVisibility(View.INVISIBLE);
    }

    /**
     * Presses at nextDelay and releases 500ms later without advancing nextDelay. The callers then
     * add 600 or 800, so each release lands before their next step.
     */
    private void pulseButton(View button) {
        handler.postDelayed(() -> pressButtonDown(button), nextDelay);
        handler.postDelayed(() -> releaseButton(button), nextDelay + 500);
    }

    private void cancelKeypadTouches() {
        int count = keypad.getChildCount();
        for (int i = 0; i < count; i++) {
            sendTouch(keypad.getChildAt(i), MotionEvent.ACTION_CANCEL);
        }
    }

    /**
     * Synthesizes a touch at the button's center whose down time is 10ms before the event time.
     */
    private void sendTouch(View button, int action) {
        long time = SystemClock.uptimeMillis();

        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;

        MotionEvent event = MotionEvent.obtain(
                time - 10, time, action, x, y, 0);

        button.dispatchTouchEvent(event);
    }

    private void pressButtonDown(View button) {
        sendTouch(button, MotionEvent.ACTION_DOWN);
        positionPointerOn(button);
        pointer.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the press with ACTION_CANCEL rather than ACTION_UP. The board change itself is made by
     * the separately posted step.
     */
    private void releaseButton(View button) {
        sendTouch(button, MotionEvent.ACTION_CANCEL);
        pointer.setVisibility(View.INVISIBLE);
    }

    private void positionPointerOn(View button) {
        updatePointerOrigin(button);

        float w = button.getWidth() / 2f;
        float h = button.getHeight() / 2f;

        pointer.setTranslationX(pointerX(w));
        pointer.setTranslationY(pointerY(h));
    }

    private void movePointerToCell(Position pos) {
        updatePointerOrigin(puzzleView);

        PointF point = puzzleView.cellCenterToView(pos, cellPointA);
        pointer.setVisibility(View.VISIBLE);
        pointer.setTranslationX(pointerX(point.x));
        pointer.setTranslationY(pointerY(point.y));
    }

    /**
     * Zeroes the pointer's translation before reading its location, so pointerLocation is its
     * layout position and not where the last animation left it. Without this, offsets would add up
     * on each move.
     */
    private void updatePointerOrigin(View origin) {
        origin.getLocationInWindow(puzzleLocation);
        pointer.setTranslationX(0);
        pointer.setTranslationY(0);
        pointer.getLocationInWindow(pointerLocation);
    }

    /**
     * Visits every region of the cell marked unique and passes the value to tryValue on each empty
     * peer. Filled cells and the cell itself are skipped.
     */
    private void removeCandidateFromPeers(Position pos, int value) {
        Cell cell = puzzle.getCell(pos);

        for (Cage unit : cell.getRegions()) {
            if (!unit.unique) continue;

            for (Position peerPos : unit) {
                if (peerPos.equals(pos)) continue;

                Cell peer = puzzle.getCell(peerPos);
                if (peer.hasValue()) continue;

                peer.tryValue(value);
            }
        }
    }

    protected static void applyRegionCheck(Cell centerCell) {
        applyToRegion(centerCell, Cell::getCage);
    }

    /**
     * Sets the candidates of every empty cell in the region chosen by regionFn to the set the
     * board allows for that region. Filled cells keep their values.
     */
    protected static void applyToRegion(Board.Cell centerCell, Function<Board.Cell, Cage> regionFn) {
        var puzzle = centerCell.getBoard();
        var region = regionFn.apply(centerCell);
        var allowed = puzzle.getAllowed(region);
        for (var pos : region) {
            var cell = puzzle.getCell(pos);
            if (!cell.hasValue()) {
                cell.setCandidates(allowed);
            }
        }
    }

    /**
     * With nextDelay at zero the message shows immediately, as for the first step of a pass.
     * Otherwise it is posted at the current offset.
     */
    private void showMessage(CharSequence message) {
        if (nextDelay == 0) {
            showOverlayMessage(message);
        } else {
            handler.postDelayed(() -> showMessageNow(message), nextDelay);
        }
    }

    private void showMessageNow(CharSequence message) {
        showOverlayMessage(message);
    }

    /**
     * Shows the first message after activation directly. Later messages fade in on the overlay and
     * are copied to messageText when the fade ends.
     */
    private void showOverlayMessage(CharSequence message) {
        if (overlayDelay == 0) {
            messageText.setText(message);
            overlayText.setVisibility(View.INVISIBLE);
            overlayText.setText("");
            // next message should animate
            overlayDelay = 150;
            return;
        }

        // If a previous fade is still running, its text is promoted first so the base text is not
        // a message behind.
        if (overlayText.getVisibility() == View.VISIBLE) {
            messageText.setText(overlayText.getText());
        }

        overlayText.setAlpha(0f);
        overlayText.setVisibility(View.VISIBLE);
        overlayText.animate()
                .alpha(1f).setDuration(overlayDelay)
                .withEndAction(() -> showMainMessage(message));

        overlayText.setText(message);
    }

    private void showMainMessage(CharSequence message) {
        overlayText.setVisibility(View.INVISIBLE);
        overlayText.setText("");
        messageText.setText(message);
    }

    /**
     * A selection of more than one cell turns pencil mode on in both the view and the keypad. A
     * single-cell or empty selection turns it off.
     */
    private void applySelection(Set<Position> selection) {
        puzzleView.setSelection(selection);
        boolean pencilMode = selection.size() > 1;
        puzzleView.setPencilMode(pencilMode);
        keypad.setPencilMode(pencilMode);
    }

    /**
     * Solves a copy of the board and has the shown board mark where it differs from that solution.
     */
    private void showSolutionInternal() {
        var solution = createSolvedCopy(puzzle);
        puzzle.markDifferences(solution);
    }

    private void setCellValueInternal(Position pos, int value) {
        var cell = puzzle.getCell(pos);
        cell.setValue(value);
    }

    private void setCellValueAndPeersInternal(Position pos, int value) {
        var cell = puzzle.getCell(pos);
        cell.setValue(value);
        removeCandidateFromPeers(pos, value);
    }

    /**
     * Replaces the candidates of every listed cell with marks, whether or not the cell has a
     * value.
     */
    private void setCellMarksInternal(List<Position> positions, CandidateOps marks) {
        for (var pos : positions) {
            var cell = puzzle.getCell(pos);
            cell.setCandidates(marks);
        }
    }

    /**
     * Merges the marks into a copy of each empty cell's candidates, so earlier marks are kept.
     * Filled cells are untouched.
     */
    private void addPencilMarksInternal(List<Position> positions, CandidateOps marks) {
        for (var pos : positions) {
            var cell = puzzle.getCell(pos);
            if (!cell.hasValue()) {
                var cellMarks = cell.copyCandidates();
                cellMarks.addAll(marks);
                cell.setCandidates(cellMarks);
            }
        }
    }

    private void undoCellInternal(Position pos) {
        var cell = puzzle.getCell(pos);
        cell.clearValue();
    }

    private void clearCellsInternal(List<Position> positions) {
        for (var pos : positions) {
            var cell = puzzle.getCell(pos);
            cell.clearValue();
        }
    }

    private void clearCellInternal(Position pos) {
        var cell = puzzle.getCell(pos);
        cell.clearValue();
    }

    /**
     * Uses the accelerating pointer motion only when exactly two cells are being selected.
     */
    private void highlightSelectionInternal(Set<Position> selection, Position pos, Position next, List<Position> selected) {
        applySelection(selection);
        animatePointer(pos, next, selected.size() == 2);
    }

    /**
     * Jumps the pointer to pos, then animates it to next over 180ms, matching the step spacing in
     * selectCells. With next null the pointer stays on pos.
     */
    private void animatePointer(Position pos, Position next, boolean accelerate) {

        movePointerToCell(pos);

        if (next != null) {
            PointF point = puzzleView.cellCenterToView(next, cellPointB);
            ViewPropertyAnimator animator = pointer.animate();
            animator.setDuration(180);
            animator.translationX(pointerX(point.x));
            animator.translationY(pointerY(point.y));
            if (accelerate) {
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
            } else {
                animator.setInterpolator(new LinearInterpolator());
            }
        }
    }

    private void movePointerToFirstInternal(List<Position> selected) {
        movePointerToCell(selected.get(0));
    }

    private void hidePointerInternal() {
        pointer.setVisibility(View.INVISIBLE);
    }

    /**
     * Works on a copy, so solving never changes the displayed board.
     */
    private static Board createSolvedCopy(Board puzzle) {
        var copyPuzzle = new Board(puzzle);
        copyPuzzle.reset();
        return BacktrackingSolver.uniqueSolution(copyPuzzle);
    }

    /**
     * Gives the cell its value from the puzzle's unique solution.
     */
    protected static void solveCell(Board.Cell cell) {
        cell.setValue(createSolvedCopy(cell.getBoard()).getCell(cell.getPosition()).getValue());
    }

    /**
     * Toggles pencil mode at the current offset and pulses the pencil button, then reserves 800ms
     * for the step.
     */
    private void setPencilModeWithDelay(boolean enabled) {
        handler.postDelayed(() -> {
            setPencilModeInternal(enabled);
        }, nextDelay);

        pulseButton(keypad.getPencilButton());
        nextDelay += 800;
    }

    private void setPencilModeInternal(boolean enabled) {
        puzzleView.setPencilMode(enabled);
        keypad.setPencilMode(enabled);
    }

    /**
     * Toggles pencil mode without pulsing a button and shows the pointer over the cell instead.
     * This step also takes 800ms.
     */
    private void setPencilModeInstantlyWithDelay(Position pos, boolean value) {
        handler.postDelayed(() -> {
            setPencilModeInstant(value);
        }, nextDelay);

        handler.postDelayed(() -> {
            showPointerAtInternal(pos);
        }, nextDelay);

        nextDelay += 800;
    }

    private void setPencilModeInstant(boolean enabled) {
        puzzleView.setPencilMode(enabled);
        keypad.setPencilMode(enabled);
    }

    private void showPointerAtInternal(Position pos) {
        movePointerToCell(pos);
    }

    /**
     * Fills every modifiable cell with its value from the unique solution.
     */
    private void revealSolutionInternal() {
        var solved = createSolvedCopy(puzzle);
        for (var cell : puzzle.getModifiableCells()) {
            var solvedValue = solved.getCell(cell.getPosition()).getValue();
            cell.setValue(solvedValue);
        }
    }

    protected Board getPuzzle() {
        return puzzle;
    }

    protected abstract void onActivated();

    /**
     * The views must be looked up before loadPuzzle, which uses them. onActivated runs only after
     * the board exists.
     */
    @Override
    protected void onBindView(ViewBinder view, Bundle savedInstanceState) {
        handler = getHandler();

        puzzleView = view.findView(R.id.puzzleView);
        keypad = view.findView(R.id.keypad);

        messageText = view.findView(R.id.text);
        overlayText = view.findView(R.id.textOverlay);

        pointer = view.findView(R.id.pointer);

        loadPuzzle();

        // With the STYLE_1 view style, Kakuro boards lose their elevation and the keypad gets an
        // 8dp top margin.
        if (puzzle.getVariant().isKakuro()) {
            var context = getContext();
            var prefs = AppPreferences.getInstance(context);
            var style = prefs.getPuzzleViewStyle();
            if (style == StyleVariant.STYLE_1) {
                puzzleView.setElevation(0f);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) keypad.getLayoutParams();
                params.topMargin = DisplayUtils.dpToPxRounded(context, 8f);
            }
        }

        onActivated();
    }

    @Override
    protected void onBeforeDetach(ViewBinder view) {
        // Drops pending steps so none of them touch the views after detach.
        cancelScheduled();
    }

    protected void setKeypadConfig(Keypad.MiniConfig miniConfig) {
        keypad.setMiniConfig(miniConfig);
    }

    /**
     * Joins the formatted parts with single spaces into one message. An empty argument list shows
     * empty text.
     */
    public void showMessageParts(MessagePart... messages) {
        var text = new SpanBuilder();
        boolean first = true;
        for (var message : messages) {
            if (!first) {
                text.append(' ');
            }
            text.append(formatText(message.resId, message.formatArgs));
            first = false;
        }
        showMessage(text.build());
    }

    public void showFormattedMessage(int resId, Object... args) {
        showMessage(formatText(resId, args));
    }

    /**
     * Timeline: select the cell, turn on pencil mode with a button press, enter the digits one by
     * one, then turn pencil mode off.
     */
    public void selectAndAddPencilMarks(Position pos, int... digits) {
        selectCell(pos);
        setPencilModeWithDelay(true);
        addMarks(Collections.singletonList(pos), digits);
        setPencilModeWithDelay(false);
    }

    /**
     * Clears the cell at the moment the value button is pressed. This method does not set the
     * value itself.
     */
    public void selectAndSetValueFromKeypad(Position pos, int value) {
        selectCells(Collections.singletonList(pos));
        handler.postDelayed(() -> clearCellInternal(pos), nextDelay);
        pulseButton(keypad.getValueButton(value));
        nextDelay += 600;
    }

    public void selectAndSetValue(Position pos, int value) {
        selectCell(pos);
        scheduleSetValue(pos, value);
    }

    public void selectCellsAndAddPencilMarks(List<Position> positions, int... digits) {
        selectCells(positions);
        addMarks(positions, digits);
    }

    public void selectAndClearCells(List<Position> positions) {
        selectCells(positions);
        scheduleClearCells(positions);
    }

    /**
     * Same sequence as selectAndAddPencilMarks, except that pencil mode switches without a
     * pencil-button press.
     */
    public void selectAndAnimatePencilMarks(Position pos, int... digits) {
        selectCell(pos);
        setPencilModeInstantlyWithDelay(pos, true);
        addMarks(Collections.singletonList(pos), digits);
        setPencilModeInstantlyWithDelay(pos, false);
    }

    public void selectAndAddMarks(List<Position> positions, int... digits) {
        selectCells(positions);
        scheduleAddPencilMarks(positions, digits);
    }

    public void selectCell(Position pos) {
        selectCells(Collections.singletonList(pos));
    }

    public void selectRegion(Cage region) {
        scheduleSelection(region.positions);
    }

    /**
     * Leaves the selection on screen for 1300ms before the next step.
     */
    public void scheduleSelection(Set<Position> selection) {
        handler.postDelayed(() -> {
            applySelection(selection);
        }, nextDelay);

        nextDelay += 1300;
    }

    /**
     * The list must be non-empty, since the first posted step reads element 0. Example for three
     * cells starting at T: pointer at T, highlights at T+180, T+360 and T+540, pointer hidden at
     * T+900, and the next step starts at T+1500.
     */
    public void selectCells(List<Position> selected) {
        handler.postDelayed(() -> {
            movePointerToFirstInternal(selected);
        }, nextDelay);

        nextDelay += 180;

        int count = selected.size();

        for (int i = 1; i <= count; i++) {
            // Each step highlights a growing prefix of the list, so cells light up one at a time.
            Set<Position> selection = new HashSet<>(selected.subList(0, i));
            Position pos = selected.get(i - 1);
            Position next = i < count ? selected.get(i) : null;
            handler.postDelayed(() -> {
                highlightSelectionInternal(selection, pos, next, selected);
            }, nextDelay);

            if (i < count) {
                nextDelay += 180;
            }
        }

        nextDelay += 360;

        handler.postDelayed(() -> {
            hidePointerInternal();
        }, nextDelay);

        nextDelay += 600;
    }

    /**
     * Removes every pending callback on the handler, including the startTicking repost.
     */
    public void cancelScheduled() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Also removes the value from peers in unique regions. scheduleSetCellValue instead sets only
     * the cell and pulses the redo button.
     */
    public void scheduleSetValue(Position pos, int value) {
        handler.postDelayed(() -> {
            setCellValueAndPeersInternal(pos, value);
        }, nextDelay);

        pulseButton(keypad.getValueButton(value));
        nextDelay += 600;
    }

    public void scheduleSetCellValue(Position pos, int value) {
        handler.postDelayed(() -> {
            setCellValueInternal(pos, value);
        }, nextDelay);

        pulseButton(keypad.getRedoButton());
        nextDelay += 600;
    }

    public void scheduleUndo(Position pos) {
        handler.postDelayed(() -> {
            undoCellInternal(pos);
        }, nextDelay);

        pulseButton(keypad.getUndoButton());
        nextDelay += 600;
    }

    public void scheduleCheck() {
        handler.postDelayed(() -> {
            showSolutionInternal();
        }, nextDelay);

        pulseButton(keypad.getCheckButton());
        nextDelay += 600;
    }

    /**
     * Step i posts the first i digits, and addPencilMarksInternal merges them. Example: digits 3
     * and 5 post {3} and then {3,5}, 600ms apart, with 600ms added after the last.
     */
    public void scheduleAddPencilMarks(List<Position> positions, int... digits) {
        int size = digits.length;
        for (int i = 1; i <= size; i++) {
            var marks = new CandidateOps();
            for (int j = 0; j < i; j++) {
                marks.add(digits[j]);
            }

            handler.postDelayed(() -> {
                addPencilMarksInternal(positions, marks);
            }, nextDelay);

            pulseButton(keypad.getValueButton(digits[i - 1]));
            if (i < size) {
                nextDelay += 600;
            }
        }

        nextDelay += 600;
    }

    /**
     * Same timing as scheduleAddPencilMarks, but each step replaces the cells' candidates with the
     * digit prefix instead of merging.
     */
    public void addMarks(List<Position> positions, int... digits) {
        int size = digits.length;
        for (int i = 1; i <= size; i++) {
            var marks = new CandidateOps();
            for (int j = 0; j < i; j++) {
                marks.add(digits[j]);
            }

            handler.postDelayed(() -> {
                setCellMarksInternal(positions, marks);
            }, nextDelay);

            pulseButton(keypad.getValueButton(digits[i - 1]));
            if (i < size) {
                nextDelay += 600;
            }
        }

        nextDelay += 600;
    }

    /**
     * Runs at the current offset without advancing it, so the next step shares that time.
     */
    public void scheduleResetView() {
        handler.postDelayed(() -> {
            resetView();
        }, nextDelay);
    }

    public void addDelay(long ms) {
        nextDelay += ms;
    }

    /**
     * A string resource id with its format arguments, formatted and joined by showMessageParts.
     */
    public static final class MessagePart {

        final int resId;
        final Object[] formatArgs;

        public MessagePart(int resId, Object... formatArgs) {
            this.resId = resId;
            this.formatArgs = formatArgs;
        }
    }

    protected abstract Board createPuzzleForPage();

    /**
     * Example: if onTick schedules steps totaling 5000ms, the next pass starts 5000ms after this
     * call. With nothing scheduled, the next pass is posted with zero delay.
     */
    public void startTicking() {
        nextDelay = 0;
        onTick();
        handler.postDelayed(this::startTicking, nextDelay);
    }

    /**
     * Kakuro is tested first, then Calcudoku, Killer and Sudoku. Any other variant throws.
     */
    protected String getPuzzleTypeName() {
        var type = getPuzzle().getVariant();
        if (type.isKakuro()) {
            return getString(R.string.puzzle_type_kakuro);
        }
        else if (type.isCalcudoku()) {
            return getString(R.string.puzzle_type_calcudoku);
        }
        else if (type.isKiller()) {
            return getString(R.string.puzzle_type_killer);
        }
        else if (type.isSudoku()) {
            return getString(R.string.puzzle_type_sudoku);
        }
        throw new IllegalStateException();
    }

    protected void hideKeypad() {
        keypad.setVisibility(View.GONE);
    }

    /**
     * Activation resets overlayDelay so the first message appears without a fade, then starts the
     * loop. Deactivation reloads a fresh board and drops pending steps.
     */
    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        LOG.debug("setActive(active={})", active);

        this.active = active;
        if (active) {
            overlayDelay = 0;
            onActivated();
            startTicking();
        }
        else {
            loadPuzzle();
            cancelScheduled();
        }
    }

    /**
     * Clears the cells when the clear button is pressed and reserves 600ms.
     */
    private void scheduleClearCells(List<Position> positions) {
        handler.postDelayed(() -> clearCellsInternal(positions), nextDelay);
        pulseButton(keypad.getClearButton());
        nextDelay += 600;
    }

    /**
     * Runs at the current offset without advancing it.
     */
    public void scheduleLoadPuzzle() {
        handler.postDelayed(this::loadPuzzle, nextDelay);
    }

    /**
     * Reserves 600ms after filling the board.
     */
    public void scheduleRevealSolution() {
        handler.postDelayed(this::revealSolutionInternal, nextDelay);
        nextDelay += 600;
    }
}
