/*
 * Last-value hint for a derived cage. The constructor rejects any unit that is not a DerivedCage,
 * keeps the cage, and records whether it is an innie; that flag picks the title. The hint
 * highlights the cage and its cells. Its details come only from addDerivedCageDetail, without the
 * base-class details.
 */
package calc.presenter.hint;

import app.puzzle.DerivedCage;

import com.mimevel.calcudoku.R;

import strategy.LastValueStrategy.LastValueMove;

class DerivedLastValueHint
        extends RestrictionBaseHint<LastValueMove> {

    private final DerivedCage cell;
    private final boolean innie;

    public DerivedLastValueHint(LastValueMove model) {
        super(model);

        // A non-derived unit throws IllegalArgumentException.
        if (!(model.getUnit() instanceof DerivedCage)) {
            throw new IllegalArgumentException();
        }

        cell = (DerivedCage) model.getUnit();
        // Every derived type other than INNIE gets the outie title.
        innie = cell.getDerivedType() == DerivedCage.DerivedCageType.INNIE;
    }

    @Override
    void highlightUnits() {
        highlightUnit(cell);
        highlightCageCells(cell);
    }

    @Override
    public void addDetails(HintMessages details) {
        addDerivedCageDetail(details, cell);
    }

    @Override
    public void addDescription(HintMessages details) {
        // The first description line is formatted with the puzzle's digit sum.
        details.addFormatted(R.string.hint_last_value_derived_description_1, puzzle.getDigitSum());
        details.addText(R.string.hint_last_value_derived_description_2);
    }

    @Override
    public String getTitle() {
        return innie
                ? getString(R.string.hint_last_value_derived_title_innie)
                : getString(R.string.hint_last_value_derived_title_outie);
    }
}
