/*
 * Turns a Board into text: one line per cell row, with each cell's digit or candidates centred in
 * a common odd width, optionally preceded by row letters and a header of column numbers. When the
 * board has cages, box regions or restrictions, or is Kakuro, border lines are placed between cell
 * rows. These use heavy characters where box regions change, light or dashed ones where cages
 * change, and Kropki marks on edges. render sets the per-board fields and computes the width and
 * character tables before appending anything, and each call overwrites these fields and the shared
 * StringBuilder.
 */
package app.puzzle;

import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

class PuzzleRenderer {
    // indexed by corner mask: 1 line up, 2 line right, 4 line down, 8 line left
    private static final char[] heavyBoxChars = {
        ' ', 'X', 'X', '┗',
        'X', '┃', '┏', '┣',
        'X', '┛', '━', '┻',
        '┓', '┫', '┳', '╋',
    };

    /**
     * Light lines with the same mask layout. The single-bit slots are never chosen, because
     * comparing four cells around a corner cannot leave exactly one unequal pair.
     */
    private static final char[] lightBoxChars = {
        ' ', 'X', 'X', '└',
        'X', '│', '┌', '├',
        'X', '┘', '─', '┴',
        '┐', '┤', '┬', '┼',
    };

    /**
     * A heavy straight line; index bit 1 adds a light branch up and bit 2 one down, or right and
     * left in the vertical table below.
     */
    private static final char[] heavyHorizontalJoins = {
        '━', '┷', '┯', '┿',
    };

    private static final char[] heavyVerticalJoins = {
        '┃', '┠', '┨', '╂',
    };

    private Board puzzle;
    private int columns;
    private int rows;
    private boolean showCoordinates;
    private boolean hasDashedBorders;
    private boolean hasOverlays;
    private boolean hasRestrictions;
    private boolean hasExtendedGrid;
    /**
     * cornerChars is one larger than the grid each way. horizontalEdgeChars holds the separator
     * left of each cell plus the right frame, and verticalEdgeChars the segment above each cell
     * plus the bottom frame.
     */
    private char[][] cornerChars;
    private char[][] horizontalEdgeChars;
    private char[][] verticalEdgeChars;
    private char[][] leftMarks;
    private char[][] upMarks;
    private int cellWidth;
    private String[][] cellTexts;

    private final StringBuilder out = new StringBuilder();

    private void appendBorderRow(int y) {
        for (int x = 0; x < this.columns; ++x) {
            out.append(cornerChars[y][x]);
            appendHorizontalEdge(y, x);
        }
        out.append(cornerChars[y][this.columns]);
        out.append('\n');
    }

    /**
     * With coordinates, border lines get two spaces so they line up under the letter and space
     * that start each cell line.
     */
    private void appendRows() {
        for (int y = 0; y < rows; ++y) {
            if (hasExtendedGrid) {
                if (showCoordinates)
                    out.append("  ");
                appendBorderRow(y);
            }
            if (showCoordinates) {
                out.append((char) ('A' + y)).append(' ');
            }

            appendCellRow(y);
        }
        if (hasExtendedGrid) {
            if (showCoordinates)
                out.append("  ");
            appendBorderRow(rows);
        }
    }

    /**
     * Two spaces match the row-letter prefix. In the extended grid every column is preceded by a
     * separator column and a trailing space sits over the right frame; otherwise single spaces
     * separate columns.
     */
    private void appendColumnHeader() {
        out.append("  ");
        for (int x = 0; x < columns; ++x) {
            if (hasExtendedGrid || x > 0) {
                out.append(' ');
            }
            appendCentered(String.valueOf(x + 1));
        }

        if (hasExtendedGrid) {
            out.append(' ');
        }

        out.append('\n');
    }

    /**
     * x equals columns at the right frame, which has no mark slot, so the separator is drawn
     * there.
     */
    private void appendMark(int y, int x) {
        char mark = hasRestrictions && x < this.columns
            ? leftMarks[y][x] : ' ';
        if (mark == ' ')
            out.append(horizontalEdgeChars[y][x]);
        else
            out.append(mark);
    }

