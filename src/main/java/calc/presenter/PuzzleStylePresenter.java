/*
 * Lets the user pick one of two puzzle drawing styles by showing the same fixed sample puzzle in
 * two views. The current choice lives in the screen's extras under "style". It is seeded from
 * preferences the first time the view binds. A tap on either overlay rewrites it and re-highlights
 * both views. Continue saves the choice only when it differs from the stored style, then tells the
 * navigator whether it changed.
 */
package calc.presenter;

import inject.Inject;
import app.mvp.BackHandler;
import app.mvp.MvpPresenter;
import mvp.ScreenOptions;
import app.mvp.ViewBinder;
import app.constraint.PuzzleParser;
import app.settings.AppPreferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import calc.app.Navigator;
import calc.widget.BelraRaView;
import calc.widget.StyleVariant;

import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;

public class PuzzleStylePresenter extends MvpPresenter implements BackHandler, ScreenOptions {
    @Inject
    private Navigator changeListener;

    @Inject
    private AppPreferences styleStore;

    private String getPuzzleSpec() {
        return "t=L5;k=8+A1A2 !2-A3A4B3 !8*A5B4B5 !60*B1B2C1 1-r3C2 !45*C5D4D5 !1/D1D2E1 !11+D3E2E3 4-E4E5";
    }

    /**
     * Height in pixels for the first view: 70% of (screen height − 200dp) in landscape, else 45%
     * of (screen width − 32dp); for example, a 392dp-wide portrait screen gives (392 − 32) × 0.45
     * = 162dp before conversion to px.
     */
    private int calculatePuzzleHeight() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            var screenHeightDp = DisplayUtils.getScreenHeightDp(getActivity());
            return DisplayUtils.dpToPxRounded(getContext(), (screenHeightDp - 200.0F) * 0.7f);
        } else {
            var screenWidthDp = DisplayUtils.getScreenWidthDp(getActivity());
            return DisplayUtils.dpToPxRounded(getContext(), (screenWidthDp - 32.0F) * 0.45f);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled by this presenter.
        return false;
    }

    @Override
    public boolean isTitleVisible() {
        return true;
    }

    @Override
    protected void onBindView(ViewBinder binder, Bundle savedInstanceState) {
        getActivity().getSupportActionBar().setTitle(R.string.page_title_choose_puzzle_style);

        Bundle extra = getExtra();
        // Seeds only when absent, so a choice already stored in the extras outranks the saved
        // preference.
        if (!extra.containsKey("style")) {
            extra.putSerializable("style", styleStore.getPuzzleViewStyle());
        }

        var puzzle = PuzzleParser.parse(getPuzzleSpec());

        var puzzleView_1 = (BelraRaView) binder.findView(R.id.puzzle1);
        puzzleView_1.setPuzzle(puzzle);
        var layoutParams = (ConstraintLayout.LayoutParams) puzzleView_1.getLayoutParams();
        // Each view's dimension ratio is its own intrinsic aspect ratio; only the first view also
        // gets an explicit height.
        layoutParams.dimensionRatio = String.valueOf(puzzleView_1.getIntrinsicAspectRatio());
        layoutParams.height = calculatePuzzleHeight();

        var puzzleView_2 = (BelraRaView) binder.findView(R.id.puzzle2);
        puzzleView_2.setPuzzle(puzzle);
        ((ConstraintLayout.LayoutParams) puzzleView_2.getLayoutParams()).dimensionRatio =
                String.valueOf(puzzleView_2.getIntrinsicAspectRatio());

        // Activates the view matching the current choice before any tap.
        highlightSelectedPuzzle(puzzleView_1, puzzleView_2);

        // Both handlers share the same extras bundle, so either tap overwrites the one "style"
        // entry.
        binder.setOnClick(R.id.overlay1, v -> this.chooseStyleOne(extra, puzzleView_1, puzzleView_2, v));
        binder.setOnClick(R.id.overlay2, v -> this.chooseStyleTwo(extra, puzzleView_1, puzzleView_2, v));
        binder.setRunnable(R.id.buttonContinue, this::confirmStyle);
    }

    private void chooseStyleOne(Bundle extra, BelraRaView puzzleView_1, BelraRaView puzzleView_2, View v) {
        extra.putSerializable("style", StyleVariant.STYLE_1);
        highlightSelectedPuzzle(puzzleView_1, puzzleView_2);
    }

    private void chooseStyleTwo(Bundle extra, BelraRaView puzzleView_1, BelraRaView puzzleView_2, View v) {
        extra.putSerializable("style", StyleVariant.STYLE_2);
        highlightSelectedPuzzle(puzzleView_1, puzzleView_2);
    }

    private void confirmStyle() {
        // A confirm arriving after detach neither saves nor navigates.
        if (!isAttached()) return;

        StyleVariant style = (StyleVariant) getExtra().getSerializable("style");
        // Identity comparison works because the styles are enum constants.
        boolean styleChanged = style != styleStore.getPuzzleViewStyle();
        if (styleChanged) {
            styleStore.setPuzzleViewStyle(style);
        }
        changeListener.closeStylePicker(styleChanged);
    }

    private void highlightSelectedPuzzle(BelraRaView puzzleView_1, BelraRaView puzzleView_2) {
        StyleVariant style = (StyleVariant) getExtra().getSerializable("style");
        puzzleView_1.setActivated(style == StyleVariant.STYLE_1);
        puzzleView_2.setActivated(style == StyleVariant.STYLE_2);
    }
}
