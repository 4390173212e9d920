/*
 * Parses a one-line puzzle description into a Board, moving one shared cursor through the
 * character array. An optional header sets the grid size (v plus two digits) and a mode (K or C);
 * cages follow, each an operator, a number, an optional '!' and a region; then an optional givens
 * string with one character per cell. Leftover text is rejected, and the mode finally adds row,
 * column and box units.
 */
package app.constraint;

import app.puzzle.Cage;
import app.puzzle.Operator;
import app.puzzle.Board;
import app.puzzle.PuzzleBuilder;
import app.puzzle.UnitType;
import app.region.Region;
import app.region.Regions;
import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

public class ConstraintParser {
    private PuzzleBuilder builder;
    private int position = 0;
    /**
     * Defaults of 1 row and 9 columns apply unless a v header replaces them.
     */
    private int rows = 1;
    private int cols = 9;

    private final char[] chars;

    private ConstraintParser(String s) {
        chars = s.toCharArray();
    }

    public static Board parse(String s, boolean expandGivens) {
        return new ConstraintParser(s).parseConstraints(expandGivens);
    }

    private Board parseConstraints(boolean expandGivens) {
        int mode = parseMode();

        builder = new PuzzleBuilder(rows, cols);

        parseOperations(expandGivens);
        applyGivens();

        if (!skipSpaces())
            throw new PuzzleFormatException("Not exhausted");

        if (mode == 1) {
            // With the defaults b is 9 - 1 + 1 = 9; a header v36 gives 6 - 3 + 1 = 4.
            int b = cols - rows + 1;
            builder.addRowsAndColumns(b);
            builder.addBoxes(b);
        } else if (mode == 2) {
            int b = cols - rows + 1;
            builder.addRowsAndColumns(b);
        }

        return builder.build();
    }

    private void applyGivens() {
        if (skipSpaces())
            return;

        // Reads exactly one character per cell in allCells order with no spaces skipped: '.'
        // leaves the cell open, and running short throws EOF.
        for (Position cell : builder.allCells()) {
            char ch = nextChar();
            if (ch != '.') {
                int value = digitValue(ch);
                builder.setGiven(cell, value);
            }
        }
    }

    private int parseMode() {
        char ch = nextToken();
        if (ch == 'v') {
            rows = parseDigit();
            cols = parseDigit();
            ch = nextToken();
        }

        int m = 0;

        if (ch == 'K') {
            m = 1;
        } else if (ch == 'C') {
            m = 2;
        } else {
            m = 0;
            // Without K or C the character just read is handed back so it starts the cage list.
            position--;
        }

        return m;
    }

    private void parseOperations(boolean expandGivens) {
        for (; ; ) {
            Operator op = parseOperator();
            if (op == null)
                break;

            // A '?' cage has no number and gets value 0.
            int value = (op == Operator.UNRESTRICTED) ? 0 : parseInteger();
            boolean distinct = parseUniqueFlag();
            Region region = parseRegion();

            Cage cage = new Cage(op, value, distinct, region);
            builder.addUnit(cage, UnitType.CAGE);

            // With expandGivens, a one-cell sum cage such as +7 also fixes that cell to 7.
            if (expandGivens && region.size() == 1 && op == Operator.SUM) {
                builder.setGiven(region.get(0), value);
            }
        }
    }

    /**
     * '0'..'9' map to 0..9 and 'A'..'Z' to 10..35, so 'C' is 12; lowercase and other characters
     * throw.
     */
    private static int digitValue(char ch) {
        if (ch >= '0' && ch <= '9')
            return ch - '0';

        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A' + 10;

        throw new PuzzleFormatException("Value: " + ch);
    }

    /**
     * Parses a rectangular region given by its top-left and bottom-right cells.
     */
    private Region parseRectangle() {
        Position topLeft = parseCell();
        Position bottomRight = parseCell();

        // Corners are inclusive: cells 11 and 23 give (0,0) and (1,2), so height 2 and width 3.
        int height = bottomRight.row - topLeft.row + 1;
        int width = bottomRight.column - topLeft.column + 1;

        return Regions.rectangle(topLeft, height, width);
    }

    private Region parseCells() {
        Set<Position> s = new HashSet<>();
        // Reads cells until one cannot start; duplicates merge in the set, and a '#' with no cells
        // throws.
        for (; ; ) {
            Position cell = parseCell();
            if (cell == null)
                break;
            s.add(cell);
        }
        if (s.isEmpty())
            throw new PuzzleFormatException("Cage");
        return Regions.fromCells(s);
    }

    private char nextChar() {
        if (position == chars.length)
            throw new PuzzleFormatException("EOF");
        return chars[position++];
    }

    private Region parseSizedRegion() {
        int size = parseDigit();
        Position topLeft = parseCell();

        return Regions.sized(topLeft, size);
    }

    /**
     * Takes the longest run of decimal digits only, so +12! reads 12 and stops at '!'; an empty
     * run or one too large for int throws.
     */
    private int parseInteger() {
        StringBuilder b = new StringBuilder();
        while (position < chars.length) {
            char ch = chars[position];
            if (ch < '0' || ch > '9')
                break;

            b.append(ch);
            position++;
        }

        if (b.length() == 0)
            throw new PuzzleFormatException("Integer");

        try {
            return Integer.parseInt(b.toString());
        } catch (NumberFormatException e) {
            throw new PuzzleFormatException(e);
        }
    }


    private Position parseCell() {
        // Returns null without consuming anything at the end or before a character that cannot be
        // a cell.
        if (position == chars.length)
            return null;

        char ch = chars[position];
        if (!(ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z'))
            return null;

        // Cells are written 1-based, so 3B becomes row 2, column 10.
        int row = parseDigit() - 1;
        int col = parseDigit() - 1;

        return Position.of(row, col);
    }

    private Region parseRegion() {
        // The region letter must follow directly; spaces are not skipped here.
        char ch = nextChar();
        switch (ch) {
            case 'a':
                return parseRectangle();
            case 'c':
                return parseSizedRegion();
            case '#':
                return parseCells();
            case 'r':
                return parseNumberedRegion();

            default:
                throw new PuzzleFormatException("Region: " + ch);
        }
    }

    private Region parseNumberedRegion() {
        int number = parseDigit();
        Position topLeft = parseCell();
        return Regions.numbered(topLeft, number);
    }


    private char nextToken() {
        skipSpaces();
        return nextChar();
    }

    private boolean parseUniqueFlag() {
        boolean unique = true;
        // Cages are distinct by default; a '!' right after the number turns that off.
        if (position < chars.length && chars[position] == '!') {
            unique = false;
            position++;
        }

        return unique;
    }

    private Operator parseOperator() {
        // Null at end of input ends the cage list, and a non-operator character is handed back so
        // it begins the givens.
        if (skipSpaces())
            return null;

        char ch = nextToken();
        switch (ch) {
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
            default:    // backup one char position
                position--;
                return null;
        }
    }


    private int parseDigit() {
        return digitValue(nextChar());
    }

    private boolean skipSpaces() {
        while (position < chars.length && chars[position] == ' ') {
            position++;
        }

        // Only the space character is skipped; the return value doubles as the end-of-input test
        // the callers rely on.
        return position == chars.length;
    }
}
