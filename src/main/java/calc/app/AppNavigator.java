package calc.app;

import app.belrara.PuzzleUri;

/**
 * What the congrats, resume-game and hint screens ask of the app's navigator ({@link Navigator}).
 */
public interface AppNavigator {
    void closeCongrats();

    void openGame(PuzzleUri puzzleUri);

    void onResumeGameListEmpty();

    void closeHint();
}
