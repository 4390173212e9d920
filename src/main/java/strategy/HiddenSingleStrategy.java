/*
 * Finds hidden singles. For each board region, it checks every value in the region's disallowed
 * set and looks for one that exactly one empty cell still holds as a candidate; such a value
 * yields a move that sets it there. search first narrows the board with
 * EliminationRules.restrictTo to the chosen rule categories. The inner search then walks all
 * regions, filtered by the UnitScope. Each move records its unit and the elimination categories it
 * was found under.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.RuleCategory;

import com.mimevel.util.Position;

import java.util.Set;

public class HiddenSingleStrategy implements Strategy {
	private final UnitScope scope;
	private final Set<RuleCategory> eliminations;

	public HiddenSingleStrategy(UnitScope scope, Set<RuleCategory> eliminations) {
		// A non-empty elimination set must include BASIC, while an empty set is accepted as is.
		if (!eliminations.isEmpty() && !eliminations.contains(RuleCategory.BASIC)) {
			throw new IllegalArgumentException();
		}

		this.scope = scope;
		this.eliminations = eliminations;
	}

	@Override
	public void search(Board board, MoveFilter filter) {
		// The inner search sees only the board returned by restrictTo, so the candidates it reads
		// reflect just the chosen categories.
		board = EliminationRules.restrictTo(board, eliminations);

		new HiddenSingleSearch(board, filter).execute();
	}

	@Override
	public boolean isApplicable(Board board) {
		// With no eliminations the strategy always applies; otherwise it needs at least one empty
		// cell.
		return eliminations.isEmpty() || board.hasEmptyCells();
	}

	@Override
	public String toString() {
		return "HiddenSingleStrategy{scope=" + scope + ", eliminations=" + eliminations + "}";
	}

	private final class HiddenSingleSearch extends MoveSearch {

		HiddenSingleSearch(Board board, MoveFilter filter) {
			super(board, filter);
		}

		@Override
		public void search() {
			for (var unit : board.getAllRegions()) {
				var disallowed = board.getDisallowed(unit);
				// Regions with nothing disallowed are skipped before any scope check.
				if (disallowed.isEmpty()) {
					continue;
				}

				// Row/column scope keeps only sum regions that are rows or columns, all-sudoku
				// scope keeps any sum region, and single-partition scope keeps regions with at
				// most one available partition; ALL_UNITS matches no filter and keeps everything.
				if (scope == UnitScope.SUDOKU_ROW_COLUMN_UNITS && (!board.isSumRegion(unit) || (!unit.isRow() && !unit.isColumn()))) {
					continue;
				}

				if (scope == UnitScope.ALL_SUDOKU_UNITS && !board.isSumRegion(unit)) {
					continue;
				}

				if (scope == UnitScope.SINGLE_PARTITION_UNITS && board.getAvailable(unit).size() > 1) {
					continue;
				}

				for (int value : disallowed) {
					var position = findOnlyPosition(unit, value);
					if (position != null) {
						addMove(new HiddenSingleMove(unit, position, value, eliminations));
					}
				}
			}
		}

		/**
		 * Returns the sole empty cell in the unit whose candidates contain value, or null when no
		 * cell or two or more cells do; filled cells are ignored.
		 */
		private Position findOnlyPosition(Cage unit, int value) {
			Position position = null;

			for (var cell : unit) {
				var boardCell = board.getCell(cell);
				if (boardCell.hasValue()) {
					continue;
				}

				var candidateSet = boardCell.getCandidateSet();
				if (candidateSet.isEmpty()) {
					// An empty cell without candidates is treated as an inconsistent board and
					// aborts the whole search.
					throw new IllegalStateException();
				}

				if (candidateSet.contains(value)) {
					// A second match ends the scan early, e.g. if cells A and C both hold 5, the
					// method returns null on reaching C.
					if (position != null) {
						return null;
					}
					position = cell;
				}
			}

			return position;
		}

	}

	public static final class HiddenSingleMove extends SetValueMove {
		private final Set<RuleCategory> eliminations;
		private final Cage unit;

		HiddenSingleMove(Cage unit, Position position, int value, Set<RuleCategory> eliminations) {
			super(position, value);
			this.unit = unit;
			this.eliminations = eliminations;
		}

		public Set<RuleCategory> getEliminations() {
			return eliminations;
		}

		public Cage getUnit() {
			return unit;
		}

		@Override
		public String toString() {
			return "HiddenSingleMove{unit=" + unit
					+ ", position=" + position
					+ ", value=" + value
					+ ", eliminations=" + eliminations + "}";
		}

	}

	public enum UnitScope {
		SUDOKU_ROW_COLUMN_UNITS,
		ALL_SUDOKU_UNITS,
		SINGLE_PARTITION_UNITS,
		ALL_UNITS;
	}

}
