/*
 * Last-value hint for an ordinary unit; the constructor throws for a DerivedCage. When the
 * partition explanation is shown, exactly one available combination must remain. That
 * combination's formula is shown together with the values already placed. The base-class details
 * always come last.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.DerivedCage;
import app.puzzle.Digit;
import app.puzzle.SortedIntList;

import com.mimevel.calcudoku.R;
import com.mimevel.util.UniqueList;

import strategy.LastValueStrategy.LastValueMove;

class RegularLastValueHint extends RestrictionBaseHint<LastValueMove> {
    private final Cage cells;

    public RegularLastValueHint(LastValueMove model) {
        super(model);

        // Derived cages are rejected here with IllegalArgumentException.
        if (model.getUnit() instanceof DerivedCage) {
            throw new IllegalArgumentException();
        }

        cells = model.getUnit();
    }

    @Override
    void highlightUnits() {
        highlightUnit(cells);
    }

    @Override
    public void addDetails(HintMessages details) {
        addAffectedUnit(details, cells);

        boolean isCage = puzzle.getCages().contains(cells);
        // The partition explanation appears only for cages or when more than one digit
        // is possible. Otherwise only the base-class details are added.
        if (isCage || puzzle.getPossibleDigits(cells).size() > 1) {
            addPossiblePartitions(details, cells);

            UniqueList<Digit> candidates = puzzle.getAvailable(cells);
            // Zero or several available combinations throw IllegalStateException, since the
            // formula is built from the single remaining one.
            if (candidates.size() != 1) {
                throw new IllegalStateException();
            }

            Digit digit = candidates.get(0);
            details.addFormatted(R.string.hint_last_value_regular_detail_solution, formula(cells, digit));

            SortedIntList placedValues = puzzle.getPlacedValues(cells);
            // The number of placed values chooses the plural form; this line is added even when
            // that list is empty.
            details.addQuantityFormatted(
                    placedValues.size(),
                    R.plurals.hint_detail_values_already_present,
                    numbersText(placedValues)
            );
        }

        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_last_value_regular_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_last_value_regular_title);
    }
}
