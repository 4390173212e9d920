/*
 * Base move that places one value at one position. apply writes the value through
 * EliminationRules.setValue onto the board it is given and returns that same board. Combining with
 * another move is delegated to MoveCombiner.
 */
package strategy;

import app.puzzle.Board;

import com.mimevel.util.Position;

import java.util.Collections;
import java.util.Set;

public abstract class SetValueMove implements Move {
	final Position position;
	final int value;

	SetValueMove(Position position, int value) {
		this.position = position;
		this.value = value;
	}

	@Override
	public Board apply(Board board) {
		EliminationRules.setValue(board, position, value);
		return board;
	}

	@Override
	public Set<Position> getPositions() {
		return Collections.singleton(position);
	}

	@Override
	public Move combine(Move move) {
		return MoveCombiner.combine(this, move);
	}

	public Position getPosition() {
		return position;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Equality uses only position and value and is final, and it accepts any SetValueMove. A
	 * subclass with extra fields, such as a hidden-single move with its unit, therefore compares
	 * equal to any move setting the same value in the same cell.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SetValueMove)) {
			return false;
		}
		SetValueMove that = (SetValueMove) o;
		if (value != that.value) {
			return false;
		}
		return position.equals(that.position);
	}

	@Override
	public final int hashCode() {
		// Example: a position hash of 7 and a value of 3 give 31 * 7 + 3 = 220.
		int result = position.hashCode();
		result = 31 * result + value;
		return result;
	}

	@Override
	public String toString() {
		return "SetValueMove{position=" + position + ", value=" + value + "}";
	}
}
