/*
 * Runs one puzzle game screen. It loads a saved game and its board, restores progress, and drives
 * the board view, info line, toolbar menu, timer and a keypad panel that is attached and detached
 * as a child screen. Keypad and touch input go through an input method that executes commands on
 * an undo history. The observer field snapshots the board before each command; afterwards it plays
 * feedback, flags completed regions and digits, and on a full valid board saves the game and
 * schedules the congrats screen. A low-priority thread fills a volatile solution field that error
 * checks read once it is set. Lifecycle callbacks stop the timer and save the board, history, view
 * memento and input state into numbered slots, which restoreGame reads back in the same order.
 */
package calc.presenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.mvp.MasterDetailPresenter;
import calc.app.FeedbackSounds;
import calc.app.FreeHintsLiveData;
import calc.app.Navigator;
import calc.presenter.hint.ShowHintPresenter;
import calc.widget.CalcInfoView;
import calc.widget.BelraRaView;
import calc.widget.CellMarks;
import calc.widget.GameLayout;

import com.mimevel.ads.AdController;
import com.mimevel.ads.AdEligibility;
import com.mimevel.ads.RewardListener;
import com.mimevel.ads.RewardedAds;
import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.mvp.screen.ActivityCallbacks;
import com.mimevel.mvp.screen.DialogListener;
import com.mimevel.mvp.screen.DialogScreen;
import com.mimevel.mvp.screen.OptionsMenuListener;
import com.mimevel.mvp.screen.Screen;
import com.mimevel.mvp.screen.ScreenNavigator;
import com.mimevel.util.Position;
import com.mimevel.util.ToolbarWidthFixer;

