/*
 * Explains combinations ruled out by a subset within a unit. It highlights the unit and the move's
 * subset. Its details name the unit, describe the subset, add a fixed explanation, list the
 * remaining combinations through describeRemaining, and end with the base-class details.
 */
package calc.presenter.hint;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;

import strategy.SubsetImpossiblePartitionsStrategy.SubsetImpossiblePartitionsMove;

@SuppressLint("NewApi")
class SubsetImpossiblePartitionsHint
        extends RemainingPartitionsHint<SubsetImpossiblePartitionsMove> {

    public SubsetImpossiblePartitionsHint(SubsetImpossiblePartitionsMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());
        highlightAll(model.getSubset());
    }

    @Override
    public void addDetails(HintMessages details) {
        addAffectedUnit(details, model.getUnit());
        addSubsetDetail(details, model.getSubset());
        details.addText(R.string.hint_subset_impossible_partitions_detail);
        describeRemaining(details);
        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_subset_impossible_partitions_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_subset_impossible_partitions_title);
    }
}
