/*
 * Hint for a move that removes candidates of a cell because of a restriction with one neighbour.
 * It highlights the source and the neighbour one step in the move's direction. For each candidate
 * of the move, addDetails asks the neighbour for getNeighbourCandidates back towards the source.
 * It writes an impossible sentence when that set is empty, and otherwise a sentence listing its
 * values.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;
import com.mimevel.util.Direction;

import java.util.Set;

import app.candidates.CandidateSet;

import strategy.RestrictionIsolatedCandidatesStrategy;

@SuppressLint(value = {"NewApi"})
class IsolatedRestrictionHint extends ModelHintBaseAlt<RestrictionIsolatedCandidatesStrategy.RestrictionIsolatedCandidatesMove> {

    public IsolatedRestrictionHint(RestrictionIsolatedCandidatesStrategy.RestrictionIsolatedCandidatesMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        Position source = model.getPosition();
        Position neighbour = source.step(model.getDirection());
        // Two-element set of the source and its neighbour; the raw Set from pairSet is assigned
        // unchecked.
        Set<Position> pair = ObjectPairSets.pairSet(source, neighbour);
        highlightPositions(pair);
    }

    @Override
    public void addDetails(HintMessages builder) {
        Position source = model.getPosition();
        Board.Cell sourceCell = puzzle.getCell(source);
        Direction direction = model.getDirection();
        // Candidates are looked up from the neighbour back towards the source,
        // direction.opposite().
        Direction isolation = direction.opposite();
        Board.Cell neighbour = sourceCell.getNeighbour(direction);

        // Each candidate of the move gets its own sentence.
        for (int restriction : model.getCandidates()) {
            CandidateSet candidates = neighbour.getNeighbourCandidates(isolation, restriction);
            // && binds tighter than ||. This throws when the neighbour's own value is among the
            // candidates, or when there are candidates and its candidate set includes all of them.
            if (neighbour.hasValue() && candidates.contains(neighbour.getValue()) || !candidates.isEmpty() && neighbour.getCandidateSet().containsAll(candidates)) {
                throw new IllegalStateException();
            }

            // An empty set gets the impossible wording; otherwise its size picks the plural form.
            // Example: {2,4} uses the form for two, with the values given as disjoint text.
            if (candidates.isEmpty()) {
                builder.addFormatted(R.string.hint_restriction_isolated_detail_impossible,
                        positionHtml(source), boldNumber(restriction),
                        positionHtml(neighbour.getPosition()));
            } else {
                builder.addQuantityFormatted(candidates.size(),
                        R.plurals.hint_restriction_isolated_detail, positionHtml(source),
                        boldNumber(restriction), positionHtml(neighbour.getPosition()),
                        candidatesDisjointText(candidates));
            }
        }

        // The base details follow the per-candidate sentences.
        super.addDetails(builder);
    }

    @Override
    public void addDescription(HintMessages builder) {
        builder.addText(R.string.hint_restriction_isolated_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_restriction_isolated_title);
    }
}
