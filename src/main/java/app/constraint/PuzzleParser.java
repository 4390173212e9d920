/*
 * Rebuilds a Board from the ';'-separated key=value string made by PuzzleEncoder. The constructor
 * splits the string into a key-to-value map. build then reads the parts in a fixed order into a
 * PuzzleBuilder, because each step depends on fields set by the steps before it: the type sets the
 * size flags, the size sets the value range, and rows and columns must exist before restrictions
 * are counted. Candidate lists and cell values are applied only after the Board is built. Failures
 * of the expected kinds are rethrown as PuzzleFormatException.
 */
package app.constraint;

import app.candidates.CandidateOps;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.KropkiType;
import app.puzzle.Operator;
import app.puzzle.PuzzleBuilder;

import com.mimevel.util.Position;
import com.mimevel.util.CellPatterns;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PuzzleParser {

  /**
   * The quoted ';' is matched literally when the string is split into key=value parts.
   */
  private static final Pattern SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(String.valueOf(';')));
  /**
   * The groups are: an optional '!' for a non-unique cage, the numeric value, the operator, and a
   * cell spec that is either a lowercase shape letter with its digits or a plain list of
   * letter-digit pairs.
   */
  private static final Pattern CONSTRAINT_PATTERN = Pattern.compile("(!?)([0-9]+)([-+*/?])([rcstdn]?[0-9A-Z]+)");

  private final Map<String, String> parts;

  private PuzzleBuilder builder;
  /**
   * Set by parseType: the width digit for 'S' and 'L' types, and -1 for 'G'.
   */
  private int size;
  private int minValue;
  private int maxValue;
  /**
   * shaped means an 'S' type that gets boxes, sized means 'S' or 'L', and generic means 'G'.
   */
  private boolean shaped;
  private boolean sized;
  private boolean generic;
  /**
   * Filled only when the 'x' part contains 'R', by parseRestrictions.
   */
  private Map<Position, KropkiType> horizontalRestrictions;
  private Map<Position, KropkiType> verticalRestrictions;

  private PuzzleParser(String puzzleString) {
    // A repeated key makes toMap throw IllegalStateException. A part without '=' makes keyOf's
    // substring throw an index exception, which parseWithOptions wraps.
    this.parts = Arrays.stream(SEPARATOR_PATTERN.split(puzzleString))
        .collect(Collectors.toMap(PuzzleParser::keyOf, PuzzleParser::valueOfPart));
  }

  private Cage parseConstraint(String constraintStr) {
    Matcher m = CONSTRAINT_PATTERN.matcher(constraintStr);
    // A plain cell spec becomes a unique sum cage over the whole value range, using the arithmetic
    // series sum: for 1..9 that is (1+9)*9/2 = 45.
    if (!m.matches()) {
      Set<Position> positions = parseCells(constraintStr);
      int value = (minValue + maxValue) * (maxValue - minValue + 1) / 2;
      return new Cage(Operator.SUM, value, true, positions);
    }

    // The '!' marks a non-unique cage, so the cage is unique exactly when the group is empty.
    boolean unique = m.group(1).isEmpty();
    int value = Integer.parseInt(m.group(2));
    Operator operator = toOperator(m.group(3).charAt(0));
    Set<Position> positions = parseCells(m.group(4));

    return new Cage(operator, value, unique, positions);
  }

  private Operator toOperator(char opcode) {
    switch (opcode) {
      case '+':
        return Operator.SUM;
      case '-':
        return Operator.DIFFERENCE;
      case '*':
        return Operator.PRODUCT;
      case '/':
        return Operator.QUOTIENT;
      case '?':
        return Operator.UNRESTRICTED;
      default:
        throw new IllegalStateException();
    }
  }

  private void forEachConstraint(String constraints, Consumer<Cage> c) {
    if (constraints == null) {
      return;
    }

    Arrays.stream(constraints.split(" "))
        .map(this::parseConstraint)
        .forEach(c);
  }

  private static int digitValue(char digit) {
    // '0'-'9' give 0..9 and 'A'-'Z' give 10..35, so 'C' gives 12.
    if (digit >= '0' && digit <= '9') {
      return digit - '0';
    }

    if (digit >= 'A' && digit <= 'Z') {
      return digit - 'A' + 10;
    }

    throw new PuzzleFormatException("Value: " + digit);
  }

  private void initGrid() {
    String charsetName = parts.get("v");
    if (charsetName == null) {
      defaultSize();
    } else {
      parseSize(charsetName);
    }
    // The builder needs the final range, so parseType must already have set the size flags.
    this.builder = new PuzzleBuilder(minValue, maxValue);
  }

  private void addConstraint(boolean applyGiven, Cage region) {
    builder.addCage(region);
    // With applyGiven set, a one-cell sum cage also fixes that cell to the cage value.
    if (applyGiven && region.size() == 1 && region.unitType == Operator.SUM) {
      builder.setGiven(region.first(), region.value);
    }
  }

  /**
   * Key-ignoring factory for computeIfAbsent in applyAreaSpec.
   */
  static private Set newCellSet(Character ignore) {
    return new HashSet();
  }

  private static String keyOf(String part) {
    int i = part.indexOf('=');
    return part.substring(0, i);
  }

  private static String valueOfPart(String part) {
    int i = part.indexOf('=');
    return part.substring(i + 1);
  }

  private void parseSize(String sizeStr) {
    minValue = digitValue(sizeStr.charAt(0));
    // One character with a sized type derives the maximum from the width: "v=0" on an "L6" type
    // gives 0..5. One character on a 'G' type is an error.
    if (sizeStr.length() > 1) {
      maxValue = digitValue(sizeStr.charAt(1));
    } else if (sized) {
      maxValue = minValue + size - 1;
    } else {
      throw new PuzzleFormatException("Range: " + sizeStr);
    }
  }

  private void defaultSize() {
    // Without a 'v' part, sized types use 1..size and 'G' types use 1..9.
    if (sized) {
      minValue = 1;
      maxValue = size;
    } else if (generic) {
      minValue = 1;
      maxValue = 9;
    } else {
      throw new IllegalStateException();
    }
  }

  public static Board parse(String str) {
    return parseWithOptions(str, false);
  }

  /**
   * If 'applyGiven' is true, single-cell sum cages from the 'k' part are also set as given values.
   * Strings that do not start with "t" are handed to ConstraintParser.
   */
  public static Board parseWithOptions(String str, boolean applyGiven) {
    // Strings starting with "t" come from PuzzleEncoder, whose output always begins with "t=".
    if (!str.startsWith("t")) {
      return ConstraintParser.parse(str, applyGiven);
    }
    try {
      return new PuzzleParser(str).build(applyGiven);
    } catch (PuzzleFormatException | IndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
      throw new PuzzleFormatException(str, e);
    }
  }

  private Board build(boolean applyGiven) {
    // parseType must run before initGrid, which reads the size flags. Rows, columns and areas must
    // exist before checkExtras, since the 'R' flag counts edges over builder.allCells.
    parseType();
    initGrid();
    if (sized) {
      builder.addRowsAndColumns(size);
    } else {
      applyRows();
      applyColumns();
    }
    applyAreas();
    applyConstraints(applyGiven);
    checkExtras();
    applyGivens();
    Board puzzle = builder.build();
    applyStyles(puzzle);
    return puzzle;
  }

  private void applyAreas() {
    String areasPart = parts.get("a");
    // An 'S' type without an 'a' part gets regular boxes from the size; with one, it gets the
    // per-cell labels.
    if (shaped) {
      if (areasPart == null) {
        builder.addBoxes(size);
      } else {
        applyAreaSpec(areasPart);
      }
    } else {
      forEachConstraint(areasPart, builder::addArea);
    }
  }

  private void applyConstraints(boolean applyGiven) {
    String constraintsPart = parts.get("k");
    forEachConstraint(constraintsPart, c -> this.addConstraint(applyGiven, c));
  }

  private int digitIndex(char value) {
    // Column digits are 1-based, so '1' gives index 0.
    return digitValue(value) - 1;
  }

  private void applyColumns() {
    String colsPart = parts.get("c");
    forEachConstraint(colsPart, builder::addColumn);
  }

  private Object applyFlag(char flag) {
    switch (flag) {
      case 'X':
        return builder.addDiagonals();
      case 'A':
        return builder.addAsterisk();
      case 'N':
        return builder.addKnight();
      case 'K':
        return builder.addKing();
      case 'H':
        return builder.addHyper();
      case 'R':
        // Restrictions are parsed only when the flag is met, because the edge count depends on the
        // cells already added.
        parseRestrictions();
        return builder.addRestrictions(horizontalRestrictions, verticalRestrictions);
    }
    return null;
  }

  private void checkExtras() {
    String extras = parts.get("x");
    if (extras == null) {
      return;
    }
    for (int i = 0, sz = extras.length(); i < sz; ++i) {
      // applyFlag returns null for a letter it does not know, and that is reported as an error.
      if (applyFlag(extras.charAt(i)) == null) {
        throw new PuzzleFormatException("Extras: " + extras);
      }
    }
  }

  private void applyGivens() {
    String s = parts.get("g");
    if (s == null) {
      return;
    }
    int i = 0;
    for (Position cell : builder.allCells()) {
      // One character is read per cell. A short string makes charAt throw, which is wrapped, and a
      // long one fails the check below.
      char ch = s.charAt(i++);
      if (ch == '.') {
        continue;
      }
      builder.setGiven(cell, digitValue(ch));
    }
    if (i != s.length()) {
      throw new PuzzleFormatException("Givens: " + s);
    }
  }

  private Position parseCell(String s, int offset) {
    // The letter is read first and the digit second: "B3" gives columnIndex 1 and digitIndex 2,
    // passed to Position.of as (1, 2).
    return Position.of(columnIndex(s.charAt(offset)), digitIndex(s.charAt(offset + 1)));
  }

  private Set<Position> parseCells(String by) {
    char spec = by.charAt(0);
    // A lowercase first letter selects a shape whose count is at index 1 and whose start cell
    // follows. Any other first character starts a plain cell list.
    if (spec >= 'a' && spec <= 'z') {
      switch (spec) {
        case 'r':
          return CellPatterns.rowRange(parseCell(by, 2), digitValue(by.charAt(1)));
        case 'c':
          return CellPatterns.columnRange(parseCell(by, 2), digitValue(by.charAt(1)));
        case 's':
          return CellPatterns.square(parseCell(by, 2), digitValue(by.charAt(1)));
        case 't':
          // A rectangle has width at index 1 and height at index 2, so its start cell begins at
          // index 3.
          return CellPatterns.rectangle(parseCell(by, 3), digitValue(by.charAt(1)), digitValue(by.charAt(2)));
        case 'd':
          // 'd' and 'n' differ only in the step passed to diagonalRange, 1 or -1.
          return CellPatterns.diagonalRange(parseCell(by, 2), digitValue(by.charAt(1)), 1);
        case 'n':
          return CellPatterns.diagonalRange(parseCell(by, 2), digitValue(by.charAt(1)), -1);
        default:
          throw new IllegalStateException("");
      }
    } else {
      return parseCellList(by);
    }
  }

  private Set<Position> parseCellList(String s) {
    Set<Position> cells = new HashSet<>();
    // Each cell takes two characters, so an odd length makes parseCell read past the end.
    for (int i = 0, length = s.length(); i < length; i += 2) {
      cells.add(parseCell(s, i));
    }
    return cells;
  }

  private KropkiType parseRestriction(char kropkiChar) {
    switch (kropkiChar) {
      case '.':
        return KropkiType.NONE;
      case '0':
        return KropkiType.KROPKI_APART;
      case '1':
        return KropkiType.KROPKI_CONSECUTIVE;
      case '2':
        return KropkiType.KROPKI_DOUBLE;
      default:
        throw new PuzzleFormatException("Restriction : " + kropkiChar);
    }
  }

  private void parseRestrictions() {
    String charsPart = parts.get("R");
    if (charsPart == null) {
      throw new PuzzleFormatException("Missing restrictions");
    }

    this.horizontalRestrictions = new HashMap<>();
    this.verticalRestrictions = new HashMap<>();
    int i = 0;
    SortedSet<Position> cells = builder.allCells();
    // The horizontal pass consumes one character for every cell whose right neighbour exists, and
    // the vertical pass below does the same for downward neighbours.
    for (Position cell : cells) {
      if (cells.contains(cell.right())) {
        horizontalRestrictions.put(cell, parseRestriction(charsPart.charAt(i++)));
      }
    }
    for (Position cell : cells) {
      if (cells.contains(cell.down())) {
        verticalRestrictions.put(cell, parseRestriction(charsPart.charAt(i++)));
      }
    }

    // Leftover characters mean the string does not match the board's edge count.
    if (i != charsPart.length()) {
      throw new PuzzleFormatException("Restrictions: " + charsPart);
    }
  }

  private int columnIndex(char col) {
    int i = col - 'A';
    if (i < 0 || i > 25) {
      throw new IllegalArgumentException();
    }
    return i;
  }

  private void applyRows() {
    String rowsPart = parts.get("r");
    forEachConstraint(rowsPart, builder::addRow);
  }

  public static Board applyValues(Board puzzle, String s) {
    // Works on the Board built from the argument and returns it, with the values taken from s.
    puzzle = new Board(puzzle);
    int pos = 0;
    int n = s.length();
    for (Board.Cell cell : puzzle.getModifiableCells()) {
      Cage cage = cell.getCage();
      // A cell in a one-cell sum cage takes the cage value and consumes no character of s.
      if (cage != null && cage.size() == 1 && cage.unitType == Operator.SUM) {
        cell.setValue(cell.getCage().value);
        continue;
      }
      if (pos >= n) {
        throw new PuzzleFormatException();
      }
      cell.setValue(digitValue(s.charAt(pos++)));
    }
    // Too few characters fail inside the loop and too many fail here.
    if (pos != n) {
      throw new PuzzleFormatException();
    }
    return puzzle;
  }

  private void applyStyles(Board puzzle) {
    String stylePart = parts.get("s");
    if (stylePart == null) {
      return;
    }
    int i = 0;
    // Styles are set on the built Board's cells, not through the builder. Each cell gets '.', one
    // value digit, or a bracketed candidate list.
    for (Board.Cell cell : puzzle.getModifiableCells()) {
      char ch = stylePart.charAt(i++);
      if (ch == '.') {
        continue;
      } else if (ch == '[') {
        CandidateOps candidates = new CandidateOps();
        // Digits are read until ']'. A missing ']' makes charAt run past the end.
        for (ch = stylePart.charAt(i++); ch != ']'; ch = stylePart.charAt(i++)) {
          candidates.add(digitValue(ch));
        }
        cell.setCandidates(candidates);
      } else {
        cell.setValue(digitValue(ch));
      }
    }
    if (i != stylePart.length()) {
      throw new PuzzleFormatException("Spots: " + stylePart);
    }
  }

  private void applyAreaSpec(String areaSpec) {
    // One label is needed per cell, so a size of 9 needs 81 characters.
    if (areaSpec.length() != size * size) {
      throw new PuzzleFormatException("Areas: " + areaSpec);
    }
    Map<Character, Set<Position>> cellsByArea = new HashMap<>();
    for (int i = 0, pos = 0; i < size; ++i) {
      for (int j = 0; j < size; ++j) {
        cellsByArea.computeIfAbsent(areaSpec.charAt(pos++), PuzzleParser::newCellSet).add(Position.of(i, j));
      }
    }

    for (Set<Position> positions : cellsByArea.values()) {
      // Each label group becomes a unique sum area over the full range, the same value
      // parseConstraint gives a plain cell spec.
      int value = (minValue + maxValue) * (maxValue - minValue + 1) / 2;
      Cage region = new Cage(Operator.SUM, value, true, positions);
      builder.addArea(region);
    }
  }

  private void parseType() {
    String typePart = parts.get("t");
    // A missing 't' part throws NullPointerException, which parseWithOptions wraps.
    Objects.requireNonNull(typePart);
    this.shaped = typePart.startsWith("S");
    // 'S' implies sized as well, so sudoku types also take their width digit.
    this.sized = typePart.startsWith("L") || this.shaped;
    this.generic = typePart.startsWith("G");
    if (shaped || sized || generic) {
      this.size = sized ? digitValue(typePart.charAt(1)) : -1;
    } else {
      throw new PuzzleFormatException("Type: " + typePart);
    }
  }
}
