/*
 * Pass-through base like ModelHintBase, but bound to RemoveCandidatesMove.
 */
package calc.presenter.hint;

import strategy.RemoveCandidatesMove;

abstract class ModelHintBaseAlt<M extends RemoveCandidatesMove> extends BaseCandidateHint<M> {

    public ModelHintBaseAlt(M move) {
        super(move);
    }

}
