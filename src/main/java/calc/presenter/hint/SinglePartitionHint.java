/*
 * Builds the hint for a move where a cage has exactly one available partition. addDetails()
 * requires that single partition and throws IllegalStateException otherwise. It then describes the
 * cage, lists partitions unless the cage is a sum region, shows the placed values and appends the
 * inherited lines. The title and description switch wording for sum regions. The description adds
 * a removal sentence when the move removed candidates.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.SortedIntList;

import com.mimevel.calcudoku.R;

import strategy.SinglePartitionStrategy.SinglePartitionMove;

class SinglePartitionHint extends ModelHint<SinglePartitionMove> {

    public SinglePartitionHint(SinglePartitionMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getCage());
    }

    @Override
    public void addDetails(HintMessages details) {
        Cage cage = model.getCage();
        // The hint only holds when one partition remains; any other count makes the text wrong, so
        // it throws.
        if (puzzle.getAvailable(cage).size() != 1)
            throw new IllegalStateException();

        addAffectedUnit(details, cage);

        if (!puzzle.isSumRegion(cage)) {
            addPossiblePartitions(details, cage);
        }

        SortedIntList alreadyPlaced = puzzle.getPlacedValues(cage);
        // Placed values are shown only when there are some.
        if (!alreadyPlaced.isEmpty())
            details.addQuantityFormatted(alreadyPlaced.size(), R.plurals.hint_detail_values_already_present, numbersText(alreadyPlaced));

        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(puzzle.isSumRegion(model.getCage()) ?
                R.string.hint_single_partition_description_sudoku : R.string.hint_single_partition_description_partition);

        // The removal sentence appears only when reset() recorded removed candidates.
        if (!getRemovedCandidates().isEmpty())
            details.addText(R.string.hint_single_partition_description_remove);
    }

    @Override
    public String getTitle() {
        return getString(puzzle.isSumRegion(model.getCage()) ?
                R.string.hint_single_partition_title_sudoku : R.string.hint_single_partition_title_partition);
    }
}
