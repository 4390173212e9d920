/*
 * Colour codes are stored per cell with setValue, and draw turns them into rectangles. Drawing
 * clears every cell it paints, so the grid must be filled again before each draw.
 */
package calc.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.mimevel.util.Position;

/**
 * Paints a grid of coloured cells, merging neighbouring cells of the same colour into rectangles.
 */
class RectBlockDrawer {

    private final Paint paint;
    private final int columns;
    private final int rows;
    /**
     * Colour code per cell, indexed [row][column]; 0 means no colour, so a colour value of 0 is
     * never drawn.
     */
    private final int[][] grid;

    /**
     * Size in cells of the block found last by findLargestBlock, read by draw and clearRegion.
     */
    private int blockWidth;
    private int blockHeight;

    public RectBlockDrawer(Paint paint, int columns, int rows) {
        this.paint = paint;
        this.columns = columns;
        this.rows = rows;
        grid = new int[rows][columns];
    }

    /**
     * Zeroing a drawn block stops the later cells it covers from being drawn again.
     */
    private void clearRegion(int row, int col) {
        final int[][] g = grid;
        final int maxRow = row + blockHeight;
        final int maxCol = col + blockWidth;
        for (int r = row; r < maxRow; r++) {
            for (int c = col; c < maxCol; c++) {
                g[r][c] = 0;
            }
        }
    }

    // Finds the largest rectangle of cells with the given colour whose top left corner is (row, col).
    private void findLargestBlock(int row, int col, int colorCode) {
        final int[][] g = grid;
        final int rMax = rows - row;
        int cMax = columns - col;
        int bw = 0;
        int bh = 0;
        int ba = 0;
        for (int y = 0; y < rMax; y++) {
            if (cMax == 0) break;
            for (int x = 0; x < cMax; x++) {
                if (g[row + y][col + x] != colorCode) {
                    // Each later row may be no wider than the first mismatch found so far; e.g.
                    // widths 3 then 2 give areas 3 and 4, so the 2x2 block wins.
                    cMax = x;
                    break;
                } else {
                    int a = (x + 1) * (y + 1);
                    if (a > ba) {
                        ba = a;
                        bw = x + 1;
                        bh = y + 1;
                    }
                }
            }
        }
        blockWidth = bw;
        blockHeight = bh;
    }

    public void draw(Canvas c, float scale) {
        final Paint paint = this.paint;
        float y = 0f;
        for (int row = 0; row < rows; row++, y += scale) {
            float x = 0f;
            for (int col = 0; col < columns; col++, x += scale) {
                int color = grid[row][col];
                // Cells are scanned top to bottom and left to right, so each block starts at its
                // first uncleared cell.
                if (color != 0) {
                    findLargestBlock(row, col, color);
                    paint.setColor(color);
                    c.drawRect(x, y, x + (blockWidth * scale), y + (blockHeight * scale), paint);
                    clearRegion(row, col);
                }
            }
        }
    }

    public void setValue(Position cell, int color) {
        grid[cell.row][cell.column] = color;
    }
}
