/*
 * Generic base for candidate hints whose model is a FillCandidatesMove.
 */
package calc.presenter.hint;

import strategy.FillCandidatesMove;

abstract class ModelHint<M extends FillCandidatesMove> extends BaseCandidateHint<M> {
    public ModelHint(M model) {
        super(model);
    }
}