    private void appendCellRow(int y) {
        for (int x = 0; x < this.columns; ++x) {
            if (hasExtendedGrid) {
                appendMark(y, x);
            } else if (x > 0) {
                out.append(' ');
            }
            appendCentered(cellTexts[y][x]);
        }
        if (hasExtendedGrid) {
            appendMark(y, this.columns);
        }
        out.append('\n');
    }

    /**
     * A mark is centred with one space on each side: for cellWidth 5, iMark is 2, giving edge,
     * space, mark, space, edge. cellWidth is odd and at least 3 here, so both spaces fit. The
     * bottom frame, at y equal to rows, has no marks.
     */
    private void appendHorizontalEdge(int y, int x) {
        char c = verticalEdgeChars[y][x];
        char mark = hasRestrictions && y < rows
            ? upMarks[y][x] : ' ';
        if (mark == ' ') {
            out.append(String.valueOf(c).repeat(cellWidth));
        } else {
            int iMark = (cellWidth - 1) / 2;
            for (int i = 0; i < cellWidth; ++i) {
                if (i == iMark) {
                    out.append(mark);
                } else if (i == iMark - 1 || i == iMark + 1) {
                    out.append(' ');
                } else {
                    out.append(c);
                }
            }
        }
    }

    /**
     * The extra pad goes on the right: width 5 and "12" give one space before and two after.
     */
    private void appendCentered(String s) {
        int pad = cellWidth - s.length();
        int pre = pad >> 1;
        int post = pad - pre;
        out.append(" ".repeat(pre));
        out.append(s);
        out.append(" ".repeat(post));
    }

    /**
     * Outside the grid this returns null, so the frame is drawn only beside cells that have a
     * region; the masks compare regions by reference.
     */
    private Cage unitAt(int y, int x) {
        if (y < 0) return null;
        if (y >= rows) return null;
        if (x < 0) return null;
        if (x >= columns) return null;
        return puzzle.getCellAt(y, x).getBoxRegion();
    }

    private Cage groupAt(int y, int x) {
        if (y < 0) return null;
        if (y >= rows) return null;
        if (x < 0) return null;
        if (x >= columns) return null;
        return puzzle.getCellAt(y, x).getCage();
    }

