/*
 * Hint for naked and hidden subset moves. Naked moves take their cells and candidates straight
 * from the model. Hidden moves derive the cells as the unit's unsolved cells outside the model's
 * subset. Their candidates are those cells' candidates minus the model's candidates. Both derived
 * results are cached in ValueHolders, and each derivation throws if its size differs from the
 * subset size.
 */
package calc.presenter.hint;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;
import com.mimevel.util.ValueHolder;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import strategy.SubsetStrategy;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressLint({"NewApi"})
class SubsetHint extends ModelHintBaseAlt<SubsetStrategy.SubsetMove> {
    // Filled on first request through getOrCreate and reused by highlightUnits and addDetails, so
    // the unit scan and candidate union run once.
    private final ValueHolder<Set<Position>> cachedCells = new ValueHolder<>();
    private final ValueHolder<CandidateSet> cachedCandidates = new ValueHolder<>();

    public SubsetHint(SubsetStrategy.SubsetMove model) {
        super(model);
    }

    private CandidateSet getCandidates() {
        return model.isNaked() ? model.getCandidates() : computeCandidates();
    }

    // Only pairs get their own description; any other size uses the generic subset wording with
    // the size as a format argument.
    private int getDescriptionRes() {
        int subsetSize = model.getSubsetSize();
        if (model.isNaked()) {
            return (subsetSize == 2) ? R.string.hint_subset_description_naked_pair : R.string.hint_subset_description_naked_subset;
        } else {
            return (subsetSize == 2) ? R.string.hint_subset_description_hidden_pair : R.string.hint_subset_description_hidden_subset;
        }
    }

    private CandidateSet computeCandidates() {
        return cachedCandidates.getOrCreate(this::computeTuple);
    }

    private Set<Position> getTuple() {
        return cachedCells.getOrCreate(this::computeCells);
    }

    private Set<Position> getTupleCells() {
        return model.isNaked() ? model.getSubset() : getTuple();
    }

    private int getTitleRes() {
        boolean isNaked = model.isNaked();
        int tupleSize = model.getSubsetSize();
        // Example: size 3 on a hidden move gives the hidden-triple title; sizes outside 2 to 5
        // throw.
        switch (tupleSize) {
            case 2:
                return isNaked ? R.string.hint_subset_title_naked_pair : R.string.hint_subset_title_hidden_pair;

            case 3:
                return isNaked ? R.string.hint_subset_title_naked_triple : R.string.hint_subset_title_hidden_triple;

            case 4:
                return isNaked ? R.string.hint_subset_title_naked_quad : R.string.hint_subset_title_hidden_quad;

            case 5:
                return isNaked ? R.string.hint_subset_title_naked_quint : R.string.hint_subset_title_hidden_quint;

            default:
                throw new IllegalStateException();
        }
    }

    private void addCellCandidates(CandidateOps addTo, Position cell) {
        addTo.addAll(puzzle.getCell(cell).getCandidateSet());
    }

    // Example: unit with 5 unsolved cells, model subset of 3 cells and subset size 2 leaves 2
    // cells. If they hold {1,2,5} and {2,5,7} and the model's candidates are {1,7}, the result is
    // {2,5}, which passes the size check.
    private CandidateSet computeTuple() {
        // This also triggers computeCells if the cells are not cached yet, so its size check runs
        // first.
        Set<Position> tuple = getTuple();
        CandidateOps candidates = new CandidateOps();
        tuple.forEach(cell -> addCellCandidates(candidates, cell));
        candidates.removeAll(model.getCandidates());

        // The derived candidates must match the subset size exactly; any other count is a state
        // error.
        if (candidates.size() != model.getSubsetSize()) {
            throw new IllegalStateException();
        }

        return candidates;
    }

    private boolean isUnsolved(Position cell) {
        return !puzzle.getCell(cell).hasValue();
    }

    // Raw Set return type, used through getOrCreate where Set<Position> is expected.
    private Set computeCells() {
        Set<Position> cells = model.getUnit()
                .stream()
                .filter(this::isUnsolved)
                .collect(Collectors.toCollection(HashSet::new));

        // The model's subset is removed, leaving the other unsolved cells of the unit.
        cells.removeAll(model.getSubset());

        // Fewer or more leftover cells than the subset size means the move does not fit this
        // board, so it throws.
        if (cells.size() != model.getSubsetSize()) {
            throw new IllegalStateException();
        }

        return cells;
    }

    // Reorders arguments so the lambda in highlightUnits can pass the shared candidate set first.
    private void markCells(CandidateSet candidates, Position cell) {
        markCandidates(cell, candidates);
    }

    @Override
    void highlightUnits() {
        Iterable<Position> highlighted = getTupleCells();
        // The set is fetched once before the loop, so every cell is marked with the same set.
        CandidateSet candidates = getCandidates();
        highlighted.forEach(c -> markCells(candidates, c));
        highlightUnit(model.getUnit());
    }

    @Override
    public void addDetails(HintMessages builder) {
        // Detail order: affected unit, tuple cells, candidates, then base details.
        addAffectedUnit(builder, model.getUnit());
        builder.addFormatted(model.isNaked() ? R.string.hint_subset_detail_tuple : R.string.hint_subset_detail_hidden_tuple,
                tupleName(model.getSubsetSize()), positionsText(getTupleCells()));
        builder.addFormatted(R.string.hint_subset_detail_candidates, candidatesText(getCandidates()));
        super.addDetails(builder);
    }

    @Override
    public void addDescription(HintMessages builder) {
        builder.addFormatted(getDescriptionRes(), model.getSubsetSize());
    }

    @Override
    public String getTitle() {
        return getString(getTitleRes());
    }
}
