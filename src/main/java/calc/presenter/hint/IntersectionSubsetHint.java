/*
 * Builds the hint for a move where a subset of cells in the first unit limits the cells listed by
 * model.getSortedPositions(). addDetails() lists the placed values and the subset. It keeps the
 * first unit's partitions that match the subset's candidates, then removes the placed and subset
 * values from each. One cell left with one single-digit partition is reported as a single value;
 * otherwise the reduced partitions are listed and the inherited lines follow. The title and
 * description depend on whether the move has one unit or several.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.SortedIntList;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

import strategy.IntersectionSubsetStrategy.IntersectionSubsetMove;
import strategy.Subset;

import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

@SuppressLint("NewApi")
class IntersectionSubsetHint extends ModelHint<IntersectionSubsetMove> {

    public IntersectionSubsetHint(IntersectionSubsetMove model) {
        super(model);
    }

    private static boolean matchesCandidates(CandidateSet subset, Digit p) {
        return p.matches(subset);
    }

    private static Digit restrictPartition(SortedIntList values, Digit p) {
        return p.without(values);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit1());
        highlightAll(model.getSubset());
    }

    @Override
    public void addDetails(HintMessages details) {
        Cage unit1 = model.getUnit1();
        addAffectedUnit(details, unit1);

        // Placed values are shown only when there are some.
        SortedIntList alreadyPlaced = puzzle.getPlacedValues(unit1);
        if (!alreadyPlaced.isEmpty())
            details.addQuantityFormatted(alreadyPlaced.size(), R.plurals.hint_detail_values_already_present, numbersText(alreadyPlaced));

        Subset subset = model.getSubset();
        addSubsetDetail(details, subset);

        CandidateSet subsetValues = subset.getValues();

        // Placed values plus the subset's candidates; these are the values removed from each
        // matching partition below.
        SortedIntList allValues = alreadyPlaced.withAll(subsetValues.toList());

        // Keeps the partitions of unit1 that match the subset's candidates. The result is a Set,
        // so equal partitions are listed once.
        Set<Digit> matchingPartitions = getPartitions(unit1).stream()
                .filter(p -> matchesCandidates(subsetValues, p))
                .collect(Collectors.toSet());

        details.addQuantityFormatted(matchingPartitions.size(), R.plurals.hint_intersection_subset_detail_matching_partitions,
                unitNameHtml(unit1),
                numbersText(allValues),
                tuplesToText(matchingPartitions));

        SortedSet<Position> unit2Positions = model.getSortedPositions();
        // Each matching partition loses allValues, and the Set merges results that become equal.
        // For example, a matching partition 1 3 5 with allValues 1 2 3 leaves 5.
        Set<Digit> restrictedPartitions = matchingPartitions.stream()
                .map(e -> restrictPartition(allValues, e))
                .collect(Collectors.toSet());

        // Only one target cell with a single one-digit result is stated as a plain value; that
        // branch adds no inherited lines.
        if (unit2Positions.size() == 1 && restrictedPartitions.size() == 1 && restrictedPartitions.iterator().next().size() == 1) {
            int value = restrictedPartitions.iterator().next().get(0);
            details.addFormatted(R.string.hint_intersection_subset_detail_matching_value,
                    positionsText(unit2Positions),
                    boldNumber(value));
        } else {
            details.addQuantityFormatted(restrictedPartitions.size(), R.plurals.hint_intersection_subset_detail_matching_sub_partitions,
                    positionsText(unit2Positions),
                    tuplesToText(restrictedPartitions));

            // The inherited candidate lines are added only in this general branch.
            super.addDetails(details);
        }
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addFormatted(R.string.hint_intersection_subset_description_intro, tupleName(model.getSubset().size()));
        // One unit selects the single wording; more than one selects the combination wording.
        if (model.getUnits().size() == 1) {
            details.addText(R.string.hint_intersection_subset_description_single);
        } else {
            details.addText(R.string.hint_intersection_subset_description_combination);
        }
    }

    @Override
    public String getTitle() {
        if (model.getUnits().size() == 1) {
            return getString(R.string.hint_intersection_subset_title_single);
        } else {
            return getString(R.string.hint_intersection_subset_title);
        }
    }
}
