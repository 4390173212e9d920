/*
 * Hint for a restriction move involving a cell and two of its neighbours: one in the move's
 * direction and one in direction.next(). It highlights all three cells. For each candidate of the
 * move, it writes a sentence naming the source and the candidate, both neighbours, and the single
 * value from the first neighbour's getNeighbourCandidates towards direction.next().
 */
package calc.presenter.hint;

import app.puzzle.Board;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;
import com.mimevel.util.Direction;

import java.util.Set;

import app.candidates.CandidateSet;

import strategy.RestrictionSurroundedCandidateStrategy;

@SuppressLint(value = {"NewApi"})
class SurroundedRestrictionHint extends ModelHintBaseAlt<RestrictionSurroundedCandidateStrategy.RestrictionSurroundedCandidateMove> {

    public SurroundedRestrictionHint(RestrictionSurroundedCandidateStrategy.RestrictionSurroundedCandidateMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        Position source = model.getPosition();
        Direction direction = model.getDirection();
        // Raw set of the first neighbour, the source and the second neighbour.
        Set triple = TripleSetFactory.tripleSet(source.step(direction), source, source.step(direction.next()));
        highlightPositions(triple);
    }

    @Override
    public void addDetails(HintMessages builder) {
        Position source = model.getPosition();
        Direction direction = model.getDirection();
        Direction isolated = direction.next();
        Position neighbour = source.step(direction);
        Position isolatedCell = source.step(isolated);

        CandidateSet candidates = model.getCandidates();
        Board.Cell neighbourCell = puzzle.getCell(neighbour);
        for (int v : candidates) {
            CandidateSet surrounding = neighbourCell.getNeighbourCandidates(isolated, v);
            // Exactly one value is required; an empty set or two or more values throws. With one
            // element, max() is that element, so {6} reports 6.
            if (surrounding.size() != 1) {
                throw new IllegalStateException();
            }
            builder.addFormatted(R.string.hint_restriction_surrounded_detail,
                    positionHtml(source), boldNumber(v), positionHtml(isolatedCell),
                    positionHtml(neighbour), boldNumber(surrounding.max()));
        }
        // The base details follow the per-candidate sentences.
        super.addDetails(builder);
    }

    @Override
    public void addDescription(HintMessages builder) {
        builder.addText(R.string.hint_restriction_surrounded_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_restriction_surrounded_title);
    }
}
