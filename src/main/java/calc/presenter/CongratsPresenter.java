/*
 * Shows a solved puzzle with its final time and replays its solution in a loop. onBindView loads
 * the game for the "puzzleUri" argument, shows its board in a non-zoomable view and restores a
 * ValueListener from the game's stored value. startAnimation clears the editable cells, then
 * runAnimationStep redoes entries in batches every 150 ms until none remain, and the whole replay
 * restarts 5 s later. All timing runs on the presenter's handler.
 */
package calc.presenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import calc.app.AppNavigator;
import calc.widget.BelraRaView;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;

import com.mimevel.calcudoku.R;

import app.commands.ValueListener;

import timing.TimeFormat;

import app.html.HtmlParser;

import inject.Inject;

import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;

import app.puzzle.Board;

public class CongratsPresenter extends MvpPresenter {
    @Inject private AppNavigator gameStore;

    private Board puzzle;
    private ValueListener animator;
    /**
     * Set by the board listener; it ends the current batch of redos in runAnimationStep.
     */
    private boolean animationStopped;

    @Override
    protected void onBindView(ViewBinder binder, Bundle savedInstanceState) {
        ActionBar actionBar = getActivity().getSupportActionBar();
        actionBar.setTitle(R.string.page_title_congrats);

        binder.setRunnable(R.id.buttonClose, gameStore::closeCongrats);

        Parcelable puzzleUri = getArgs().getParcelable("puzzleUri");
        if (puzzleUri == null) {
            // CongratsScreen puts this argument; without it there is no game to load.
            throw new IllegalStateException();
        }

        Context context = getContext();
        BelraRaGameState game = GameDatabase.getInstance(context).findGame((PuzzleUri) puzzleUri);
        puzzle = game.getOrLoadPuzzleData(context);
        // Any board notification during a redo marks the current batch as finished.
        puzzle.addListener(this::markAnimationStopped);

        BelraRaView puzzleView = binder.findView(R.id.puzzleView);
        puzzleView.setZoomEnabled(false);
        puzzleView.setPuzzle(puzzle);

        ViewGroup.LayoutParams lp = puzzleView.getLayoutParams();
        // The parent must be a ConstraintLayout; a ratio of 1.5 becomes the string "1.5", so the
        // view keeps the board's shape.
        float aspectRatio = puzzleView.getIntrinsicAspectRatio();
        ((ConstraintLayout.LayoutParams) lp).dimensionRatio = String.valueOf(aspectRatio);

        TextView timeTextView = binder.findView(R.id.textTime);
        String formattedTime = TimeFormat.format(game.getTimerValue());
        timeTextView.setText(HtmlParser.fromHtml(getString(R.string.message_congrats_time, formattedTime)));

        animator = new ValueListener(this::getPuzzle);
        animator.restore(game.getValue(1));

        startAnimation();
    }

    private Board getPuzzle() {
        return puzzle;
    }

    @Override
    protected void onBeforeDetach(ViewBinder binder) {
        // Drops the pending step or restart so the loop cannot touch the view after detach.
        getHandler().removeCallbacksAndMessages(null);
    }

    private void startAnimation() {
        animator.reset();

        // Clear the puzzle
        for (Board.Cell cell : puzzle.getModifiableCells()) {
            cell.clearValue();
        }

        // Half a second with the board empty before the replay begins.
        getHandler().postDelayed(this::runAnimationStep, 500);
    }

    private void runAnimationStep() {
        if (animator.canRedo()) {
            // Cleared before each batch so that one notification ends only this batch.
            animationStopped = false;
            while (animator.canRedo() && !animationStopped) {
                animator.redo();
            }
        }

        if (animator.canRedo()) {
            getHandler().postDelayed(this::runAnimationStep, 150);
        } else {
            // Every entry has been replayed: hold the solved board for 5 s, then clear it and
            // start over.
            getHandler().postDelayed(this::startAnimation, 5000);
        }
    }

    private void markAnimationStopped(Board source) {
        animationStopped = true;
    }
}
