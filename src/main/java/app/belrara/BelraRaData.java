/*
 * Holds one puzzle as three encoded strings: the puzzle, its solution and its cage colours. It
 * turns them into a Board by parsing the puzzle and then applying colours when there are any. A
 * null solution or null colours become empty strings, so the getters and equals never see null.
 * Equality compares all three strings, but the hash uses only the puzzle. That stays consistent
 * because equal objects always share a puzzle string.
 */
package app.belrara;

import app.constraint.PuzzleParser;
import app.puzzle.Board;
import app.puzzle.CageColors;

import java.util.Objects;

public class BelraRaData {
  private final String encodedPuzzle;
  private final String encodedSolution;
  private final String encodedCageColors;

  BelraRaData(String encodedPuzzle, String encodedSolution, String encodedCageColors) {
    Objects.requireNonNull(encodedPuzzle);
    this.encodedPuzzle = encodedPuzzle;
    this.encodedSolution = (encodedSolution != null) ? encodedSolution : "";
    this.encodedCageColors = (encodedCageColors != null) ? encodedCageColors : "";
  }

  public Board createPuzzle() {
    var b = PuzzleParser.parseWithOptions(encodedPuzzle, true);
    // Empty colours mean none were given, so the parsed board is returned without cage colours.
    if (!encodedCageColors.isEmpty()) {
      CageColors.apply(b, encodedCageColors);
    }
    return b;
  }

  String getEncodedCageColors() {
    return encodedCageColors;
  }

  String getEncodedPuzzle() {
    return encodedPuzzle;
  }

  String getEncodedSolution() {
    return encodedSolution;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    var pair = (BelraRaData) o;
    if (!encodedPuzzle.equals(pair.encodedPuzzle)) return false;
    if (!encodedSolution.equals(pair.encodedSolution)) return false;
    return encodedCageColors.equals(pair.encodedCageColors);
  }

  @Override public int hashCode() {
    return encodedPuzzle.hashCode();
  }

  @Override public String toString() {
    return "BelraRaData{" +
            "encodedPuzzle='" + encodedPuzzle + '\'' +
            ", encodedSolution='" + encodedSolution + '\'' +
            ", encodedCageColors='" + encodedCageColors + '\'' +
            '}';
  }
}
