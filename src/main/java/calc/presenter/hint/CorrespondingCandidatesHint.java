/*
 * Explains a move on a unit that is handled as two unsolved cells: the move's position and the
 * other cell that findOtherUnsolvedCell returns. addDetails lists the unit. It then adds either
 * the partitions, when nothing is placed yet, or the placed values and the two-cell
 * sub-partitions. After that it shows the other cell's candidates. Each of those candidates is run
 * through getCandidatesForValue against the partitions. Values with no match are reported together
 * as impossible, and each remaining value gets its own line naming the candidates it allows in the
 * move's cell.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.SortedIntList;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

import strategy.CorrespondingCandidatesStrategy.CorrespondingCandidatesMove;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CorrespondingCandidatesHint
        extends ModelHint<CorrespondingCandidatesMove> {

    public CorrespondingCandidatesHint(CorrespondingCandidatesMove model) {
        super(model);
    }

    /**
     * The first position is the cell holding value, otherPosition is the cell whose matching
     * candidates are listed, and the number of those candidates chooses the plural form.
     */
    private void addCorrespondingDetail(
            HintMessages details, Position position, Position otherPosition, Integer value,
            CandidateSet candidates) {
        details.addQuantityFormatted(
                candidates.size(),
                R.plurals.hint_corresponding_candidates_detail_candidates,
                positionHtml(position),
                boldNumber(value),
                positionHtml(otherPosition),
                candidatesDisjointText(candidates)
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
        // The second cell of the pair; its candidates drive the analysis below rather than the
        // move cell's own.
        Position otherPosition = findOtherUnsolvedCell(unit, position);
        SortedIntList placedValues = puzzle.getPlacedValues(unit);
        Set<Digit> partitions = getPartitions(unit);
        CandidateSet otherCandidates = puzzle.getCell(otherPosition).getCandidateSet();

        addAffectedUnit(details, unit);

        // With nothing placed, the full partitions explain the pair; otherwise the text shows the
        // placed values and the two-cell sub-partitions that remain.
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

        details.addFormatted(
                R.string.hint_corresponding_candidates_detail_candidates_present,
                candidatesText(otherCandidates),
                positionHtml(otherPosition)
        );

        List<Integer> impossible = new ArrayList<>();
        // LinkedHashMap keeps the other cell's candidate order, so the detail lines follow that
        // order.
        Map<Integer, CandidateSet> possible = new LinkedHashMap<>();
        for (int v : otherCandidates) {
            CandidateSet possibleCombined = getCandidatesForValue(v, partitions);
            // An empty result means no partition pairs v with any value, so v is listed as
            // impossible instead of getting its own line.
            if (possibleCombined.isEmpty()) {
                impossible.add(v);
            } else {
                possible.put(v, possibleCombined);
            }
        }

        if (!impossible.isEmpty()) {
            details.addQuantityFormatted(
                    impossible.size(),
                    R.plurals.hint_corresponding_candidates_detail_impossible,
                    numbersText(impossible)
            );
        }

        // The other cell is passed as the holder of value, and the move's cell as the one whose
        // corresponding candidates are shown.
        possible.forEach((value, candidates) ->
                addCorrespondingDetail(details, otherPosition, position, value, candidates)
        );

        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_corresponding_candidates_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_corresponding_candidates_title);
    }
}
