/*
 * Generic base for candidate hints whose model is a SetValueMove.
 */
package calc.presenter.hint;

import strategy.SetValueMove;

abstract class RestrictionBaseHint<M extends SetValueMove> extends BaseCandidateHint<M> {

    public RestrictionBaseHint(M model) {
        super(model);
    }
}
