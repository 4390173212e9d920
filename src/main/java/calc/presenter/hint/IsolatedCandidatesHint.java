/*
 * addDetails first gives the unit, then either its partitions or, once values are placed, those
 * values and the two-cell sub-partitions. Each of the move's own candidates is then run through
 * getCandidatesForValue against those partitions. Values that match nothing are listed together as
 * impossible at the move's cell. Each other value gets a line naming the other cell's candidates
 * that fit with it.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.SortedIntList;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

import strategy.IsolatedCandidatesStrategy.IsolatedCandidatesMove;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hint for a cage handled as two cells: the move's position and the one findOtherUnsolvedCell returns.
 * Each move candidate is either impossible or explained against the other cell.
 */
class IsolatedCandidatesHint extends ModelHintBaseAlt<IsolatedCandidatesMove> {

    public IsolatedCandidatesHint(IsolatedCandidatesMove model) {
        super(model);
    }

    private void addIsolatedDetail(
            HintMessages details, Position position, Position otherPosition,
            Integer value, CandidateSet candidates) {
        // The same candidate set is passed twice, once as disjoint text and once as plain text,
        // and its size chooses the plural form.
        details.addQuantityFormatted(
                candidates.size(),
                R.plurals.hint_isolated_candidates_detail_candidates,
                positionHtml(position),
                boldNumber(value),
                positionHtml(otherPosition),
                candidatesDisjointText(candidates),
                candidatesText(candidates)
        );
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());
    }

    @Override
    public void addDetails(HintMessages details) {
        Cage unit = model.getUnit();
        Position position = model.getPosition();
        // The partner cell whose candidates each value is checked against.
        Position otherPosition = findOtherUnsolvedCell(unit, position);
        SortedIntList placedValues = puzzle.getPlacedValues(unit);
        Set<Digit> partitions = getPartitions(unit);

        addAffectedUnit(details, unit);

        // With nothing placed, the full partitions are shown; otherwise the placed values and the
        // sub-partitions left for the two cells are shown.
        if (placedValues.isEmpty()) {
            addPossiblePartitions(details, unit);
        } else {
            details.addQuantityFormatted(
                    placedValues.size(),
                    R.plurals.hint_detail_values_already_present,
                    numbersText(placedValues)
            );
            details.addQuantityFormatted(
                    partitions.size(),
                    R.plurals.hint_detail_sub_partitions_two_cells,
                    positionsText(position, otherPosition),
                    tuplesToText(partitions)
            );
        }

        List<Integer> impossible = new ArrayList<>();
        // LinkedHashMap keeps the move's candidate order for the detail lines.
        Map<Integer, CandidateSet> possible = new LinkedHashMap<>();
        for (int v : model.getCandidates()) {
            CandidateSet possibleCombined = getCandidatesForValue(v, partitions);
            // An empty result means the value fits no partition, so it joins the impossible list,
            // which is reported in a single line.
            if (possibleCombined.isEmpty()) {
                impossible.add(v);
            } else {
                possible.put(v, possibleCombined);
            }
        }

        if (!impossible.isEmpty()) {
            details.addQuantityFormatted(
                    impossible.size(),
                    R.plurals.hint_isolated_candidates_detail_impossible,
                    numbersText(impossible),
                    positionHtml(position)
            );
        }

        possible.forEach((value, candidates) ->
                addIsolatedDetail(details, position, otherPosition, value, candidates)
        );

        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_isolated_candidates_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_isolated_candidates_title);
    }
}
