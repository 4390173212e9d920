/*
 * Builds the hint for a move that removes candidates from a cage. addDetails() describes the cage
 * and its possible partitions. When every removed candidate is already placed in the cage, it also
 * lists the placed values and the partitions reduced by them. A wording chosen by whether exactly
 * one partition remains then states the removed candidates. The inherited detail lines come last.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.SortedIntList;

import com.mimevel.calcudoku.R;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import strategy.ImpossibleCandidatesStrategy.ImpossibleCandidatesMove;

import java.util.Set;

class ImpossibleCandidatesHint extends ModelHintBaseAlt<ImpossibleCandidatesMove> {

    public ImpossibleCandidatesHint(ImpossibleCandidatesMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getCage());
    }

    @Override
    public void addDetails(HintMessages details) {
        Cage cage = model.getCage();
        addAffectedUnit(details, cage);
        addPossiblePartitions(details, cage);

        CandidateSet candidates = model.getCandidates();
        SortedIntList alreadyPlaced = puzzle.getPlacedValues(cage);

        // Applies only when the removed candidates are a subset of the values already placed in
        // the cage.
        if (CandidateOps.fromValues(alreadyPlaced).containsAll(candidates)) {
            details.addQuantityFormatted(alreadyPlaced.size(), R.plurals.hint_detail_values_already_present,
                    numbersText(alreadyPlaced));

            // The cage's partitions reduced by the placed values, with duplicates merged.
            Set<Digit> remainingPartitions = getPartitions(cage);
            details.addQuantityFormatted(remainingPartitions.size(), R.plurals.hint_impossible_candidates_detail_sub_partitions,
                    tuplesToText(remainingPartitions));
        }

        // Exactly one available partition selects the single-partition wording; any other count
        // uses the general one.
        if (puzzle.getAvailable(cage).size() == 1) {
            details.addQuantityFormatted(candidates.size(), R.plurals.hint_impossible_candidates_detail_candidates_1,
                    candidatesText(candidates));
        } else {
            details.addQuantityFormatted(candidates.size(), R.plurals.hint_impossible_candidates_detail_candidates_n,
                    candidatesText(candidates));
        }

        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_impossible_candidates_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_impossible_candidates_title);
    }
}
