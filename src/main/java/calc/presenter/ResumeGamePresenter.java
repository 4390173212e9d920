/*
 * Game list limited to in-progress puzzles, used to pick a game to resume. The base
 * FilterGamesPresenter takes its sorting, filter, status and size from the overrides here. A click
 * plays a sound and opens the item's game through AppNavigator.
 */
package calc.presenter;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import calc.app.AppNavigator;
import calc.app.FeedbackSounds;

import app.belrara.GameDatabase;
import app.belrara.PuzzleFilter;
import app.belrara.PuzzleUri;

import com.mimevel.calcudoku.R;

import app.gamelist.GameListFilter;
import app.gamelist.GameListItem;
import app.gamelist.GameListSorter;

import inject.Inject;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mvp.ViewBinder;

import app.navigation.Direction;

public class ResumeGamePresenter extends FilterGamesPresenter {
    private static final Logger LOG = LoggerFactory.getLogger("ResumeGamePresenter");

    @Inject private AppNavigator gameStore;
    @Inject private Direction direction;

    @Override
    protected void onGameClicked(GameListItem item) {
        FeedbackSounds.playButtonClick();
        // The item's sort key is what openGame receives as the game to open.
        gameStore.openGame(item.getSortKey());
    }

    @Override
    protected void onBindView(ViewBinder binder, Bundle savedInstanceState) {
        super.onBindView(binder, savedInstanceState);

        ActionBar actionBar = getActivity().getSupportActionBar();
        actionBar.setTitle(R.string.page_title_resume_game);
    }

    @Override
    protected void onAfterCreate() {
        // This runs only on backward navigation; if no unsolved games remain, the navigator is
        // told that the list is empty.
        if (direction == Direction.BACKWARD) {
            GameDatabase gameDb = GameDatabase.getInstance(getContext());
            int unsolvedGames = gameDb.countUnsolved();
            if (unsolvedGames == 0) {
                gameStore.onResumeGameListEmpty();
            }
        }
    }

    @Override
    protected Comparator<GameListItem> createSortComparator() {
        return GameListSorter.createComparator(false);
    }

    @Override
    protected GameListFilter createGameFilter() {
        return GameListFilter.ALL;
    }

    @Override
    protected PuzzleFilter getGameStatus() {
        return PuzzleFilter.IN_PROGRESS;
    }

    @Override
    protected PuzzleUri getPuzzleSize() {
        return null;
    }
}