import undo.Command;
import commands.CommandKind;
import commands.CommandObserver;
import inject.Inject;
import inject.Named;
import app.input.HybridInputMethod;
import app.input.InputMethod;
import app.input.InputModeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.memento.MementoSerializer;
import app.memento.Mementos;
import app.memento.StreamCodecs;
import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.mvp.Readiness;
import app.mvp.BackHandler;
import app.mvp.ViewBinder;
import app.navigation.ParcelUtil;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.PuzzleType;
import puzzleinfo.PuzzleTitles;
import puzzleinfo.SelectionSum;
import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.settings.AppPreferences;
import solver.BacktrackingSolver;
import timing.CallbackTimer;
import timing.GameTimer;
import timing.TimeFormat;
import app.commands.CommandContext;
import app.commands.ValueListener;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GamePresenter extends MasterDetailPresenter implements OptionsMenuListener, DialogListener, ActivityCallbacks, BackHandler, Readiness, ResetPuzzleDialog.ResetHandler, AdEligibility {
    private static final Logger log = LoggerFactory.getLogger("GamePresenter");

    /**
     * Both intervals are 300,000 ms. This one is the delay of the inactivity message, after which
     * the board view may let the screen turn off; every touch-down on the game layout restarts it.
     */
    private static final long inactivityTimeoutMillis = TimeUnit.MINUTES.toMillis(5);
    /**
     * Least gap between interstitials: handleResume shows one only when at least this long has
     * passed since the time stored under GP:LastInterstitial.
     */
    private static final long interstitialIntervalMillis = TimeUnit.MINUTES.toMillis(5);

    @Inject
    private Navigator navigator;

    @Inject
    private AppPreferences settings;

    @Inject
    private ScreenNavigator screenNavigator;

    @Inject
    private AdController interstitialAds;

    @Inject
    private FreeHintsLiveData hintProvider;

    @Inject
    private RewardedAds rewardedAds;

    private BelraRaGameState savedGame;
    private Board puzzle;
    /**
     * Written by the solver thread and read on the UI thread, hence volatile. It stays null until
     * findSubPuzzle returns a stored solution or computeSolution finishes, and readers copy it
     * into a local before use.
     */
    private volatile Board solution;
    /**
     * Command history for the board. It is built over getPuzzle, so it always acts on the current
     * board, and actionListener is attached to it in loadPuzzle.
     */
    private ValueListener undoHistory;
    private PartitionInfoPresenter partitionInfoPresenter;
    private String puzzleTitle;

    private BelraRaView puzzleView;
    private CalcInfoView infoView;
    private Keypad keypad;
    private InputMethod inputController;
    /**
     * Input-method state waiting for a controller. It is filled from the save slot or when the
     * keypad detaches, and it is consumed and cleared as soon as a controller exists to restore
     * it.
     */
    private byte[] inputState;
    private boolean scrollMode;
    /**
     * Handler for the current touch gesture. It is chosen only on a one-finger ACTION_DOWN, so
     * every later event of the same gesture goes to the same place. Null means the events go to
     * the input controller.
     */
    private View.OnTouchListener puzzleTouchListener;

    /**
     * The timer reports each tick to updateTimer, which redraws the elapsed time and the title in
     * the toolbar.
     */
    private final GameTimer timer = new CallbackTimer(this::updateTimer);

    /**
     * Set in onAttached and cleared in onBeforeDetach. updateAll checks this flag instead of
     * isAttached, so refreshes that come during onAttachMaster do nothing until onAttached runs.
     */
    private boolean attached;
    /**
     * True while the activity is in the foreground. saveOnPause clears it, so a pause followed by
     * a detach saves only once; onActivityResumed sets it again.
     */
    private boolean active = true;

    /**
     * Kept after onCreateOptionsMenu so that invalidateMenu can re-run onPrepareOptionsMenu on it
     * directly instead of asking the activity to rebuild the menu.
     */
    private Menu menu;
    private int hintBadgeColor;
    private int freeHintBadgeColor;
    /**
     * Drawn over the hint toolbar icon as a layer. Its colors come from theme attributes in
     * onAttachMaster, and its text comes from updateHintBadge.
     */
    private final CircleLabelDrawable hintBadge = new CircleLabelDrawable();

    @Override
    public void reset() {
        // The reset dialog can call back after detach, when the views and the database context are
        // gone.
        if (!isAttached()) {
            return;
        }

        // The stored game is cleared and saved before the live board is reset, so a crash between
        // the steps leaves nothing of the old progress in the database.
        resetGame();
        puzzle.reset();
        puzzleView.clearSelection();
        puzzleView.clearAccentedValue();
        undoHistory.reset();
        timer.reset();
        // After a reset the game starts paused; the pause panel is pushed unless it is already on
        // top.
        pauseGame();
        // Dropped so that a keypad attached later does not restore input from before the reset.
        inputState = null;
        refreshUi();
    }

    private void resetGame() {
        log.debug("resetGame()");
        savedGame.reset();
        // The cleared game is written to the database at once, not at the next pause.
        GameDatabase.getInstance(getContext()).saveGame(savedGame);
    }

    private void updateTimer(long timerValue) {
        // Timer ticks can arrive after detach, when there is no activity whose action bar can be
        // updated.
        if (!isAttached()) {
            return;
        }

        ActionBar appCompatActionBar = getActivity().getSupportActionBar();
        Objects.requireNonNull(appCompatActionBar);
        updateTimerView(appCompatActionBar, timerValue);
        updateTitle(appCompatActionBar);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onAttachMaster(ViewBinder binder, Bundle state) {
        log.debug("onAttachMaster()");

        // The toolbar title and the timer widths are adjusted before anything is written into
        // them.
        ToolbarWidthFixer.fixTitleWidths(binder.findView(R.id.toolbar));

        PuzzleUri puzzleId = getArgs().getParcelable("puzzleUri");
        if (puzzleId == null) {
            // The screen cannot work without the puzzle URI argument, so its absence fails at
            // once.
            throw new IllegalStateException();
        }

        puzzleTitle = PuzzleTitles.titleFor(getContext(), puzzleId);
        // The action-bar title is blanked here. updateTitle later puts the real title into the
        // custom title view or back into the action bar once the layout is known.
        getActivity().getSupportActionBar().setTitle("");

        puzzleView = binder.findView(R.id.puzzleView);
        puzzleView.setOnTouchListener(this::onPuzzleTouch);
        puzzleView.setOnSelectionChangedListener(this::handleSelectionChanged);

        infoView = binder.findView(R.id.infoView);
        infoView.setCharacterClickListener(this::onInfoCharacterClick);
        GameLayout gameLayout = binder.findView(R.id.gameLayout);
        gameLayout.setLeftHandedMode(settings.isLeftHandedMode());
        // Any touch-down anywhere in the game layout counts as activity and restarts the
        // inactivity timeout.
        gameLayout.setOnTouchEventDownListener(this::resetInactivityTimer);
        setScrollMode(false);

        // The views must be found before this call, because loadPuzzle configures the board and
        // info views and restores the visible area into the board view.
        loadPuzzle(puzzleId);

        // The keypad panel is pushed only on a fresh start. A restored state brings its own screen
        // stack, which may have the pause panel on top.
        if (state == null) {
            screens.set(new KeypadPanel());
        }

        // updateTimerView and updateTitle depend on whether the custom text views have a width
        // yet. They run once after the first layout, and the listener then removes itself.
        binder.getRoot().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateTimer(timer.getElapsed());
                v.removeOnLayoutChangeListener(this);
            }
        });

        TypedArray a = getContext().obtainStyledAttributes(new int[]{
                R.attr.toolbarIconBadgeDiskColor1,
                R.attr.toolbarIconBadgeDiskColor2,
                R.attr.toolbarIconBadgeTextColor,
        });
        // Index 0 is the badge disk shown when no free hints are left, index 1 the disk shown with
        // a count, and index 2 the text color. Gray and white are the fallbacks when the theme
        // omits them.
        freeHintBadgeColor = a.getColor(0, 0xFF808080);
        hintBadgeColor = a.getColor(1, 0xFF808080);
        hintBadge.setTextColor(a.getColor(2, Color.WHITE));
        a.recycle();

        // The observer is tied to this presenter's lifecycle. Any change in the hint count
        // rebuilds the menu, which in turn redraws the badge.
        hintProvider.observe(this, this::onHintCountChanged);
    }

    private void onHintCountChanged(Integer count) {
        // The count itself is ignored here; updateHintBadge reads it again from the provider.
        invalidateMenu();
    }

    @Override
    protected FrameLayout getControllerFrame(ViewBinder binder) {
        return binder.findView(R.id.controllerFrame);
    }

    @Override
    protected void onAttached(ViewBinder binder, Bundle state) {
        // This must be set before the undo/redo pair below, because the command observer's
        // refreshUi goes through updateAll, which does nothing while it is false.
        attached = true;

        // An applied hint that filled the board is saved unsolved; its step is undone and redone
        // through the game's history, so the board is solved as a typed last value is. The outer
        // sound scope plays only the redo's solved sound.
        if (puzzle.isValid() && !savedGame.isSolved()) {
            FeedbackSounds.pause();
            undoHistory.undo();
            undoHistory.redo();
            FeedbackSounds.resume();
        }

        Bundle extra = getExtra();
        // handleResume sets this flag when it leaves for an interstitial. On the way back the
        // pause panel that started that resume is popped, so the game continues where the user
        // asked to resume.
        if (extra.getBoolean("GP:ResumeGame")) {
            extra.remove("GP:ResumeGame");
            if (screens.getCurrentScreen() instanceof GamePausedPanel) {
                screens.pop();
            }
        }

        // The first attach starts the interstitial clock, so the first interstitial waits a full
        // interval after the game opens.
        if (!extra.containsKey("GP:LastInterstitial")) {
            extra.putLong("GP:LastInterstitial", System.currentTimeMillis());
        }

        refreshUi();
        resetInactivityTimer();
    }

    @Override
    protected void onBeforeDetach(ViewBinder binder) {
        log.debug("onDetach()");

        attached = false;

        // Orientation is unlocked on the way out, since attachKeypad locked it while the keypad
        // was present.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        saveOnPause();
    }

    @Override
    public void onActivityPaused() {
        log.debug("onActivityPaused()");

        saveOnPause();
    }

    @Override
    public void onActivityResumed() {
        log.debug("onActivityResumed()");

        // The outro flag is set but its delayed message is gone, so the congrats screen never
        // opened; it is opened now.
        if (isOutroShown() && !getHandler().hasMessages(MESSAGE_OUTRO)) {
            showCongrats();
        }

        active = true;
        refreshUi();
        resetInactivityTimer();
    }

    @Override
    public boolean isReady() {
        // Leaving during the outro goes to the congrats screen instead of closing the game. This
        // always reports ready because it navigates away itself.
        if (isOutroShown()) {
            showCongrats();
        } else {
            navigator.closeGame();
        }
        return true;
    }

    /**
     * Back is always consumed: it opens congrats during the outro, resumes from the pause panel,
     * and otherwise pauses the game.
     */
    @Override
    public boolean onBackPressed() {
        if (isOutroShown()) {
            showCongrats();
            return true;
        }

        if (screens.getCurrentScreen() instanceof GamePausedPanel) {
            handleResume();
        } else {
            pauseGame();
        }

        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setScrollMode(boolean scrollMode) {
        // The menu rebuild shows the new checked state of the scroll item. onPuzzleTouch reads the
        // flag on the next touch-down.
        this.scrollMode = scrollMode;
        invalidateMenu();
    }

    /**
     * Wired to the keypad's redo button. The partition cache is kept, then the history redoes, and
     * the observer refreshes the UI.
     */
    private void clearTransientState() {
        partitionInfoPresenter.preserveCache();
        undoHistory.redo();
    }

    /**
     * Wired to the keypad's undo button. It mirrors clearTransientState with undo in place of
     * redo.
     */
    private void clearInputCache() {
        partitionInfoPresenter.preserveCache();
        undoHistory.undo();
    }

    @Override
    public void onDialogShown(Location location) {
        log.debug("onDialogShown(location={})", location);
        refreshUi();
    }

    @Override
    public void onDialogDismissed(Location location) {
        log.debug("onDialogDismissed(location={})", location);
        refreshUi();
    }

    private boolean restoreStateFrom(byte[] data) {
        // Decompresses the view memento and passes it to stateSerializer. The boolean result is
        // not used by restoreGame.
        return Mementos.restoreCompressed(this, stateSerializer, data);
    }

    private void restoreGame() {
        log.debug("restoreGame()");

        // The order follows the save slots: timer, board values, history, view memento, then input
        // state. The history is restored only after the board it refers to.
        timer.setElapsed(savedGame.getTimerValue());

        byte[] gameData = savedGame.getValue(SLOT_GAMEDATA);
        if (gameData != null) {
            puzzle.fromBytes(gameData);
        }

        byte[] undoData = savedGame.getValue(SLOT_UNDO);
        if (undoData != null) {
            undoHistory.restore(undoData);
        }

        byte[] stateData = savedGame.getValue(SLOT_STATE);
        if (stateData != null) {
            restoreStateFrom(stateData);
        }

        // When no keypad controller exists yet, the bytes stay in inputState until attachKeypad
        // creates one and restores them.
        inputState = savedGame.getValue(SLOT_INPUT);
        if (inputState != null && inputController != null) {
            inputController.restoreState(inputState);
            inputState = null;
        }
    }

    private void saveGame() {
        log.debug("saveGame()");

        Map<Integer, byte[]> data = new HashMap<>();
        // The slot keys match the reads in restoreGame. Each save writes all four slots, and the
        // input slot may be null when neither a controller nor pending state exists.
        data.put(SLOT_GAMEDATA, puzzle.toBytes());
        data.put(SLOT_UNDO, undoHistory.save());
        data.put(SLOT_STATE, serializeState());
        data.put(SLOT_INPUT, inputController != null ? inputController.saveState() : inputState);
        // Records the elapsed time and whether the board is valid, together with the slot data,
        // before the record is written.
        savedGame.withProgress(timer.getElapsed(), puzzle.isValid(), data);
        GameDatabase.getInstance(getContext()).saveGame(savedGame);
    }

    private byte[] serializeState() {
        return Mementos.saveCompressed(this, stateSerializer);
    }

    private boolean onPuzzleTouch(View view, MotionEvent event) {
        // No touch is handled without an enabled keypad, or while the outro runs.
        if (!canInteract()) {
            return false;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            // A gesture that starts in scroll mode, outside the grid, or on a cell that is not
            // editable pans and zooms. One that starts on an editable cell goes to input. A second
            // finger does not change the choice.
            puzzleTouchListener = scrollMode || isTouchOnEmptyCell(event.getX(), event.getY())
                    ? new ScrollZoomListener()
                    : null;
        }

        // Without a controller, for example while the keypad is detached, input gestures are not
        // consumed.
        return puzzleTouchListener != null
                ? puzzleTouchListener.onTouch(view, event)
                : (inputController != null && inputController.onTouch(view, event));
    }

    private boolean isTouchOnEmptyCell(float x, float y) {
        Position cell = puzzleView.cellAt(x, y);
        // A null cell means the point is outside the grid, which is treated the same as a fixed
        // cell.
        return cell == null || !puzzle.getCell(cell).isEditable();
    }

    private void onKeypadValue(int value, boolean isLong) {
        // The long-press flag is ignored; long presses arrive through onValueLongClick instead.
        inputController.onValue(value);
    }

    protected boolean onValueLongClick(int value, boolean isLong) {
        return inputController.onValueLongPress(value);
    }

    protected void togglePencil() {
        inputController.onPencil();
    }

    protected void onClearClick() {
        inputController.onClear();
    }

    protected boolean onClearLongClick() {
        return inputController.onClearLongPress();
    }

    private void attachKeypad(Keypad keypad) {
        // Called with a keypad from KeypadScreen.onViewStateRestored and with null from its
        // onBeforeDetach. A null argument assumes a controller was made by an earlier attach.
        this.keypad = keypad;
        if (keypad != null) {
            // The keypad offers only the board's value range, for example min 1 and max 6 give six
            // value buttons.
            keypad.setValueRange(puzzle.getMinValue(), puzzle.getMaxValue());
        }

        if (keypad != null) {
            // The orientation stays locked while the keypad is attached and is freed when it goes
            // away.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (keypad != null) {
            inputController = createKeypadController();
            // Input state saved earlier, by the last detach or by the saved game, is handed to the
            // new controller once and then dropped.
            if (inputState != null) {
                inputController.restoreState(inputState);
                inputState = null;
            }
        } else {
            // The controller's state is kept in inputState so that the next attach, or a save made
            // in between, can use it.
            inputState = inputController.saveState();
            inputController.cancelPending();
            inputController = null;
        }

        refreshUi();
    }

    private InputMethod createKeypadController() {
        HybridInputMethod.Builder builder = new HybridInputMethod.Builder(puzzleView, keypad, undoHistory);
        // Kakuro boards, and any board when hybrid input is off in settings, start in cell-first
        // mode; otherwise the builder's default first mode applies.
        if (puzzle.getVariant().isKakuro() || !settings.isUseHybridInput()) {
            builder.firstMode(InputModeType.CELL_FIRST);
        }
        builder.setTouchEnabled(true);
        return builder.build();
    }

    private void loadPuzzle(PuzzleUri puzzleId) {
        Context context = getContext();
        // The order matters: the board must exist before the history and partition presenter that
        // read it, and restoreGame must run before the solver thread copies the board.
        savedGame = GameDatabase.getInstance(context).findGame(puzzleId);
        puzzle = savedGame.getOrLoadPuzzleData(context);
        // A stored solution may already exist; if so, backgroundInit skips the solving step.
        solution = savedGame.findSubPuzzle(context);
        undoHistory = new ValueListener(this::getPuzzle);
        undoHistory.attach(actionListener);
        partitionInfoPresenter = new PartitionInfoPresenter(puzzle, puzzleView, undoHistory);

        ((ViewGroup) puzzleView.getParent()).setClipChildren(false);

        puzzleView.setFlags(4);
        puzzleView.setPuzzle(puzzle);
        puzzleView.setZoomEnabled(isZoomEnabled());
        if (puzzle.getVariant().isKakuro()) {
            puzzleView.clearFlags(2);
        }

        // Kakuro boards get a two-line info view, all others a single line.
        infoView.setLines(puzzle.getVariant().isKakuro() ? 2 : 1);
        infoView.setVisibility(isInfoVisible() ? View.VISIBLE : View.GONE);

        restoreGame();
        startBackgroundSolver();

        refreshUi();
    }

    private Board getPuzzle() {
        return puzzle;
    }

    private void startBackgroundSolver() {
        // The board is captured in a local so that the thread keeps working on the instance loaded
        // here.
        Board puzzle = this.puzzle;
        Thread solverThread = new Thread(() -> backgroundInit(puzzle));
        // The lowest priority keeps the search from competing with UI work.
        solverThread.setPriority(Thread.MIN_PRIORITY);
        solverThread.start();
    }

    private void backgroundInit(Board puzzle) {
        initEligiblePartitions(puzzle);

        // initEligiblePartitions runs first, so a solution is computed only after every region has
        // been walked once.
        if (solution == null) {
            computeSolution(puzzle);
        }
    }

    private void initEligiblePartitions(Board puzzle) {
        log.debug("Initializing eligible partitions");

        // The result of getPossibleDigits is discarded; the loop only calls it once for each
        // region on this thread.
        for (Cage region : puzzle.getAllRegions()) {
            puzzle.getPossibleDigits(region);
        }

        log.debug("Eligible partitions initialized");
    }

    private void computeSolution(Board puzzle) {
        log.debug("Solving puzzle");

        // The copy is reset before solving, so the solver works on the givens only, not on the
        // player's entries.
        Board puzzleCopy = new Board(puzzle);
        puzzleCopy.reset();
        solution = BacktrackingSolver.uniqueSolution(puzzleCopy);
        // A board without a unique solution makes the solver thread fail with
        // IllegalStateException, and solution stays null.
        if (solution == null) {
            throw new IllegalStateException();
        }

        log.debug("Puzzle solved");
    }

    private boolean isInfoVisible() {
        PuzzleType variant = puzzle.getVariant();
        // Kakuro always shows the info line. Other variants show it only when they are not
        // Calcudoku and getCages is true, because && binds tighter than ||.
        return variant.isKakuro() || !variant.isCalcudoku() && variant.getCages();
    }

    private boolean isZoomEnabled() {
        return puzzle != null && puzzle.getVariant().isKakuro();
    }

    private void invalidateMenu() {
        if (!isAttached()) {
            return;
        }

        // Before the first onCreateOptionsMenu there is no stored menu, so the activity is asked
        // to rebuild it. Afterwards the stored menu is prepared directly.
        if (menu == null) {
            getActivity().invalidateOptionsMenu();
        } else {
            getActivity().onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.game, menu);

        MenuItem item = menu.findItem(R.id.menu_toolbar_show_hint);
        // The badge is layered over the original icon, and both share that icon's bounds.
        item.setIcon(new LayerDrawable(new Drawable[]{item.getIcon(), hintBadge}));

        this.menu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A menu that was not inflated from this presenter's resource is left alone.
        if (menu.findItem(R.id.menu_reset_puzzle) == null) {
            return;
        }

        boolean outro = isOutroShown();
        boolean canInteract = canInteract();

        menu.findItem(R.id.menu_toolbar_scroll)
                .setVisible(isZoomEnabled())
                .setEnabled(canInteract)
                .setChecked(scrollMode);

        menu.findItem(R.id.menu_toolbar_calculator)
                .setVisible(puzzle.getVariant().isCalcudoku())
                .setEnabled(canInteract);

        menu.findItem(R.id.menu_toolbar_show_hint)
                .setEnabled(canInteract);

        // The menu pause item shows only when the keypad hides its own pause button.
        boolean hasPause = keypad != null && !keypad.isPauseVisible();
        menu.findItem(R.id.menu_pause_game)
                .setVisible(hasPause)
                .setEnabled(canInteract);

        menu.findItem(R.id.menu_reset_puzzle)
                .setEnabled(canInteract || (puzzle.isValid() && !outro));

        menu.findItem(R.id.menu_solve_puzzle)
                .setVisible(false)
                .setEnabled(canInteract);

        menu.findItem(R.id.menu_game_rules)
                .setEnabled(!outro);

        menu.findItem(R.id.menu_how_to_play)
                .setEnabled(!outro);

        menu.findItem(R.id.menu_settings)
                .setEnabled(!outro);

        updateHintBadge();
    }

    private void updateHintBadge() {
        // With unlimited hints the badge shows no label.
        if (hintProvider.isUnlimited()) {
            hintBadge.setText("");
        } else {
            Integer hintCount = hintProvider.getHintCount();
            // Zero hints shows the watch-ad label on the free-hint disk color. For example, a
            // count of 3 shows "3" on the other disk color.
            if (hintCount == 0) {
                hintBadge.setCircleColor(freeHintBadgeColor);
                hintBadge.setText(getString(R.string.free_hints_watch_ad));
            } else {
                hintBadge.setCircleColor(hintBadgeColor);
                hintBadge.setText(String.valueOf(hintCount));
            }
        }
    }

    private static final int MESSAGE_INACTIVITY = 0;
    private static final int MESSAGE_OUTRO = 1;

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // During the outro every item is swallowed, so no screen opens over the congrats path.
        if (isOutroShown()) {
            // menu item selected when outro or congrats screen is shown
            return true;
        }

        resetInactivityTimer();

        switch (item.getItemId()) {
            case R.id.menu_settings:
                showSettings();
                return true;
            case R.id.menu_pause_game:
                pauseGame();
                return true;
            case R.id.menu_game_rules:
                showGameRules();
                return true;
            case R.id.menu_how_to_play:
                showHowToPlay();
                return true;
            case R.id.menu_reset_puzzle:
                confirmResetPuzzle();
                return true;
            case R.id.menu_solve_puzzle:
                unsupportedSolve();
                return true;
            case R.id.menu_toolbar_scroll:
                setScrollMode(!scrollMode);
                return true;
            case R.id.menu_toolbar_calculator:
                showCalculator();
                return true;
            case R.id.menu_toolbar_show_hint:
                requestHint();
                return true;
            default:
                return false;
        }
    }

    private void unsupportedSolve() {
        throw new IllegalStateException();
    }

    private void showCalculator() {
        screenNavigator.show(new ResumeGameScreen2());
    }

    private void requestHint() {
        // A hint is shown without an ad when hints are left or the puzzle's hint is already
        // cached. Otherwise a loaded rewarded ad is shown, or a short wait gives one time to load.
        if (hintProvider.hasHints() || ShowHintPresenter.isHintCached(puzzle)) {
            showHintScreen();
        } else {
            if (rewardedAds.isLoaded("HINT")) {
                requestAdHint();
            } else {
                showHintWaitDialog();
            }
        }
    }

    private void showHintWaitDialog() {
        // A load is requested before waiting, and the runnable polls for it every 50 ms.
        rewardedAds.requestLoad("HINT");

        ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.free_hints_please_wait));

        long startTime = System.currentTimeMillis();
        Handler handler = getHandler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The wait lasts about 2500 ms. If the ad loads in time it is shown; otherwise the
                // hint screen opens without an ad. For example, a load after 800 ms shows the ad
                // on the next 50 ms poll.
                if (System.currentTimeMillis() - startTime < 2500) {
                    if (rewardedAds.isLoaded("HINT")) {
                        progress.dismiss();
                        requestAdHint();
                    } else {
                        handler.postDelayed(this, 50);
                    }
                } else {
                    progress.dismiss();
                    showHintScreen();
                }
            }
        };
        // Cancelling the dialog removes the pending poll, so neither the ad nor the hint screen
        // opens later.
        progress.setOnCancelListener(di -> cancelHintWait(handler, runnable, di));
        progress.show();

        handler.postDelayed(runnable, 50);
    }

    private static void cancelHintWait(Handler handler, Runnable runnable, DialogInterface di) {
        handler.removeCallbacks(runnable);
    }

    private void requestAdHint() {
        rewardedAds.show("HINT", new RewardListener() {
            @Override
            public void onAdFailed(String id, String message) {
                log.debug("onAdFailedToShow(id={}, message={})", id, message);
                showHintScreen();
            }

            @Override
            public void onAdDismissed(String id, boolean rewardEarned) {
                log.debug("onAdDismissed(id={}, awarded={})", id, rewardEarned);
                // Only a rewarded dismissal shows the hint. Otherwise another ad is loaded and a
                // dialog offers to watch it.
                if (rewardEarned) {
                    showHintScreen();
                } else {
                    rewardedAds.requestLoad("HINT");
                    screenNavigator.show(new WatchAdPanel());
                }
            }
        });
    }

    private static final class WatchAdPanel extends Screen {
        public WatchAdPanel() {
            super(() -> new WatchAdDialog());
        }
    }

    private static final class WatchAdDialog extends DialogScreen {
        @Inject
        @Named("dgm:owner")
        private GamePresenter owner;

        @Override
        public Dialog createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(R.string.free_hints_message_watch_ad_to_end);
            builder.setPositiveButton(com.mimevel.calcudoku.R.string.free_hints_button_watch_ad, this::onWatchAdClick);
            builder.setNegativeButton(com.mimevel.calcudoku.R.string.free_hints_button_continue_game, null);

            return builder.create();
        }

        private void onWatchAdClick(DialogInterface dialogInterface, int i) {
            owner.requestHint();
        }
    }

    @Override
    protected void onMessage(Message msg) {
        // Delayed messages can arrive after detach; they are dropped then.
        if (!isAttached()) {
            return;
        }

        switch (msg.what) {
            case MESSAGE_INACTIVITY:
                log.trace("No user activity");
                // After five minutes without a touch-down the screen may turn off again, while the
                // game keeps running.
                updateKeepScreenOn(false);
                break;
            case MESSAGE_OUTRO:
                showCongrats();
                break;
        }
    }

    private void resetInactivityTimer() {
        Handler handler = getHandler();
        // Any pending timeout is replaced, so only one inactivity message is queued at a time.
        handler.removeMessages(MESSAGE_INACTIVITY);
        handler.sendEmptyMessageDelayed(MESSAGE_INACTIVITY, inactivityTimeoutMillis);

        updateKeepScreenOn(isGameRunning());
    }

    /**
     * Called when the game state has been changed and the UI needs to be refreshed.
     */
    private void refreshUi() {
        updateAll(false);
    }

    private void updateAll(boolean selectionChanged) {
        if (!attached) {
            return;
        }

        log.debug("updateAll()");

        // Computed once, so the info line, controls and timer all see the same running state
        // within one pass.
        boolean running = isGameRunning();

        updateInfo(running, selectionChanged);
        updateControls(running);
        invalidateMenu();
    }


    private boolean isGameRunning() {
        // Running means the board is visible, no outro is under way, and the board is not yet
        // valid. A solved board therefore stops the timer and disables the keypad.
        return canShowContent() && !isOutroShown() && !puzzle.isValid();
    }

    private boolean canShowContent() {
        // Content is hidden while the screen navigator is active and would not allow the
        // calculator screen to open.
        if (screenNavigator.isActive() && !screenNavigator.canOpen(new ResumeGameScreen2())) {
            return false;
        }

        ParcelUtil topLocation = screens.getCurrentScreen();
        // With no screen on the stack, or the pause panel on top, the board is hidden.
        return topLocation != null && !(topLocation instanceof GamePausedPanel);
    }

    private boolean isOutroShown() {
        // The outro flag lives in the extra bundle, so it survives the same recreation as the
        // screen stack.
        return getExtra().getBoolean("GP:Outro");
    }

    private void updateControls(boolean running) {
        // The timer runs only while the game is running, so time spent paused or behind a dialog
        // is not counted.
        timer.setRunning(running);
        if (keypad != null) {
            updateKeypad(running);
        }
        puzzleView.setEnabled(running);
        // Preview mode applies whenever content may not be shown; the paused look applies only
        // when the pause panel itself is on top.
        puzzleView.setPreview(!canShowContent());
        puzzleView.setPaused(screens.getCurrentScreen() instanceof GamePausedPanel);

        updateKeepScreenOn(running);
    }

    private void updateKeepScreenOn(boolean keep) {
        // The view is touched only when the value changes, so the trace log records transitions
        // only.
        if (puzzleView.getKeepScreenOn() != keep) {
            log.trace(keep ? "Keeping screen on" : "Allowing screen to turn off");
            puzzleView.setKeepScreenOn(keep);
        }
    }

    private boolean canInteract() {
        // Interaction needs an attached, enabled keypad. The keypad is enabled by updateKeypad
        // only while the game runs.
        return keypad != null && keypad.isEnabled() && !isOutroShown();
    }

    private String buildStatusMessage() {
        // The checks go empty board, then wrong entries, then the number of cells left. With 3
        // cells left, for example, the format string gets 3.
        if (puzzle.isEmpty()) {
            return getString(R.string.info_puzzle_empty);
        }

        // Wrong entries can be reported only after a solution exists; until then findErrorCells
        // returns an empty set.
        if (!findErrorCells().isEmpty()) {
            return getString(R.string.info_puzzle_errors);
        }

        int remainingCells = countRemainingCells();
        if (remainingCells == 0) {
            return getString(R.string.info_puzzle_solved);
        }

        if (remainingCells == 1) {
            return getString(R.string.info_puzzle_ok_1);
        }

        String message = getText(R.string.info_puzzle_ok_n).toString();
        return String.format(message, remainingCells);
    }

    private int countRemainingCells() {
        // The count covers modifiable empty cells only, so given cells never count as remaining.
        return (int) puzzle.getModifiableEmptyCells().stream().count();
    }

    private Set<Position> findErrorCells() {
        Board solutionLocal = solution;
        // Before the solver finishes there is nothing to compare against, and no cell counts as
        // wrong.
        if (solutionLocal == null) {
            return Collections.emptySet();
        }

        Set<Position> errorCells = new HashSet<>();
        for (Board.Cell cell : puzzle.getModifiableValuedCells()) {
            // Each modifiable cell with a value is compared with the same position in the
            // solution, and each mismatch is collected.
            if (cell.getValue() != solutionLocal.getCell(cell.getPosition()).getValue()) {
                errorCells.add(cell.getPosition());
            }
        }

        return errorCells;
    }

    private void updateInfo(boolean running, boolean selectionChanged) {
        log.debug("updateInfo(running={}, newSelection={})", running, selectionChanged);

        if (infoView.getVisibility() != View.VISIBLE) {
            return;
        }

        boolean cellFirst = inputController != null && inputController.isCellFirst();
        // The info text shows only in cell-first input while the game runs; in every other case
        // the line is cleared.
        if (!running || !cellFirst) {
            infoView.setText("");
            return;
        }

        CharSequence infoText = createSelectionInfo();
        if (infoText == null) {
            // When there is no sum to show for the selection, the partition presenter's text is
            // shown instead.
            infoText = partitionInfoPresenter.buildText();
        }

        infoView.updateText(infoText, selectionChanged);
    }

    private CharSequence createSelectionInfo() {
        // Sums are shown only for killer variants with a non-empty selection that is not one of
        // the cages.
        if (!puzzle.getVariant().isKiller()
                || puzzleView.getSelection().isEmpty()
                || puzzleView.findSelectedUnit(puzzle.getCages()) != null) {
            return null;
        }

        int selectionSum = new SelectionSum(puzzle).sumOf(puzzleView.getSelection());
        // A negative sum from SelectionSum means no sum is shown.
        if (selectionSum < 0) {
            return null;
        }

        int digitSum = puzzle.getDigitSum();
        // The remainder tells how far the sum lies from a multiple of the digit sum. With a digit
        // sum of 45, a sum of 52 gives rest 7 and the up/down message with 38 and 7; a sum of 30
        // gives the up message with 15; a sum of 90 gives the plain sum.
        int rest = selectionSum % digitSum;
        if (rest != 0) {
            if (selectionSum > digitSum) {
                return getString(R.string.info_sum_up_down,
                        selectionSum,
                        digitSum - rest,
                        rest);
            } else {
                return getString(R.string.info_sum_up,
                        selectionSum,
                        digitSum - rest);
            }
        }

        return getString(R.string.info_sum, selectionSum);
    }

    private void updateKeypad(boolean running) {
        // A valid board tells the controller that the board was reset, with false, before the
        // usual refresh.
        if (puzzle.isValid()) {
            inputController.onBoardReset(false);
        }
        inputController.refresh();

        keypad.setEnabled(running);
        // Undo and redo follow the history on every refresh, so they stay current after each
        // command.
        keypad.setUndoEnabled(undoHistory.canUndo());
        keypad.setRedoEnabled(undoHistory.canRedo());

        updateKeypadDimming();
    }

    private void updateKeypadDimming() {
        // Dimming applies only to Latin variants, where each value appears a fixed number of
        // times.
        if (!puzzle.getVariant().getLatin()) {
            return;
        }

        int minValue = puzzle.getMinValue();
        int maxValue = puzzle.getMaxValue();
        // A value button is dimmed when its count among editable cells equals the number of
        // values. For example, min 1 and max 6 give valueCount 6, so a value entered six times is
        // dimmed.
        int valueCount = maxValue - minValue + 1;

        int[] used = new int[valueCount];
        for (Board.Cell cell : puzzle.getEditableValuedCells()) {
            // Values are shifted by minValue to index the array, so a board starting at 0 uses
            // index 0 for value 0.
            used[cell.getValue() - minValue]++;
        }

        for (int value = minValue; value <= maxValue; value++) {
            keypad.getValueButton(value).setDimmed(used[value - minValue] == valueCount);
        }
    }

    private void updateTimerView(ActionBar actionBar, long timerValue) {
        boolean showTimer = settings.isShowTimer();
        TextView timerView = getViewState().findView(R.id.timer);
        timerView.setVisibility(showTimer ? View.VISIBLE : View.GONE);
        // A null text with the timer hidden clears both the view and the subtitle.
        String text = showTimer ? TimeFormat.format(timerValue) : null;
        // A laid-out custom timer view takes the text and the subtitle is cleared. Before layout,
        // when the width is 0, the subtitle carries the time, and the first layout pass moves it.
        if (timerView.getWidth() > 0) {
            // setText is skipped when the text has not changed, so the view is not reset on every
            // tick.
            if (!timerView.getText().equals(text)) {
                timerView.setText(text);
            }
            if (actionBar.getSubtitle() != null) {
                actionBar.setSubtitle(null);
            }
        } else {
            actionBar.setSubtitle(text);
        }
    }

    private void updateTitle(ActionBar actionBar) {
        TextView titleView = getViewState().findView(R.id.title);
        // Same scheme as the timer: the custom title view once it has a width, and the action-bar
        // title until then.
        if (titleView.getWidth() > 0) {
            if (!titleView.getText().equals(puzzleTitle)) {
                titleView.setText(puzzleTitle);
            }
            if (actionBar.getTitle() != null) {
                actionBar.setTitle(null);
            }
        } else {
            actionBar.setTitle(puzzleTitle);
        }
    }

    private void handleSelectionChanged(Set<Position> selection) {
        log.debug("onSelectionChanged(selection={})", selection);
        highlightSelection(selection);
        // The true flag lets the info view treat this refresh as a new selection.
        updateAll(true);
    }

    private void highlightSelection(Set<Position> selection) {
        CellMarks marks = new CellMarks();
        // Candidates common to the selected cells are marked, then the marks of the cage that the
        // selection matches, if any, before they are sent to the view.
        marks.markCommonCandidates(puzzle, selection);
        marks.markFromState(puzzleView.findSelectedUnit(puzzle.getCages()));
        puzzleView.setHighlightedPositions(marks);
    }

    private void onInfoCharacterClick(CharSequence character, int characterType) {
        partitionInfoPresenter.onTextClick(character, characterType);
    }

    private void confirmResetPuzzle() {
        // Confirmation is asked only when the board has cells to lose; an empty board is reset at
        // once.
        if (puzzle.hasNonEmptyCells()) {
            screenNavigator.show(new NewGameScreenAlt());
        } else {
            reset();
        }
    }

    private void pauseGame() {
        // The timer stops even when the pause panel is already on top; the panel is never pushed
        // twice.
        timer.setRunning(false);
        if (screens.getCurrentScreen() instanceof GamePausedPanel) {
            return;
        }
        // The status message is computed when the pause starts, so it describes the board at that
        // moment.
        screens.push(new GamePausedPanel(buildStatusMessage()));
    }

    private void handleResume() {
        log.debug("onResume()");

        // An interstitial is shown only when one is ready and the interval has passed. In that
        // case the pause panel stays, and onAttached pops it on return through the GP:ResumeGame
        // flag. For example, 6 minutes since the last one gives 360,000 ms, which is at least
        // 300,000 ms.
        if (interstitialAds.isInterstitialReady()) {
            Bundle extra = getExtra();
            long lastInterstitial = extra.getLong("GP:LastInterstitial");
            long now = System.currentTimeMillis();
            long timeSinceInterstitial = now - lastInterstitial;
            log.debug("Last interstitial: {}s ago", String.format(Locale.US, "%.1f", timeSinceInterstitial / 1000.0f));
            if (timeSinceInterstitial >= interstitialIntervalMillis) {
                log.trace("Enough time elapsed; showing interstitial");
                extra.putLong("GP:LastInterstitial", now);
                extra.putBoolean("GP:ResumeGame", true);
                navigator.showInterstitial();
                return;
            }
        }

        // Otherwise the pause panel is popped at once and the refresh restarts the timer.
        screens.pop();
    }

    private void showSettings() {
        log.info("Opening settings screen...");
        navigator.openSettings();
    }

    private void showGameRules() {
        log.info("Opening game rules screen...");
        navigator.openGameRules();
    }

    private void showHowToPlay() {
        log.info("Opening how-to-play screen...");
        navigator.openHowToPlay();
    }

    private void showHintScreen() {
        log.info("Opening show hint screen...");
        navigator.showHint(savedGame.getUri());
    }

    private void checkSolutionDisplay() {
        if (!isAttached()) {
            return;
        }

        // The solver may still be running; the check is posted again every 50 ms until a solution
        // exists.
        if (solution == null) {
            // check again because there is no solution yet
            getHandler().postDelayed(this::checkSolutionDisplay, 50);
            return;
        }

        // An empty difference set gives the positive flash and sound, any difference the negative
        // ones.
        if (puzzle.markDifferences(solution).isEmpty()) {
            puzzleView.flashPositive();
            FeedbackSounds.playPuzzleCheck(true);
        } else {
            puzzleView.flashNegative();
            FeedbackSounds.playPuzzleCheck(false);
        }
    }

    private void onLeaveGame() {
        log.debug("onLeaveGame()");
        navigator.closeGame();
    }

    private void showCongrats() {
        log.info("Opening congrats screen...");
        navigator.openCongrats(savedGame.getUri());
    }

    private void saveOnPause() {
        // The activity pause and the detach both call this; the active flag lets only the first
        // one save.
        if (!active) {
            return;
        }

        timer.setRunning(false);

        // Nothing is saved when no time has passed or the board is valid; a solved board was
        // already saved in checkPuzzleSolved.
        if (timer.getElapsed() > 0 && !puzzle.isValid()) {
            saveGame();
        }

        // Leaving also drops the pending timeout; onActivityResumed schedules a new one.
        getHandler().removeMessages(MESSAGE_INACTIVITY);

        active = false;
    }

    private final CommandObserver<CommandContext> actionListener = new CommandObserver<CommandContext>() {
        // A copy of the board from just before the current command, so that the handlers below can
        // see what the command changed.
        private Board snapshot;

        @Override
        public void onCommandStarting(Command<CommandContext> command, CommandKind kind) {
            snapshot = new Board(puzzle);
        }

        @Override
        public void onCommandExecuted(Command<CommandContext> command, CommandKind kind) {
            // Commands replayed while detached, such as by history restore, change the board
            // without feedback.
            if (!isAttached()) {
                return;
            }

            // The pause and resume pair brackets all reactions to one command; resume runs in
            // finally, so the bracket is closed even when a reaction throws.
            FeedbackSounds.pause();
            try {
                FeedbackSounds.playPuzzleModified();
                // Each executed command may prepare an interstitial for a later resume.
                interstitialAds.requestInterstitial();
                applyCommand(kind);
                refreshUi();
            } finally {
                FeedbackSounds.resume();
            }
        }

        private void applyCommand(CommandKind kind) {
            // A final command that leaves the board full goes only to the solve check, with no
            // region or digit feedback.
            if (kind.isFinal() && puzzle.isFull()) {
                checkPuzzleSolved();
                return;
            }

            notifyValueChanges(kind);

            // Region and digit feedback follows only new entries, not undo or redo.
            if (kind == CommandKind.EXECUTE) {
                // When the board goes from no differing cells, conflicts or invalid regions to
                // having some, the error sound plays and completion feedback is skipped.
                if (becameNonEmpty()) {
                    FeedbackSounds.playPuzzleErrors();
                    return;
                }

                Position filledCell = findUnsolvedCell();
                // Without a newly filled cell, for example after clearing a value, there is
                // nothing to flag.
                if (filledCell == null) {
                    return;
                }

                boolean regionsApplied = tryApplyRegions(filledCell);
                boolean digitCompleted = tryCompleteDigit(filledCell);
                // The combined sound plays only when the same entry completes a region and a
                // digit.
                if (regionsApplied && digitCompleted) {
                    FeedbackSounds.playUnitDigitCompleted();
                }
            }
        }

        private void notifyValueChanges(CommandKind kind) {
            for (Cage region : puzzle.getAllRegions()) {
                // Each region whose exclusions changed plays a sound, with true when the set grew.
                // Undo and redo also highlight that region.
                Set<Digit> oldExclusions = snapshot.getExclusions(region);
                Set<Digit> newExclusions = puzzle.getExclusions(region);
                if (!oldExclusions.equals(newExclusions)) {
                    FeedbackSounds.playPartitionChange(newExclusions.size() > oldExclusions.size());
                    if ((kind == CommandKind.UNDO || kind == CommandKind.REDO)) {
                        puzzleView.highlightUnit(region);
                    }
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        private void checkPuzzleSolved() {
            log.debug("checkPuzzleSolved()");

            // A full board that is not valid only flashes and plays the failed-check sound, so the
            // player can keep editing.
            if (puzzle.isValid()) {
                timer.setRunning(false);
                puzzleView.clearSelection();
                puzzleView.clearAccentedValue();
                // Touch input is detached from the solved board, and flag 4, set in loadPuzzle, is
                // cleared.
                puzzleView.setOnTouchListener(null);
                puzzleView.clearFlags(4);
                // The highlighted cell is the last one filled, found by comparing with the
                // snapshot.
                puzzleView.highlightCell(findUnsolvedCell());
                // Undone moves are dropped before saving, so the saved history is the path to the
                // solution that the congrats screen replays.
                undoHistory.clear();
                saveGame();
                FeedbackSounds.playPuzzleSolved();
                // Congrats open after the view's remaining flare animation.
                scheduleOutro(puzzleView.getRemainingCellFlareDuration());
            } else {
                puzzleView.flashNegative();
                FeedbackSounds.playPuzzleCheck(false);
            }
        }

        private Position findUnsolvedCell() {
            // Returns the first modifiable valued cell that was empty in the snapshot. After one
            // entry that is the cell just filled; null if there is none.
            for (Board.Cell cell : puzzle.getModifiableValuedCells()) {
                if (!snapshot.getCell(cell.getPosition()).hasValue()) {
                    return cell.getPosition();
                }
            }
            return null;
        }

        private boolean hasContent(Board puzzle) {
            return !puzzle.getDifferingCells().isEmpty()
                    || !puzzle.getConflicts().isEmpty()
                    || !puzzle.getInvalidRegions().isEmpty();
        }

        private boolean becameNonEmpty() {
            // True only on the step from none of these problems to at least one, so the error
            // sound plays once, not on every later entry.
            return !hasContent(snapshot) && hasContent(puzzle);
        }

        private boolean tryApplyRegions(Position filledCell) {
            Set<Position> cells = null;

            for (Cage region : puzzle.getCell(filledCell).getRegions()) {
                // Only regions through the filled cell that this command completed count; regions
                // that were already full are ignored.
                if (isRegionFilled(puzzle, region) && !isRegionFilled(snapshot, region)) {
                    if (cells == null) {
                        cells = new HashSet<>();
                    }
                    // The cells of every newly completed region are merged into one set, so the
                    // view flags them together.
                    cells.addAll(region.positions);
                }
            }

            if (cells != null) {
                FeedbackSounds.playUnitCompleted();
                puzzleView.flagCells(filledCell, cells);
                return true;
            }

            return false;
        }

        private boolean isRegionFilled(Board puzzle, Cage region) {
            for (Position cell : region) {
                if (!puzzle.getCell(cell).hasValue()) {
                    return false;
                }
            }
            return true;
        }

        private boolean tryCompleteDigit(Position filledCell) {
            // Digit completion applies to Latin variants only.
            if (!puzzle.getVariant().getLatin()) {
                return false;
            }

            int n = puzzle.getWidth();
            int value = puzzle.getCell(filledCell).getValue();
            Set<Position> cells = new HashSet<>();
            for (Board.Cell cell : puzzle.getEditableValuedCells()) {
                if (cell.getValue() == value) {
                    cells.add(cell.getPosition());
                }
            }

            // The digit is complete when it appears as many times as the board is wide. On a
            // width-6 board, the sixth 4 gives 6 == 6.
            if (cells.size() == n) {
                FeedbackSounds.playDigitCompleted();
                puzzleView.highlightCells(filledCell, cells);
                return true;
            }

            return false;
        }

        private void scheduleOutro(long delay) {
            // With a positive delay, the outro flag blocks the menu and interaction until the
            // message opens congrats. With no delay, congrats open at once and the flag is not
            // set.
            if (delay > 0) {
                getHandler().sendEmptyMessageDelayed(MESSAGE_OUTRO, delay);
                getExtra().putBoolean("GP:Outro", true);
            } else {
                showCongrats();
            }
        }
    };

    /**
     * Writes the board view's visible area as the memento at version 3.
     */
    private static final MementoSerializer<GamePresenter> stateSerializer = new MementoSerializer<GamePresenter>(3) {
        @Override
        public void saveState(DataOutput out, GamePresenter obj) throws IOException {
            // The area is stored only when the board is scrolled or the target zoom factor is
            // nonzero; otherwise a single false is written.
            boolean hasVisibleArea = obj.puzzleView.getScrollOffsetX() > 0 || obj.puzzleView.getScrollOffsetY() > 0 || obj.puzzleView.getTargetZoomFactor() != 0;
            out.writeBoolean(hasVisibleArea);
            if (hasVisibleArea) {
                RectF visibleArea = obj.puzzleView.getVisibleCellsArea();
                out.writeFloat(visibleArea.left);
                out.writeFloat(visibleArea.top);
                out.writeFloat(visibleArea.right);
                out.writeFloat(visibleArea.bottom);
            }
        }

        @Override
        public void restoreState(DataInput in, int version, GamePresenter obj) throws IOException {
            // Mementos older than version 3 carry extra fields before the visible area, and they
            // are read and dropped first.
            if (version < 3) {
                readLegacyFields(in, version);
            }

            if (in.readBoolean()) {
                RectF visibleArea = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
                obj.puzzleView.setVisibleCellsArea(visibleArea);
            }
        }

        // Skips fields written by older state versions.
        private void readLegacyFields(DataInput in, int version) throws IOException {
            // Versions 1 and 2 begin with a boolean and a position set; version 2 adds a nullable
            // byte.
            in.readBoolean();
            StreamCodecs.readPositionSet(in);

            if (version == 2) {
                StreamCodecs.readNullableByte(in);
            }
        }
    };

    /**
     * Keys of the saved game's data map, shared by saveGame and restoreGame.
     */
    private static final int SLOT_GAMEDATA = 0;
    private static final int SLOT_UNDO = 1;
    private static final int SLOT_STATE = 2;
    private static final int SLOT_INPUT = 3;

    private static final class KeypadPanel extends Location {
        public KeypadPanel() {
            // The keypad screen is created in the keypad layout and bound to this presenter as its
            // master.
            super(builder(() -> new KeypadScreen())
                    .layoutId(R.layout.keypad));
        }
    }

    private static final class KeypadScreen extends MvpPresenter {
        @Inject
        @Named("md:masterPresenter")
        private GamePresenter masterPresenter;

        @Override
        protected void onBindView(ViewBinder binder, Bundle restoredState) {
            Keypad keypad = binder.findView(R.id.keypad);
            // Each keypad event goes to the master presenter. Undo goes to clearInputCache and
            // redo to clearTransientState.
            keypad.setOnValueClickListener(masterPresenter::onKeypadValue);
            keypad.setOnValueLongClickListener(masterPresenter::onValueLongClick);
            keypad.setOnClearClickListener(masterPresenter::onClearClick);
            keypad.setOnClearLongClickListener(masterPresenter::onClearLongClick);
            keypad.setOnPencilClickListener(masterPresenter::togglePencil);
            keypad.setOnUndoClickListener(masterPresenter::clearInputCache);
            keypad.setOnRedoClickListener(masterPresenter::clearTransientState);
            keypad.setOnPauseClickListener(masterPresenter::pauseGame);
            keypad.setOnCheckClickListener(masterPresenter::checkSolutionDisplay);
            // The keypad shows its check button in place of pause; onPrepareOptionsMenu then shows
            // pause in the menu.
            keypad.setPreferCheckToPause(true);
        }

        @Override
        protected void onViewStateRestored(Bundle restoredState) {
            Keypad keypad = getViewState().findView(R.id.keypad);
            // The keypad is handed over after view state is restored, so attachKeypad sees the
            // restored keypad.
            masterPresenter.attachKeypad(keypad);
        }

        @Override
        protected void onBeforeDetach(ViewBinder binder) {
            Keypad keypad = binder.findView(R.id.keypad);
            // Listeners are cleared before the master detaches the keypad, so no event reaches a
            // presenter without a controller.
            keypad.clearListeners();
            masterPresenter.attachKeypad(null);
        }
    }

    private static final class GamePausedPanel extends Location {
        public GamePausedPanel(String message) {
            super(builder(() -> new GamePausedScreen())
                    .layoutId(R.layout.game_paused_panel));
            // The status text travels as a screen argument, so the pause panel keeps it across
            // recreation.
            putArgument("message", message);
        }
    }

    private static final class GamePausedScreen extends MvpPresenter {
        @Inject
        @Named("md:masterPresenter")
        private GamePresenter masterPresenter;

        @Override
        protected void onBindView(ViewBinder binder, Bundle restoredState) {
            setMessageText(binder, R.id.message, getArgs().getString("message"));
            binder.setRunnable(R.id.buttonLeaveGame, this::onLeaveGameClick);
            binder.setRunnable(R.id.buttonResumeGame, this::onResumeGameClick);
        }

        private void onLeaveGameClick() {
            masterPresenter.onLeaveGame();
        }

        private void onResumeGameClick() {
            // Resume may first show an interstitial; see handleResume.
            masterPresenter.handleResume();
        }

        private void setMessageText(ViewBinder binder, int id, String text) {
            TextView view = binder.findView(id);
            // A null message hides the text view instead of showing an empty line.
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }
    }
}
