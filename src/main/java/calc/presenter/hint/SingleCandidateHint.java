/*
 * Gives the single-candidate hint its own title and description; the detail lines and board
 * changes come from BaseCandidateHint unchanged.
 */
package calc.presenter.hint;

import com.mimevel.calcudoku.R;

import strategy.SingleCandidateMove;

class SingleCandidateHint extends BaseCandidateHint<SingleCandidateMove> {

    public SingleCandidateHint(SingleCandidateMove model) {
        super(model);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_single_candidate_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_single_candidate_title);
    }
}
