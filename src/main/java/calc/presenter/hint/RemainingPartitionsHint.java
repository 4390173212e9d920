/*
 * Base for partition-eliminating hints. describeRemaining takes the unit's available partitions,
 * removes those the move eliminates, and reports the rest.
 */
package calc.presenter.hint;

import com.mimevel.calcudoku.R;

import strategy.EliminatePartitionsMove;

import app.puzzle.Digit;

import java.util.HashSet;
import java.util.Set;

abstract class RemainingPartitionsHint<M extends EliminatePartitionsMove> extends BaseCandidateHint<M> {

    public RemainingPartitionsHint(M model) {
        super(model);
    }

    final void describeRemaining(HintMessages builder) {
        // Copying first keeps removeAll from touching the collection that getAvailable returns.
        Set<Digit> possiblePartitions = new HashSet<>(puzzle.getAvailable(model.getUnit()));
        possiblePartitions.removeAll(model.getPartitions());
        // The count left picks the plural form.
        builder.addQuantityFormatted(possiblePartitions.size(),
                R.plurals.hint_detail_remaining_partitions, tuplesToText(possiblePartitions));
    }
}
