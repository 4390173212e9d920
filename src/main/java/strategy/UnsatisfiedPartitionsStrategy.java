/*
 * Finds available partitions of a region that can no longer be completed. A partition is reduced
 * by taking out the values already placed in the region. It is flagged when some remaining value
 * is a candidate in none of the region's unfilled cells. With includeEmpty the search runs on
 * EliminationRules.normalizedCopy instead of the board itself. Each region yields at most one
 * move, listing every partition it rules out.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.SortedIntList;

import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class UnsatisfiedPartitionsStrategy implements Strategy {
	private final boolean includeEmpty;

	public UnsatisfiedPartitionsStrategy() {
		this(false);
	}

	public UnsatisfiedPartitionsStrategy(boolean includeEmpty) {
		this.includeEmpty = includeEmpty;
	}

	@Override
	public void search(Board board, MoveFilter filter) {
		var inspectedBoard = includeEmpty ? EliminationRules.normalizedCopy(board) : board;

		new UnsatisfiedPartitionsSearch(inspectedBoard, filter).execute();
	}

	@Override
	public boolean isApplicable(Board board) {
		// Requires EliminationRules.hasMultiPositionUnit, and with includeEmpty also at least one
		// empty cell.
		return EliminationRules.hasMultiPositionUnit(board)
				&& (!includeEmpty || board.hasEmptyCells());
	}

	@Override
	public String toString() {
		return "UnsatisfiedPartitionsStrategy{includeEmpty=" + includeEmpty + "}";
	}

	private static final class UnsatisfiedPartitionsSearch extends MoveSearch {

		UnsatisfiedPartitionsSearch(Board board, MoveFilter filter) {
			super(board, filter);
		}

		@Override
		public void search() {
			for (Cage cage : board.getAllRegions()) {
				checkUnit(cage);
			}
		}

		private void checkUnit(Cage cage) {
			var unfilledPositions = getUnfilledPositions(cage);
			// null means the cage has no unfilled cell, or has an unfilled cell without
			// candidates; either way the cage is not checked.
			if (unfilledPositions == null) {
				return;
			}

			var placedValues = board.getPlacedValues(cage);
			var partitions = board.getAvailable(cage);
			// With one or zero partitions left there is nothing to choose between, so no
			// elimination is attempted.
			if (partitions.size() <= 1) {
				return;
			}

			// Example: partitions {1,2,6} and {1,3,5}, placed 1, and two unfilled cells holding
			// {2,6} each. {3,5} has 3 absent from both cells, so it is flagged, while {2,6} is
			// fully covered and kept.
			var partitionsToEliminate = partitions.stream()
					.filter(partition -> matchesPartition(unfilledPositions,
							reducePartition(placedValues, partition)))
					.collect(Collectors.toSet());
			if (partitionsToEliminate.isEmpty()) {
				return;
			}

			// Placed values are ignored when matching; the move names the whole partitions, which
			// the board excludes.
			addMove(new UnsatisfiedPartitionsMove(cage, partitionsToEliminate));
		}

		private Set<Position> getUnfilledPositions(Cage cage) {
			// Created lazily so that a fully filled cage returns null rather than an empty set.
			Set<Position> unfilledPositions = null;

			for (Position cell : cage) {
				var boardCell = board.getCell(cell);
				if (boardCell.hasValue()) {
					continue;
				}

				// One empty cell with no candidates aborts the check for the whole cage.
				if (!boardCell.hasCandidates()) {
					return null;
				}

				if (unfilledPositions == null) {
					unfilledPositions = new HashSet<>();
				}

				unfilledPositions.add(cell);
			}

			return unfilledPositions;
		}

		private boolean matchesPartition(Set<Position> unfilledPositions, Digit partition) {
			// Trigger if there is a value that cannot be placed in any of the unfilled positions

			return partition.stream().anyMatch(v -> isValueAbsent(v, unfilledPositions));
		}

		private boolean isValueAbsent(int value, Set<Position> unfilledPositions) {
			return unfilledPositions.stream()
					.noneMatch(p -> containsCandidate(value, p));
		}

		private boolean containsCandidate(int value, Position cell) {
			return board.getCell(cell).hasCandidate(value);
		}

		/**
		 * Takes the placed values out of the partition, e.g. {1,3,5} with 1 placed leaves {3,5} to
		 * be matched against the unfilled cells.
		 */
		private static Digit reducePartition(SortedIntList placedValues, Digit partition) {
			return partition.without(placedValues);
		}
	}

	/**
	 * Adds only a descriptive toString to the base partition-elimination move.
	 */
	public static final class UnsatisfiedPartitionsMove extends EliminatePartitionsMove {
		UnsatisfiedPartitionsMove(Cage unit, Set<Digit> partitions) {
			super(unit, partitions);
		}

		@Override
		public String toString() {
			return "UnsatisfiedPartitionsMove{unit=" + getUnit() + ", partitions=" + getPartitions() + "}";
		}
	}

}
