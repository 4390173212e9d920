/*
 * Builds the hint for a move that names a unit and a candidate value. reset() collects every cell
 * of the unit that still has that candidate, and highlightUnits() marks those cells inside the
 * highlighted unit. addDetails() explains where the value can go within the unit and which cells
 * lose it, taken from model.getSortedPositions(). It then appends the inherited detail lines.
 * reset() has to run before highlightUnits() or addDetails(), because both read the collected
 * cells.
 */
package calc.presenter.hint;

import app.puzzle.Cage;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import strategy.CommonVictimsStrategy.CommonVictimsMove;

import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

@SuppressLint("NewApi")
class CommonVictimsHint extends ModelHintBase<CommonVictimsMove> {

    /**
     * Set in reset() to every unit cell that still has the value as a candidate, so
     * highlightUnits() needs reset() to have run first. It can differ from model.getSortedPositions(),
     * which holds the final victims.
     */
    private Set<Position> victims;

    public CommonVictimsHint(CommonVictimsMove model) {
        super(model);
    }

    private boolean containsCandidate(int value, Position pos) {
        return puzzle.getCell(pos).hasCandidate(value);
    }

    private void markVictim(int value, Position victim) {
        markValue(victim, value);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());

        int value = model.getCandidate();
        victims.forEach(position -> markVictim(value, position));
    }

    @Override
    public void reset() {
        // The base reset runs first, so the inherited state is ready before the candidate cells
        // are collected from puzzle.
        super.reset();

        int value = model.getCandidate();
        victims = model.getUnit().stream()
                .filter(pos -> containsCandidate(value, pos))
                .collect(Collectors.toSet());
    }

    @Override
    public void addDetails(HintMessages details) {
        Cage unit = model.getUnit();
        int value = model.getCandidate();
        SortedSet<Position> finalVictims = model.getSortedPositions();

        details.addFormatted(R.string.hint_common_victims_details_value, boldNumber(value), unitNameHtml(unit));
        // The possible positions come from the collected cells, while the next line lists only the
        // final victims, so the two lines can name different cells.
        details.addFormatted(R.string.hint_common_victims_details_positions, boldNumber(value), positionsDisjointText(victims));

        details.addQuantityFormatted(finalVictims.size(), R.plurals.hint_common_victims_details_victims,
                boldNumber(value), positionsText(finalVictims));

        // The inherited lines follow the three lines specific to this hint.
        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_common_victims_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_common_victims_title);
    }
}
