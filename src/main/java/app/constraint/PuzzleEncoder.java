/*
 * Turns a Board into a single text line of key=value parts joined by ';', which PuzzleParser reads
 * back. encode creates a fresh encoder whose StringBuilder collects the parts as encodeAll adds
 * them in a fixed order. Each part comes from its own encode method, and appendPair drops any part
 * that comes out empty. Values are written with the same one-character digit alphabet the parser
 * reads: '0'-'9' then 'A'-'Z'. Cells are written as a row letter plus a column digit.
 */
package app.constraint;

import app.candidates.Bounds;
import app.candidates.CandidateSet;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.KropkiType;
import app.puzzle.PuzzleType;
import app.puzzle.Variant;

import com.mimevel.util.Position;
import com.mimevel.util.Direction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PuzzleEncoder {
  /**
   * The builder collects pairs across appendPair calls and is never reset, so one encoder instance
   * serves exactly one encode call.
   */
  private final StringBuilder builder = new StringBuilder();
  private final Board puzzle;

  private PuzzleEncoder(Board puzzle) {
    this.puzzle = puzzle;
  }

  private String encodeCellValues() {
    // When every modifiable cell is empty this returns "", so the 's' pair is left out instead of
    // written as a row of dots.
    if (puzzle.getModifiableCells().stream().allMatch(Board.Cell::isEmpty)) {
      return "";
    }
    return puzzle.getModifiableCells().stream()
        .map(this::encodeCellValue)
        .collect(Collectors.joining());
  }

  private String encodeCellOrder() {
    StringBuilder sb = new StringBuilder();
    List<Cage> boxes = new ArrayList<>(puzzle.getBoxRegions());
    for (Board.Cell cell : puzzle.getEditableCells()) {
      // Each editable cell gets the index of its box in this list, written as one digit: index 3
      // gives '3' and index 11 gives 'B'. The parser only groups cells whose characters are equal,
      // so the labels just need to be consistent within one string.
      sb.append(encodeDigit(boxes.indexOf(cell.getBoxRegion())));
    }
    return sb.toString();
  }

  private String encodeRestriction(Cage region) {
    // Sum regions are written as their cell spec alone. The parser reads a spec that does not
    // match its constraint pattern as a unique sum over the full value range, so the value and
    // operator are implied.
    if (puzzle.isSumRegion(region)) {
      return encodeConstraint(region);
    }
    // A leading '!' marks a non-unique region. For example, a non-unique product of 12 over cells
    // A1 and A2 becomes "!12*A1A2".
    return (region.unique ? "" : String.valueOf('!')) + region.value + operatorChar(region) + encodeConstraint(region);
  }

  private char operatorChar(Cage region) {
    switch (region.unitType) {
      case SUM:
        return '+';
      case DIFFERENCE:
        return '-';
      case PRODUCT:
        return '*';
      case QUOTIENT:
        return '/';
      case UNRESTRICTED:
        return '?';
    }
    throw new IllegalStateException();
  }

  private String encodeConstraints(Set<Cage> columns) {
    // Regions are separated by single spaces, the separator the parser splits on.
    return columns.stream()
        .map(this::encodeRestriction)
        .collect(Collectors.joining(" "));
  }

  private static char encodeDigit(int digit) {
    // 0..9 map to '0'..'9' and 10..35 map to 'A'..'Z', so 12 gives 'C'. Values of 36 and above
    // throw.
    if (digit < 0 || digit > 9) {
      if (digit > 25 + 10) {
        throw new IllegalArgumentException();
      }
      return (char) ('A' - 10 + digit);
    }
    return (char) ('0' + digit);
  }

  private String encodeSize() {
    // Latin boards store only the minimum, because the parser derives the maximum as minimum +
    // size - 1. A 6-wide board with values 0..5 is written as "0", and a minimum of 1 is left out.
    if (puzzle.getVariant().getLatin()) {
      int minValue = puzzle.getMinValue();
      if (minValue == 1) return "";
      return encodeNumber(minValue);
    }

    int minValue = puzzle.getMinValue();
    int maxValue = puzzle.getMaxValue();
    // The range 1..9 is the parser's default for 'G' boards, so it is omitted. Any other range
    // writes the minimum and maximum as one digit each: 0..15 gives "0F".
    if (minValue == 1 && maxValue == 9) return "";
    return encodeNumber(minValue) + encodeDigit(maxValue);
  }

  private String encodeNumber(int digit) {
    return String.valueOf(encodeDigit(digit));
  }

  /**
   * Regular means n boxes of bw rows by bh columns, as PuzzleBuilder.addBoxes builds them. For
   * example, n=9 gives 3 by 3 and n=6 gives bh=3, bw=2. n=7 gives 3*2=6, not 7, so it fails.
   */
  private boolean isRegularBoxes() {
    // Boards that are not Latin never count as regular, so a sudoku of that kind always gets an
    // explicit cell order from encodeAreas.
    if (!puzzle.getVariant().getLatin()) {
      return false;
    }
    Set<Cage> boxes = puzzle.getBoxRegions();
    int n = puzzle.getWidth();

    if (boxes.size() != n) {
      return false;
    }

    // bh is n divided by its integer square root, and bw is n divided by bh. The product check and
    // the two minimums reject sizes that do not split into real boxes: n=2 gives bh=2, bw=1.
    int bh = n / (int) Math.floor(Math.sqrt(n));
    int bw = n / bh;
    if (bh * bw != n || bh < 2 || bw < 2) {
      return false;
    }

    // Only the top-left cell of each expected box is visited, with rows stepping by bw and columns
    // by bh. The box there must be a sum region exactly bw tall and bh wide, so a matching box
    // count with a shifted layout still fails.
    for (int r = 0; r < n; r += bw) {
      for (int c = 0; c < n; c += bh) {
        Cage box = puzzle.getCellAt(r, c).getBoxRegion();
        if (box == null || !puzzle.isSumRegion(box)) {
          return false;
        }
        Bounds bounds = box.getBounds();
        if (bounds.height() != bw || bounds.width() != bh) {
          return false;
        }
      }
    }
    return true;
  }

  private String encodeSpot(Board.Cell cell) {
    // A given cell writes its digit and any other cell writes '.'.
    return cell.isGiven() ? encodeNumber(cell.getValue()) : ".";
  }

  private boolean isHorizontallyRestricted(Board.Cell cell) {
    // An edge counts only when the right neighbour is editable. encodeRestrictions writes one
    // character per such edge.
    return puzzle.isEditable(cell.getPosition().right());
  }

  private String encodeRightRestriction(Board.Cell cell) {
    return String.valueOf(encodeRestrictionChar(cell.getRestriction(Direction.RIGHT)));
  }

  private boolean isVerticallyRestricted(Board.Cell cell) {
    return puzzle.isEditable(cell.getPosition().down());
  }

  private String encodeDownRestriction(Board.Cell cell) {
    return String.valueOf(encodeRestrictionChar(cell.getRestriction(Direction.DOWN)));
  }

  private void appendPair(String key, String encoded) {
    // Empty values are skipped, so optional parts vanish rather than appearing as "key=".
    if (encoded.isEmpty()) {
      return;
    }
    // The parser splits parts on ';' and separates the key at the first '=', so these characters
    // would corrupt the split.
    if (key.indexOf('=') != -1) {
      throw new IllegalArgumentException();
    }
    if (key.indexOf(';') != -1 || encoded.indexOf(';') != -1) {
      throw new IllegalArgumentException();
    }
    // The ';' separator goes only between pairs, never before the first.
    if (builder.length() > 0) {
      builder.append(';');
    }
    builder.append(key);
    builder.append('=');
    builder.append(encoded);
  }

  private String encodeAll() {
    // encodeType is never empty, so the output always starts with "t=", the prefix
    // parseWithOptions checks to route a string to PuzzleParser.
    appendPair("t", encodeType());
    appendPair("v", encodeSize());
    // Latin boards omit the row and column parts because the parser builds them from the size for
    // 'L' and 'S' types.
    if (!puzzle.getVariant().getLatin()) {
      appendPair("r", encodeConstraints(puzzle.getRowRegions()));
      appendPair("c", encodeConstraints(puzzle.getColumnRegions()));
    }
    appendPair("a", encodeAreas());
    appendPair("k", encodeConstraints(puzzle.getCages()));
    appendPair("x", encodeFeatures());
    appendPair("R", encodeRestrictions());
    appendPair("g", encodeSpots());
    appendPair("s", encodeCellValues());
    return builder.toString();
  }

  public static String encode(Board puzzle) {
    if (puzzle == null) {
      throw new IllegalArgumentException();
    }
    return new PuzzleEncoder(puzzle).encodeAll();
  }

  private String encodeAreas() {
    // A sudoku with regular boxes writes nothing, since the parser calls addBoxes from the size.
    // An irregular one writes one label per editable cell. Other boards list their box regions as
    // constraints.
    if (puzzle.getVariant().isSudoku()) {
      if (isRegularBoxes()) {
        return "";
      }
      return encodeCellOrder();
    }
    return encodeConstraints(puzzle.getBoxRegions());
  }

  private String encodeSpotList(CandidateSet candidates) {
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    // Each candidate is written as one digit inside brackets, so the set {1, 4, 10} gives "[14A]".
    for (int v : candidates) {
      sb.append(encodeDigit(v));
    }
    return sb.append(']').toString();
  }

  private char encodeColumn(int col) {
    // Columns are shifted by one, so column 0 is written as '1' and the parser subtracts the 1
    // again.
    return encodeDigit(col + 1);
  }

  private char encodeFeature(Variant feature) {
    switch (feature) {
      case X:
        return 'X';
      case ASTERISK:
        return 'A';
      case HYPER:
        return 'H';
      case KING:
        return 'K';
      case KNIGHT:
        return 'N';
      case RESTRICTIONS:
        return 'R';
    }
    throw new IllegalStateException();
  }

  private String encodeFeatures() {
    // The feature letters are sorted, so the same rules give the same string whatever order the
    // set iterates in.
    return puzzle.getRules().stream().map(this::encodeFeature)
        .sorted()
        .map(String::valueOf)
        .collect(Collectors.joining());
  }

  private String encodeSpots() {
    Board.CellIterable cells = puzzle.getEditableCells();
    // With no givens there is no 'g' pair. Otherwise the part holds one character per editable
    // cell, and the parser checks that the count matches.
    if (cells.stream().noneMatch(Board.Cell::isGiven)) {
      return "";
    }
    return cells.stream()
        .map(this::encodeSpot)
        .collect(Collectors.joining());
  }

  /**
   * The letter comes from row and the digit from column + 1, the order parseCell reads them.
   */
  private String encodeCell(Position position) {
    return String.valueOf(encodeRow(position.row)) + encodeColumn(position.column);
  }

  private String encodeConstraint(Cage by) {
    // Regions of one or two cells are listed cell by cell. Larger regions try the compact shapes
    // in turn and the first that fits wins: a three-cell row starting at row 0, column 1 becomes
    // "r3A2".
    if (by.size() <= 2) {
      return encodeCells(by.positions);
    }
    if (by.isRow()) {
      return "r" + encodeNumber(by.size()) + encodeCell(by.first());
    }
    if (by.isColumn()) {
      return "c" + encodeNumber(by.size()) + encodeCell(by.first());
    }
    if (by.isSquare()) {
      return "s" + encodeNumber(by.getBounds().height()) + encodeCell(by.first());
    }
    if (by.isRectangle()) {
      // Width is written before height, the argument order the parser passes to
      // CellPatterns.rectangle.
      return "t" + encodeNumber(by.getBounds().width()) + encodeDigit(by.getBounds().height()) + encodeCell(by.first());
    }
    if (by.isProgression(true)) {
      return "d" + encodeNumber(by.size()) + encodeCell(by.first());
    }
    if (by.isProgression(false)) {
      return "n" + encodeNumber(by.size()) + encodeCell(by.first());
    }
    return encodeCells(by.positions);
  }

  private String encodeCells(Set<Position> selection) {
    return selection.stream().map(this::encodeCell).collect(Collectors.joining());
  }

  private String encodeType() {
    PuzzleType variant = puzzle.getVariant();
    if (variant.isSudoku()) {
      // The type letter is followed by the width as one digit, while 'G' carries no size.
      return "S" + encodeDigit(puzzle.getWidth());
    } else if (variant.getLatin()) {
      return "L" + encodeDigit(puzzle.getWidth());
    } else {
      return "G";
    }
  }

  private char encodeRestrictionChar(KropkiType restriction) {
    switch (restriction) {
      case NONE:
        return '.';
      case KROPKI_DOUBLE:
        return '2';
      case KROPKI_CONSECUTIVE:
        return '1';
      case KROPKI_APART:
        return '0';
    }
    throw new IllegalStateException();
  }

  private String encodeRestrictions() {
    // This part exists only with the RESTRICTIONS rule. In that case the 'x' part contains 'R',
    // and the parser then requires an 'R' part.
    if (!puzzle.getRules().contains(Variant.RESTRICTIONS)) {
      return "";
    }
    Board.CellIterable cells = puzzle.getEditableCells();
    StringBuilder sb = new StringBuilder();
    // All right-hand edges come first and all downward edges after them, the same two passes
    // parseRestrictions uses to read them back.
    sb.append(cells.stream().filter(this::isHorizontallyRestricted)
        .map(this::encodeRightRestriction)
        .collect(Collectors.joining()));
    sb.append(cells.stream().filter(this::isVerticallyRestricted)
        .map(this::encodeDownRestriction)
        .collect(Collectors.joining()));
    return sb.toString();
  }

  private char encodeRow(int row) {
    // Rows are limited to the 26 letters A-Z.
    if (row < 0 || row > 25) {
      throw new IllegalArgumentException();
    }
    return (char) ('A' + row);
  }

  private String encodeCellValue(Board.Cell cell) {
    // Each cell writes '.' when empty, a digit when it has a value, and otherwise its bracketed
    // candidate list.
    if (cell.isEmpty()) {
      return ".";
    }
    if (cell.hasValue()) {
      return encodeNumber(cell.getValue());
    }
    return encodeSpotList(cell.getCandidateSet());
  }

}
