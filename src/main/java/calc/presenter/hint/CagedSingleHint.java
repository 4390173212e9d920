/*
 * Explains a caged single. The cage has exactly one available partition, and the details trace
 * from that partition and value to the single position it can take where the cage meets another
 * unit, then append the inherited details; both units are highlighted.
 */
package calc.presenter.hint;

import app.puzzle.Digit;

import com.mimevel.calcudoku.R;
import com.mimevel.util.UniqueList;

import strategy.CagedSingleStrategy.CagedSingleMove;

class CagedSingleHint extends RestrictionBaseHint<CagedSingleMove> {

    public CagedSingleHint(CagedSingleMove model) {
        super(model);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_caged_single_title);
    }

    @Override
    public void addDescription(HintMessages out) {
        out.addText(R.string.hint_caged_single_description);
    }

    @Override
    public void addDetails(HintMessages out) {
        UniqueList<Digit> availablePartitions = puzzle.getAvailable(model.getCage());
        // The explanation starts from the cage's only partition, so any other count of available
        // partitions throws IllegalStateException.
        if (availablePartitions.size() != 1) {
            throw new IllegalStateException();
        }

        out.addFormatted(R.string.hint_caged_single_detail_1, unitNameHtml(model.getCage()), tupleToHtml(availablePartitions.get(0)));
        out.addFormatted(R.string.hint_caged_single_detail_2, boldNumber(model.getValue()));
        out.addFormatted(R.string.hint_caged_single_detail_3, unitNameHtml(model.getCage()), positionHtml(model.getPosition()), unitNameHtml(model.getOtherUnit()));
        out.addFormatted(R.string.hint_caged_single_detail_4, unitNameHtml(model.getOtherUnit()));
        out.addFormatted(R.string.hint_caged_single_detail_5, unitNameHtml(model.getCage()), boldNumber(model.getValue()), positionHtml(model.getPosition()), unitNameHtml(model.getOtherUnit()));
        super.addDetails(out);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getCage());
        highlightUnit(model.getOtherUnit());
    }
}
