/*
 * Defines what every hint provides: a title, a context, detail and description text written into a
 * HintMessages, a view to attach to, an optional selection board, and a reset hook.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import android.content.Context;

import calc.widget.BelraRaView;

import java.util.Optional;

interface Hint {

    String getTitle();

    void setContext(Context context);

    void addDetails(HintMessages hintMessages);

    void addDescription(HintMessages hintMessages);

    void attachView(BelraRaView puzzleView);

    /**
     * Empty by default, so hints with no precomputed state need not override it.
     */
    default void reset() {
    }

    Optional<Board> getSelection();
}
