/*
 * Base for hints whose move is a RemoveCandidateMove; it only passes the move on to
 * BaseCandidateHint.
 */
package calc.presenter.hint;

import strategy.RemoveCandidateMove;

abstract class ModelHintBase<M extends RemoveCandidateMove> extends BaseCandidateHint<M> {

    public ModelHintBase(M move) {
        super(move);
    }

}