    private void initGridChars() {
        cornerChars = new char[rows + 1][columns + 1];
        horizontalEdgeChars = new char[rows][columns + 1];
        verticalEdgeChars = new char[rows + 1][columns];
        for (int y = 0; y <= rows; ++y) {
            for (int x = 0; x <= columns; ++x) {
                cornerChars[y][x] = cornerChar(y, x);
            }
        }
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x <= columns; ++x) {
                horizontalEdgeChars[y][x] = horizontalEdgeChar(y, x);
            }
        }
        for (int y = 0; y <= rows; ++y) {
            for (int x = 0; x < columns; ++x) {
                verticalEdgeChars[y][x] = verticalEdgeChar(y, x);
            }
        }
    }

    private void initMarks() {
        leftMarks = new char[rows][columns];
        upMarks = new char[rows][columns];
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < this.columns; ++x) {
                var cell = puzzle.getCellAt(y, x);
                leftMarks[y][x] = markChar(cell.getRestriction(Direction.LEFT));
                upMarks[y][x] = markChar(cell.getRestriction(Direction.UP));
            }
        }
    }

    /**
     * A value of -1 means unset and shows the candidates, or "-" if there are none; a set value is
     * followed by any candidates left.
     */
    private String formatCell(Position p) {
        var cell = puzzle.getCell(p);
        if (!cell.isEditable()) {
            return " ";
        }
        int value = cell.getValue();
        CandidateSet candidateSet = cell.getCandidateSet();
        if (value == -1) {
            return candidateSet.isEmpty()
                ? "-"
                : candidateSet.toString();
        } else if (candidateSet.isEmpty()) {
            return String.valueOf(value);
        } else {
            return value + candidateSet.toString();
        }
    }

    /**
     * The width is the longest cell text, at least 3 in the extended grid so a mark fits with
     * spaces, and at least the digit count of the column number. It is then made odd so content
     * centres exactly: a longest text of "5123" gives 5.
     */
    private void computeCellWidth() {
        cellWidth = 1;
        cellTexts = new String[rows][columns];
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < this.columns; ++x) {
                String text = formatCell(Position.of(y, x));
                cellWidth = Math.max(cellWidth, text.length());
                cellTexts[y][x] = text;
            }
        }
        if (hasExtendedGrid) {
            cellWidth = Math.max(cellWidth, 3);
        }
        if (showCoordinates) {
            cellWidth = Math.max(cellWidth, String.valueOf(columns).length());
        }
        if (cellWidth % 2 == 0) {
            ++cellWidth;
        }
    }

    /**
     * Bits: 1 line up, 2 line right, 4 line down, 8 line left.
     * @param y line
     * @param x col
     * @return bit-mask for unit corner chars
     */
    private int unitCornerMask(int y, int x) {
        // Corner (y, x) is the top-left corner of cell (y, x); each bit is set when the cells on
        // either side of that arm differ. At the grid's top-left, with cell (0, 0) in a region,
        // the right and down arms differ from null, giving 6, which is drawn as '┏'.
        int ax = unitAt(y - 1, x - 1) != unitAt(y - 1, x) ? 1 : 0;
        int bx = unitAt(y - 1, x) != unitAt(y, x) ? 2 : 0;
        int cx = unitAt(y, x - 1) != unitAt(y, x) ? 4 : 0;
        int dx = unitAt(y - 1, x - 1) != unitAt(y, x - 1) ? 8 : 0;
        return ax | bx | cx | dx;
    }

    /**
     * In the plain case, lines separate editable cells from the rest. Otherwise a straight box
     * line (mask 10 or 5) becomes dashed when cages are shown and no cage line branches off, or
     * else a heavy join that shows the cage branches. Any other box corner is heavy, and corners
     * with no box line fall back to light cage lines.
     */
    private char cornerChar(int y, int x) {
        if (!hasDashedBorders && !hasOverlays) {
            int mask = cellValueMask(y, x);
            return lightBoxChars[mask];
        } else {
            int unitMask = unitCornerMask(y, x);
            int groupMask = regionCornerMask(y, x);
            if (unitMask == 10) {
                if (hasDashedBorders && groupMask == 0) {
                    return '╍';
                } else {
                    // Keeps the cage's up bit as 1 and moves its down bit from 4 to 2.
                    int index = (groupMask & 1) | ((groupMask & 4) >> 1);
                    return heavyHorizontalJoins[index];
                }
            }
            if (unitMask == 5) {
                if (hasDashedBorders && groupMask == 0) {
                    return '┇';
                } else {
                    // Moves the cage's right bit from 2 to 1 and its left bit from 8 to 2.
                    int index = ((groupMask & 2) >> 1) | ((groupMask & 8) >> 2);
                    return heavyVerticalJoins[index];
                }
            }
            if (unitMask != 0) {
                return heavyBoxChars[unitMask];
            }
            return lightBoxChars[groupMask];
        }
    }

    /**
     * Bits: 1 line up, 2 line right, 4 line down, 8 line left.
     * @param y line
     * @param x col
     * @return bit-mask for group corner chars
     */
    private int regionCornerMask(int y, int x) {
        int ax = groupAt(y - 1, x - 1) != groupAt(y - 1, x) ? 1 : 0;
        int bx = groupAt(y - 1, x) != groupAt(y, x) ? 2 : 0;
        int cx = groupAt(y, x - 1) != groupAt(y, x) ? 4 : 0;
        int dx = groupAt(y - 1, x - 1) != groupAt(y, x - 1) ? 8 : 0;
        return ax | bx | cx | dx;
    }

    /**
     * Heavy where the box region changes, dashed heavy if cages are shown and the cage stays the
     * same, light where only the cage changes.
     */
    private char horizontalEdgeChar(int y, int x) {
        if (!hasDashedBorders && !hasOverlays) {
            return hasDigit(y, x) != hasDigit(y, x - 1) ? lightBoxChars[5] : lightBoxChars[0];
        } else {
            boolean c0 = unitAt(y, x) != unitAt(y, x - 1);
            boolean cg = groupAt(y, x) != groupAt(y, x - 1);
            if (c0) {
                return !cg && hasDashedBorders
                    ? '┇'
                    : heavyBoxChars[5];
            } else {
                return cg ? lightBoxChars[5] : lightBoxChars[0];
            }
        }
    }

    /**
     * NONE and KROPKI_APART give a blank, so the edge line is drawn instead.
     */
    private char markChar(KropkiType kt) {
        return switch (kt) {
            case KROPKI_DOUBLE: yield '●';
            case KROPKI_CONSECUTIVE: yield '○';
            case NONE, KROPKI_APART: yield ' ';
            default: throw new IllegalStateException();
        };
    }

    private char verticalEdgeChar(int y, int x) {
        if (!hasDashedBorders && !hasOverlays) {
            return hasDigit(y, x) != hasDigit(y - 1, x) ? lightBoxChars[10] : lightBoxChars[0];
        } else {
            boolean c0 = unitAt(y, x) != unitAt(y - 1, x);
            boolean cg = groupAt(y, x) != groupAt(y - 1, x);
            if (c0) {
                return !cg && hasDashedBorders
                    ? '╍'
                    : heavyBoxChars[10];
            } else {
                return cg ? lightBoxChars[10] : lightBoxChars[0];
            }
        }
    }

    /**
     * Bits: 1 line up, 2 line right, 4 line down, 8 line left.
     * @param y line
     * @param x col
     * @return bit-mask for value corner chars
     */
    private int cellValueMask(int y, int x) {
        int a = hasDigit(y - 1, x - 1) != hasDigit(y - 1, x) ? 1 : 0;
        int b = hasDigit(y - 1, x) != hasDigit(y, x) ? 2 : 0;
        int c = hasDigit(y, x - 1) != hasDigit(y, x) ? 4 : 0;
        int d = hasDigit(y - 1, x - 1) != hasDigit(y, x - 1) ? 8 : 0;
        return a | b | c | d;
    }

    /**
     * Cells outside the grid count as not editable, so the plain frame surrounds editable cells
     * only.
     */
    private boolean hasDigit(int y, int x) {
        if (y < 0) return false;
        if (y >= rows) return false;
        if (x < 0) return false;
        if (x >= columns) return false;
        return puzzle.getCellAt(y, x).isEditable();
    }

    private void removeLastChar() {
        out.setLength(out.length() - 1);
    }

    public String render(Board puzzle, boolean showCoordinates) {
        out.setLength(0);

        this.puzzle = puzzle;
        this.columns = puzzle.getWidth();
        this.rows = puzzle.getHeight();
        this.showCoordinates = showCoordinates;

        var variant = puzzle.getVariant();
        // variant.getCages() turns on dashed box lines and any box region turns on overlays;
        // either one, restrictions or Kakuro selects the extended grid.
        this.hasDashedBorders = variant.getCages();
        this.hasOverlays = !puzzle.getBoxRegions().isEmpty();
        this.hasRestrictions = puzzle.getRules().contains(Variant.RESTRICTIONS);
        this.hasExtendedGrid = variant.isKakuro() || this.hasDashedBorders | this.hasOverlays | this.hasRestrictions;

        // cellWidth must be set before anything is appended; grid chars and marks are built only
        // when they will be read.
        computeCellWidth();
        if (hasExtendedGrid)
            initGridChars();

        if (hasRestrictions)
            initMarks();

        if (showCoordinates) {
            appendColumnHeader();
        }

        appendRows();

        // remove last end of line char
        removeLastChar();

        return out.toString();
    }
}
