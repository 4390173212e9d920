/*
 * Lays out up to ten value keys and six action keys (undo, redo, check, pencil, clear, pause) as a
 * grid of KeypadButton children and forwards their clicks to listeners. When the bounds change or
 * a relayout is flagged, onLayout counts the keys and picks rows and columns through rowCount and
 * columnCount. layoutButtons then places the keys into buttonGrid, the distribute and clamp
 * helpers size the cells, and layoutGrid measures and positions each key. computeIconSize writes
 * the grid, gaps and cell sizes into fields that layoutGrid reads, so it must run first, and its
 * last call wins. Placement settings go through requestRelayout, while enabled and pencil state go
 * through updateButtonStates.
 */
package com.mimevel.keypad;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;

import java.util.Arrays;
import java.util.Objects;

import keypad.Orientation;

public class Keypad extends ViewGroup {
  private static final Logger LOG = LoggerFactory.getLogger("Keypad");

  /**
   * Handed to every key in createButton and also called by computeIconSize, so both apply the same
   * width-and-height rule of scaleIconSize.
   */
  private final KeypadButton.IconSizeFunction iconSizeFunction = Keypad::scaleIconSize;

  /**
   * When set, layoutButtons mirrors the action keys to the other side through swapColumns; a
   * single-row mini layout ignores it.
   */
  private boolean leftHandedMode;

  /**
   * Fraction of the unused width placed left of the grid: 0 pushes the grid left, 1 pushes it
   * right, 0.5 centres it.
   */
  private float horizontalBias;

  /**
   * Same as horizontalBias, for the unused height above the grid.
   */
  private float verticalBias;

  /**
   * Selects fillColumnMajor over fillRowMajor, putting the lowest values on the bottom row instead
   * of the top, and picks the bottom-up order in the 2x7 case.
   */
  private boolean numPadStyle;

  /**
   * Only read in the 2x7 layout, where check and pause compete for one cell: true puts check there
   * and hides pause, false hides check.
   */
  private boolean preferCheckToPause;

  private ValueListener valueListener;

  private LongValueListener valueLongListener;

  private ActionListener undoListener;

  private ActionListener redoListener;

  private ActionListener checkListener;

  private ActionListener pencilListener;

  private ActionListener clearListener;

  private LongActionListener clearLongListener;

  private ActionListener pauseListener;

  private Orientation orientation = Orientation.AUTOMATIC;

  /**
   * Master switch set through setEnabled; every click handler and updateButtonStates test it
   * before any per-key flag.
   */
  private boolean buttonsEnabled = true;

  private boolean pencilMode = false;

  private boolean undoEnabled = true;

  private boolean redoEnabled = true;

  private boolean checkEnabled = true;

  private boolean pencilEnabled = true;

  private boolean pauseEnabled = true;

  /**
   * Whether check and pause stayed visible in the last layout; saved and restored with the view
   * state, so isPauseVisible has an answer before the next layout runs.
   */
  private boolean checkVisible;

  private boolean pauseVisible;

  /**
   * Inclusive value range set by setValueRange; the constructor makes it 1 to 9.
   */
  private int minValue;

  private int maxValue;

  /**
   * Upper bound on each column width in distributeMaxSizes.
   */
  private final int maxIconSize;

  /**
   * Upper bound on each row height in distributeMinSizes.
   */
  private final int minIconSize;

  /**
   * Lowest allowed width-to-height ratio of a cell; below it clampIconSizes lowers the row
   * heights.
   */
  private final float minScale;

  /**
   * Highest allowed width-to-height ratio; above it clampIconSizes narrows the columns.
   */
  private final float maxScale;

  /**
   * Space between every pair of neighbouring cells; layoutButtons first fills all gaps with it.
   */
  private final int gap;

  /**
   * Wider space used only where the block of value keys meets the action keys.
   */
  private final int gapSize;

  /**
   * Measured height from which a horizontal layout of more than 12 keys gets three rows instead of
   * two.
   */
  private final int tallHeight;

  /**
   * Indexed by digit: valueButtons[d] shows d, for d from 0 to 9.
   */
  private final KeypadButton[] valueButtons;
  private final KeypadButton undoButton;
  private final KeypadButton redoButton;
  private final KeypadButton checkButton;
  private final KeypadButton pencilButton;
  private final KeypadButton clearButton;
  private final KeypadButton pauseButton;

  /**
   * Null for the full keypad; when set, the keys sit in one row and the keypad intercepts every
   * touch.
   */
  private MiniConfig miniConfig;

  /**
   * Grid of keys with its gaps and cell sizes, rewritten by each computeIconSize call and read by
   * layoutGrid. verticalGaps has one entry fewer than there are rows, and horizontalGaps one fewer
   * than there are columns.
   */
  private KeypadButton[][] buttonGrid;
  private int[] verticalGaps;
  private int[] horizontalGaps;
  private int[] columnWidths;
  private int[] rowHeights;

  /**
   * Width and height left for cells once the gaps are subtracted; layoutGrid spreads whatever the
   * cells don't use according to the biases.
   */
  private int availableWidth;
  private int availableHeight;

  /**
   * Makes onLayout rebuild the grid even when the bounds did not change; set by requestRelayout
   * and cleared as soon as a rebuild starts.
   */
  private boolean layoutRequested;

  public Keypad(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.keypadStyle);
  }

  public Keypad(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Each value comes from the XML attributes, else from the style reached through defStyleAttr,
    // else from the literal default given below.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Keypad, defStyleAttr, 0);

    horizontalBias = a.getFloat(R.styleable.Keypad_keypadHorizontalBias, 0.5f);
    verticalBias = a.getFloat(R.styleable.Keypad_keypadVerticalBias, 0.5f);
    maxIconSize = a.getDimensionPixelSize(R.styleable.Keypad_keypadMaxIconSize,
        DisplayUtils.dpToPxRounded(context, 100.0f));
    minIconSize = a.getDimensionPixelSize(R.styleable.Keypad_keypadMinIconSize,
        DisplayUtils.dpToPxRounded(context, 80.0f));
    minScale = a.getFloat(R.styleable.Keypad_keypadMinScale, 0.85f);
    maxScale = a.getFloat(R.styleable.Keypad_keypadMaxScale, 1.8f);
    gap = a.getDimensionPixelSize(R.styleable.Keypad_keypadGap, 0);
    gapSize = a.getDimensionPixelSize(R.styleable.Keypad_keypadGapSize,
        DisplayUtils.dpToPxRounded(context, 4.0f));
    tallHeight = a.getDimensionPixelSize(R.styleable.Keypad_keypadTallHeight,
        DisplayUtils.dpToPxRounded(context, 120.0f));

    // A TypedArray must be recycled once read and not touched afterwards.
    a.recycle();

    // All ten digit keys are created, even those outside the range; setValueRange hides the rest.
    valueButtons = new KeypadButton[10];
    valueButtons[0] = createButton(context, R.id.keypad_value0, R.drawable.keypad_value0, "0", this::onDigit0Click);
    valueButtons[1] = createButton(context, R.id.keypad_value1, R.drawable.keypad_value1, "1", this::onDigit1Click);
    valueButtons[2] = createButton(context, R.id.keypad_value2, R.drawable.keypad_value2, "2", this::onDigit2Click);
    valueButtons[3] = createButton(context, R.id.keypad_value3, R.drawable.keypad_value3, "3", this::onDigit3Click);
    valueButtons[4] = createButton(context, R.id.keypad_value4, R.drawable.keypad_value4, "4", this::onDigit4Click);
    valueButtons[5] = createButton(context, R.id.keypad_value5, R.drawable.keypad_value5, "5", this::onDigit5Click);
    valueButtons[6] = createButton(context, R.id.keypad_value6, R.drawable.keypad_value6, "6", this::onDigit6Click);
    valueButtons[7] = createButton(context, R.id.keypad_value7, R.drawable.keypad_value7, "7", this::onDigit7Click);
    valueButtons[8] = createButton(context, R.id.keypad_value8, R.drawable.keypad_value8, "8", this::onDigit8Click);
    valueButtons[9] = createButton(context, R.id.keypad_value9, R.drawable.keypad_value9, "9", this::onDigit9Click);
    // Action keys carry a localized word from string resources, while digit keys carry the digit
    // itself.
    undoButton = createButton(context, R.id.keypad_undo, R.drawable.keypad_undo,
        context.getText(R.string.keypad_undo), this::onUndoClick);
    redoButton = createButton(context, R.id.keypad_redo, R.drawable.keypad_redo,
        context.getText(R.string.keypad_redo), this::onRedoClick);
    checkButton = createButton(context, R.id.keypad_check, R.drawable.keypad_check,
        context.getText(R.string.keypad_check), this::onCheckClick);
    pencilButton = createButton(context, R.id.keypad_pencil, R.drawable.keypad_pencil,
        context.getText(R.string.keypad_pencil), this::onPencilClick);
    clearButton = createButton(context, R.id.keypad_clear, R.drawable.keypad_clear,
        context.getText(R.string.keypad_clear), this::onClearClick);
    pauseButton = createButton(context, R.id.keypad_pause, R.drawable.keypad_pause,
        context.getText(R.string.keypad_pause), this::onPauseClick);

    // Keys may draw outside their own bounds and into the keypad's padding without being cut off.
    setClipChildren(false);
    setClipToPadding(false);

    // minValue and maxValue both start at 0, so this call passes the equality check, hides key 0
    // and shows keys 1 to 9.
    setValueRange(1, 9);
  }

  /**
   * Builds one key with its id, icon, word and click handler, gives it the shared icon scale and
   * icon size function, and adds it as a child.
   */
  private KeypadButton createButton(Context context, int id, int icon, CharSequence word,
      View.OnClickListener listener) {
    KeypadButton button = new KeypadButton(context);
    button.setId(id);
    button.setIcon(icon);
    button.setText(word);
    // The word keeps clear of the key's sides, so the words of neighbouring keys never touch.
    button.setPadding(DisplayUtils.dpToPxRounded(context, 4.0f), 0, DisplayUtils.dpToPxRounded(context, 4.0f), 0);
    button.setIconScale(0.564f);
    button.setUnscaledIconSizeFunction(iconSizeFunction);
    button.setOnClickListener(listener);
    addView(button);
    return button;
  }

  private void onDigit0Click(View v) {
    onValueClick(0);
  }

  private void onDigit9Click(View v) {
    onValueClick(9);
  }

  private void onDigit1Click(View v) {
    onValueClick(1);
  }

  private void onDigit2Click(View v) {
    onValueClick(2);
  }

  private void onDigit3Click(View v) {
    onValueClick(3);
  }

  private void onDigit4Click(View v) {
    onValueClick(4);
  }

  private void onDigit5Click(View v) {
    onValueClick(5);
  }

  private void onDigit6Click(View v) {
    onValueClick(6);
  }

  private void onDigit7Click(View v) {
    onValueClick(7);
  }

  private void onDigit8Click(View v) {
    onValueClick(8);
  }

  private boolean onClearLongClick(View v) {
    return isClearLongPressHandled();
  }

  private boolean onValueLongClick(int value, View v) {
    return handleValueLongClick(value);
  }

  /**
   * Measures the key to exactly its cell size right before placing it, so its measured size equals
   * the bounds it is given.
   */
  private void layoutChild(View view, int x, int y, int width, int height) {
    view.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    );
    view.layout(x, y, x + width, y + height);
  }

  /**
   * Places the keys row by row from the offset top-left corner, stepping by each cell size and
   * then by the gap after it. With three columns 100 wide and gaps of 10, the columns start 0, 110
   * and 220 px after startX.
   */
  private void layoutGrid(int paddingX, int paddingY) {
    int rows = this.buttonGrid.length;
    int columns = this.buttonGrid[0].length;

    // Leftover width not taken by columns; only a positive amount shifts the grid, so an overfull
    // grid starts right at the padding.
    int unassignedWidth = availableWidth - sum(columnWidths);
    int startX = paddingX + horizontalOffset(unassignedWidth);
    int unassignedHeight = availableHeight - sum(rowHeights);
    int y = paddingY + verticalOffset(unassignedHeight);
    for (int row = 0; row < rows; row++) {
      int height = rowHeights[row];
      int x = startX;
      for (int column = 0; column < columns; column++) {
        int width = columnWidths[column];
        KeypadButton button = buttonGrid[row][column];

        layoutChild(button, x, y, width, height);

        x += width;
        // No gap follows the last column or row, because the gap arrays have one entry fewer than
        // there are cells.
        if (column < columns - 1) {
          x += horizontalGaps[column];
        }
      }
      y += height;
      if (row < rows - 1) {
        y += verticalGaps[row];
      }
    }
  }

  // The icon may be at most one and a half times the cell width, but never taller than the cell.
  private static int scaleIconSize(int width, int height) {
    return Math.round(Math.min(width * 1.5f, height));
  }

  /**
   * With 100 px left over and a bias of 0.5 the grid shifts 50 px right; with a bias of 1 it
   * shifts the whole 100.
   */
  private int horizontalOffset(int unassignedWidth) {
    if (unassignedWidth <= 0) {
      return 0;
    }
    return Math.round(horizontalBias * unassignedWidth);
  }

  private int verticalOffset(int unassignedHeight) {
    if (unassignedHeight <= 0) {
      return 0;
    }
    return Math.round(verticalBias * unassignedHeight);
  }

  /**
   * Builds the grid for one orientation into the shared fields and returns the icon size of its
   * first cell, which chooseIconOrientation uses to compare shapes. Gaps are subtracted before the
   * cells are sized, so the cells share only the space the gaps leave.
   */
  private int computeIconSize(int width, int height, int numValues, boolean preferHorizontalLayout) {
    int rows = rowCount(numValues, preferHorizontalLayout);
    int columns = columnCount(numValues, rows);

    this.buttonGrid = new KeypadButton[rows][columns];
    this.verticalGaps = new int[rows - 1];
    this.horizontalGaps = new int[columns - 1];

    layoutButtons(buttonGrid, verticalGaps, horizontalGaps, rows, columns);
    this.availableWidth = width - sum(horizontalGaps);
    this.availableHeight = height - sum(verticalGaps);
    // Columns are capped by maxIconSize and rows by minIconSize, before the ratio clamp.
    this.columnWidths = distributeMaxSizes(columns, availableWidth);
    this.rowHeights = distributeMinSizes(rows, availableHeight);
    clampIconSizes(columnWidths, rowHeights);

    // The first cell is the smallest one: the distribute helpers give the first slot the smallest
    // share, and the clamp makes one side equal everywhere.
    return iconSizeFunction.compute(columnWidths[0], rowHeights[0]);
  }

  /**
   * Picks the rows from the total key count. A mini layout always has one row; a horizontal layout
   * has two, or three when there are more than 12 keys and the measured height reaches tallHeight;
   * a vertical layout has four, or five above 12. For example, 15 keys laid out vertically give 5
   * rows.
   */
  private int rowCount(int numValues, boolean horizontalLayout) {
    if (miniConfig != null) {
      return 1;
    }

    // Full layouts hold at most 15 keys; a larger count throws.
    if (numValues > 15) {
      throw new IllegalArgumentException();
    }
    if (horizontalLayout) {
      if (numValues <= 12) {
        return 2;
      }
      // getMeasuredHeight is the keypad's own height from the last measure pass, not the height
      // passed to computeIconSize.
      return getMeasuredHeight() >= tallHeight ? 3 : 2;
    } else {
      if (numValues <= 12) {
        return 4;
      }
      return 5;
    }
  }

  private int columnCount(int numValues, int rows) {
    if (miniConfig != null) {
      return getNumberOfButtons();
    }
    // 15 keys in 2 rows would round up to 8 columns; 7 columns give 14 cells, so layoutButtons
    // leaves out one of check and pause.
    if (numValues == 15 && rows == 2) {
      // Special case for 2x7
      return 7;
    }
    // 10 keys in 2 rows would round up to 5 columns; 6 columns make the value block three columns
    // wide.
    if (numValues == 10 && rows == 2) {
      // Special case for 2x6
      return 6;
    }
    // Rounds up: 13 keys in 3 rows give (13 + 2) / 3 = 5 columns.
    return (numValues + rows - 1) / rows;
  }

  /**
   * Fills every cell of the matrix with a key according to the row count and resets the gaps.
   * Value keys go in a block filled by fillButtons, and action keys go in fixed cells around that
   * block.
   */
  private void layoutButtons(KeypadButton[][] matrix, int[] verticalGaps, int[] horizontalGaps,
      int rows, int columns) {
    // The 2x7 case below may hide the check or pause button, so both are made visible again before
    // every layout. Only then can a later layout without that case show them.
    checkButton.setVisibility(View.VISIBLE);
    pauseButton.setVisibility(View.VISIBLE);
    // Every gap starts as gap; the branches below widen only the ones between value keys and
    // action keys.
    Arrays.fill(verticalGaps, this.gap);
    Arrays.fill(horizontalGaps, this.gap);

    // The mini row runs undo, redo, values, pencil, clear, check, pause, leaving out what the
    // config excludes; columnCount made the row exactly that many cells wide.
    if (rows == 1) {
      KeypadButton[] row = matrix[0];

      int column = 0;
      if (miniConfig.undoRedo) {
        row[column++] = undoButton;
        row[column++] = redoButton;
      }
      if (miniConfig.values) {
        // The value keys take the next getNumberOfValueButtons cells of row 0.
        int nextColumn = column + getNumberOfValueButtons();
        fillButtons(matrix, 0, column, 1, nextColumn);
        column = nextColumn;
      }
      if (miniConfig.pencil) {
        row[column++] = pencilButton;
      }
      if (miniConfig.clear) {
        row[column++] = clearButton;
      }
      if (miniConfig.check) {
        row[column++] = checkButton;
      }
      if (miniConfig.pause) {
        row[column] = pauseButton;
      }
    } else if (rows == 2) {
      // Two rows: undo over redo on the left, then clear over check and pencil over pause on the
      // right, with the values in between.
      matrix[0][0] = undoButton;
      matrix[1][0] = redoButton;

      matrix[0][columns - 2] = clearButton;
      matrix[1][columns - 2] = checkButton;

      matrix[0][columns - 1] = pencilButton;
      matrix[1][columns - 1] = pauseButton;

      // Nine values in seven columns, the 2x7 case: four value cells in the upper row and five in
      // the lower, which spills into column 5 over check.
      if (columns == 7 && getNumberOfValueButtons() == 9) {
        // Bottom row first: with values 1 to 9 this gives 6 to 9 above and 1 to 5 below.
        if (numPadStyle) {
          matrix[0][1] = valueButtons[valueIndex(5)];
          matrix[0][2] = valueButtons[valueIndex(6)];
          matrix[0][3] = valueButtons[valueIndex(7)];
          matrix[0][4] = valueButtons[valueIndex(8)];
          matrix[1][1] = valueButtons[valueIndex(0)];
          matrix[1][2] = valueButtons[valueIndex(1)];
          matrix[1][3] = valueButtons[valueIndex(2)];
          matrix[1][4] = valueButtons[valueIndex(3)];
          matrix[1][5] = valueButtons[valueIndex(4)];
        } else {
          // With values 1 to 9 this gives 1 to 4 above and 5 to 9 below.
          matrix[0][1] = valueButtons[valueIndex(0)];
          matrix[0][2] = valueButtons[valueIndex(1)];
          matrix[0][3] = valueButtons[valueIndex(2)];
          matrix[0][4] = valueButtons[valueIndex(3)];
          matrix[1][1] = valueButtons[valueIndex(4)];
          matrix[1][2] = valueButtons[valueIndex(5)];
          matrix[1][3] = valueButtons[valueIndex(6)];
          matrix[1][4] = valueButtons[valueIndex(7)];
          matrix[1][5] = valueButtons[valueIndex(8)];
        }
        // The ninth value took check's cell at [1][5], so only the last cell of row 1 is left for
        // check or pause.
        if (preferCheckToPause) {
          matrix[1][columns - 1] = checkButton;
          pauseButton.setVisibility(View.GONE);
        } else {
          checkButton.setVisibility(View.GONE);
        }
      } else {
        // Values fill columns 1 to columns - 3 of both rows; the gaps after column 0 and after
        // column columns - 3 are widened to set the values apart from the action columns.
        fillButtons(matrix, 0, 1, 2, columns - 2);
        horizontalGaps[0] = horizontalGaps[columns - 3] = gapSize;
      }

      // Swaps column 0 with the last column in both rows.
      if (leftHandedMode) {
        swapColumns(matrix, 0, columns - 1, 0, 2);
      }
    } else if (rows == 3) {
      // Three rows: undo, redo and check on the left; pencil, clear and pause on the right.
      matrix[0][0] = undoButton;
      matrix[1][0] = redoButton;
      matrix[2][0] = checkButton;

      matrix[0][columns - 1] = pencilButton;
      matrix[1][columns - 1] = clearButton;
      matrix[2][columns - 1] = pauseButton;

      // Values fill columns 1 to columns - 2 of all three rows.
      fillButtons(matrix, 0, 1, 3, columns - 1);

      horizontalGaps[0] = horizontalGaps[columns - 2] = gapSize;

      if (leftHandedMode) {
        swapColumns(matrix, 0, columns - 1, 0, 3);
      }
    } else if (rows == 4 || rows == 5) {
      // Four or five rows: values fill the top rows - 2 rows three per row, and the last two rows
      // hold pencil, undo, check and then clear, redo, pause.
      fillButtons(matrix, 0, 0, rows - 2, 3);

      matrix[rows - 2][0] = pencilButton;
      matrix[rows - 2][1] = undoButton;
      matrix[rows - 2][2] = checkButton;

      matrix[rows - 1][0] = clearButton;
      matrix[rows - 1][1] = redoButton;
      matrix[rows - 1][2] = pauseButton;

      // Widens the gap under the last value row.
      verticalGaps[rows - 3] = gapSize;

      if (leftHandedMode) {
        // Only the two action rows are mirrored, swapping columns 0 and 2.
        swapColumns(matrix, 0, 2, rows - 2, rows);
      }
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Keeps the first cell's width-to-height ratio between minScale and maxScale by shrinking the
   * larger side, never growing either. With the defaults, 100 wide by 200 high gives 0.5, so every
   * row becomes (int) (100 / 0.85) = 117 high; 200 wide by 50 high gives 4, so every column
   * becomes 90 wide.
   */
  private void clampIconSizes(int[] columnWidths, int[] rowHeights) {
    float scale = (float) columnWidths[0] / rowHeights[0];
    if (scale < minScale) {
      int targetHeight = (int) (columnWidths[0] / minScale);
      Arrays.fill(rowHeights, targetHeight);
    } else if (scale > maxScale) {
      int targetWidth = (int) (rowHeights[0] * maxScale);
      Arrays.fill(columnWidths, targetWidth);
    }
  }

  /**
   * Hands out the width slot by slot, each slot taking an even share of what remains, capped at
   * maxIconSize. 301 px over 3 slots with no cap give 100, 100 and 101; 1000 px with a cap of 300
   * give 300 each and leave 100 for the bias offset.
   */
  private int[] distributeMaxSizes(int slots, int availableWidth) {
    int[] maxSizes = new int[slots];
    for (int i = 0; i < slots; i++) {
      int maxSize = Math.min(maxIconSize, availableWidth / (slots - i));
      availableWidth -= maxSize;
      maxSizes[i] = maxSize;
    }
    return maxSizes;
  }

  /**
   * Same scheme as distributeMaxSizes for heights, capped at minIconSize.
   */
  private int[] distributeMinSizes(int slots, int availableHeight) {
    int[] minSizes = new int[slots];
    for (int i = 0; i < slots; i++) {
      int minSize = Math.min(minIconSize, availableHeight / (slots - i));
      availableHeight -= minSize;
      minSizes[i] = minSize;
    }
    return minSizes;
  }

  private int sum(int[] values) {
    int sum = 0;
    for (int value : values) {
      sum += value;
    }
    return sum;
  }

  /**
   * Exchanges two columns in rows firstRow up to, but not including, lastRow.
   */
  private void swapColumns(KeypadButton[][] matrix, int column1, int column2, int firstRow,
      int lastRow) {
    for (int row = firstRow; row < lastRow; row++) {
      KeypadButton button = matrix[row][column1];
      matrix[row][column1] = matrix[row][column2];
      matrix[row][column2] = button;
    }
  }

  /**
   * Fills every cell of rows topRow to bottomRow - 1 and columns startColumn to endColumn - 1 with
   * value keys in valueIndex order.
   */
  private void fillButtons(KeypadButton[][] matrix, int topRow, int startColumn, int bottomRow,
      int endColumn) {
    if (numPadStyle) {
      fillColumnMajor(matrix, topRow, startColumn, bottomRow, endColumn);
    } else {
      fillRowMajor(matrix, topRow, startColumn, bottomRow, endColumn);
    }
  }

  /**
   * Left to right, then down, so row topRow gets the first values.
   */
  private void fillRowMajor(KeypadButton[][] matrix, int topRow, int startColumn, int bottomRow,
      int endColumn) {
    int column = startColumn;
    int row = topRow;
    for (int i = 0; row != bottomRow; i++) {
      matrix[row][column] = valueButtons[valueIndex(i)];
      column++;
      if (column == endColumn) {
        column = startColumn;
        row++;
      }
    }
  }

  /**
   * Left to right, then up, so row bottomRow - 1 gets the first values. With 1 to 9 in three
   * columns, the bottom row is 1, 2, 3 and the top row is 7, 8, 9.
   */
  private void fillColumnMajor(KeypadButton[][] matrix, int topRow, int startColumn, int bottomRow,
      int endColumn) {
    int column = startColumn;
    int row = bottomRow - 1;
    for (int i = 0; row != topRow - 1; i++) {
      matrix[row][column] = valueButtons[valueIndex(i)];
      column++;
      if (column == endColumn) {
        column = startColumn;
        row--;
      }
    }
  }

  // For a range starting at 0, the zero button is placed last.
  private int valueIndex(int i) {
    // With 0 to 9, i from 0 to 8 gives keys 1 to 9 and i = 9 gives key 0; with 3 to 8, i = 0 gives
    // key 3.
    if (minValue == 0) {
      return  i == maxValue ? 0 : i + 1;
    }
    return i + minValue;
  }

  /**
   * AUTOMATIC tries both shapes, while the other two build one shape directly; every path leaves
   * its grid in the shared fields for layoutGrid.
   */
  private void layoutWithOrientation(int availableWidth, int availableHeight, int numValues) {
    switch (orientation) {
      case AUTOMATIC:
        chooseIconOrientation(availableWidth, availableHeight, numValues);
        break;
      case HORIZONTAL:
        computeIconSize(availableWidth, availableHeight, numValues, true);
        break;
      case VERTICAL:
        computeIconSize(availableWidth, availableHeight, numValues, false);
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Builds both shapes and keeps the one whose first-cell icon is larger. Each computeIconSize
   * call overwrites the shared grid, so the second shape stays in place unless the first wins, in
   * which case the first is built again. A tie keeps the second.
   */
  private void chooseIconOrientation(int availableWidth, int availableHeight, int numValues) {
    // A box at least 1.4 times as wide as high tries vertical first, so a tie ends on horizontal;
    // any other box tries horizontal first. For example, 700 by 400 counts as wide, since 700 is
    // at least 560.
    if (availableWidth >= 1.4f * availableHeight) {
      int iconSize1 = computeIconSize(availableWidth, availableHeight, numValues, false);
      LOG.debug("Icon size vertical = {}", iconSize1);
      int iconSize2 = computeIconSize(availableWidth, availableHeight, numValues, true);
      LOG.debug("Icon size horizontal = {}", iconSize2);
      if (iconSize1 > iconSize2) {
        int newIconSize = computeIconSize(availableWidth, availableHeight, numValues, false);
        LOG.debug("Icon size updated = {}", newIconSize);
      }
    } else {
      int iconSize1 = computeIconSize(availableWidth, availableHeight, numValues, true);
      LOG.debug("Icon size horizontal = {}", iconSize1);
      int iconSize2 = computeIconSize(availableWidth, availableHeight, numValues, false);
      LOG.debug("Icon size vertical = {}", iconSize2);
      if (iconSize1 > iconSize2) {
        int newIconSize = computeIconSize(availableWidth, availableHeight, numValues, true);
        LOG.debug("Icon size updated = {}", newIconSize);
      }
    }
  }

  /**
   * Indexed by digit, 0 to 9, whether or not that digit is in the current range.
   */
  public KeypadButton getValueButton(int value) {
    return valueButtons[value];
  }

  private void onCheckClick(View v) {
    if (buttonsEnabled && checkListener != null) {
      checkListener.onClick();
    }
  }

  private void onClearClick(View v) {
    if (buttonsEnabled && clearListener != null) {
      clearListener.onClick();
    }
  }

  /**
   * Returns false, leaving the long press unconsumed, when the keypad is disabled or no listener
   * is set; otherwise returns the listener's answer.
   */
  private boolean isClearLongPressHandled() {
    return buttonsEnabled && clearLongListener != null && clearLongListener.onLongClick();
  }

  private void onPauseClick(View v) {
    if (buttonsEnabled && pauseListener != null) {
      pauseListener.onClick();
    }
  }

  private void onPencilClick(View v) {
    if (buttonsEnabled && pencilListener != null) {
      pencilListener.onClick();
    }
  }

  private void onRedoClick(View v) {
    if (buttonsEnabled && redoListener != null) {
      redoListener.onClick();
    }
  }

  /**
   * Total cells the grid must hold: the value keys plus six action keys, or plus the keys a
   * MiniConfig keeps. With values 1 to 9 and no mini config that is 15.
   */
  private int getNumberOfButtons() {
    int numberOfButtons = miniConfig == null ? 6 : miniConfig.numberOfButtons;
    return getNumberOfValueButtons() + numberOfButtons;
  }

  /**
   * A mini config without values adds no value keys; otherwise every value from minValue to
   * maxValue counts.
   */
  private int getNumberOfValueButtons() {
    if (miniConfig == null || miniConfig.values) {
      return maxValue - minValue + 1;
    }
    return 0;
  }

  /**
   * Reflects the last layout, or the restored state if no layout has run since.
   */
  public boolean isPauseVisible() {
    return pauseVisible;
  }

  private void onUndoClick(View v) {
    if (buttonsEnabled && undoListener != null) {
      undoListener.onClick();
    }
  }

  /**
   * Clicks while disabled and values outside the range are dropped; the current pencil mode is
   * passed along with the value.
   */
  private void onValueClick(int value) {
    if (buttonsEnabled && valueListener != null && value >= minValue && value <= maxValue) {
      valueListener.onValueClick(value, pencilMode);
    }
  }

  /**
   * Short-circuits, so the listener runs only when the keypad is enabled and the value is in
   * range; its return decides whether the press is consumed.
   */
  private boolean handleValueLongClick(int value) {
    return buttonsEnabled && valueLongListener != null
        && value >= minValue && value <= maxValue
        && valueLongListener.onValueLongClick(value, pencilMode);
  }

  public KeypadButton getCheckButton() {
    return checkButton;
  }

  public KeypadButton getClearButton() {
    return clearButton;
  }

  public float getHorizontalBias() {
    return horizontalBias;
  }

  public KeypadButton getPauseButton() {
    return pauseButton;
  }

  public KeypadButton getPencilButton() {
    return pencilButton;
  }

  public KeypadButton getRedoButton() {
    return redoButton;
  }

  public KeypadButton getUndoButton() {
    return undoButton;
  }

  public float getVerticalBias() {
    return verticalBias;
  }

  /**
   * Recomputes each key's enabled state from the master switch and the per-key flags, then passes
   * pencil mode to the pencil key and the digit keys. None of this needs a relayout.
   */
  private void updateButtonStates() {
    // Digits outside the range are enabled here as well; they stay hidden, and onValueClick still
    // ignores them.
    for (KeypadButton digit : valueButtons) {
      digit.setEnabled(buttonsEnabled);
    }

    undoButton.setEnabled(buttonsEnabled && undoEnabled);
    redoButton.setEnabled(buttonsEnabled && redoEnabled);
    checkButton.setEnabled(buttonsEnabled && checkEnabled);
    pencilButton.setEnabled(buttonsEnabled && pencilEnabled);
    // Clear has no flag of its own; only the master switch governs it.
    clearButton.setEnabled(buttonsEnabled);
    pauseButton.setEnabled(buttonsEnabled && pauseEnabled);
    pencilButton.setChecked(pencilMode);

    pencilButton.setPencilMode(pencilMode);

    for (KeypadButton digit : valueButtons) {
      digit.setSmall(pencilMode);
      digit.setPencilMode(pencilMode);
    }
  }

  /**
   * Needed in place of a plain requestLayout, because onLayout skips the rebuild when the bounds
   * are unchanged and this flag is clear.
   */
  private void requestRelayout() {
    layoutRequested = true;
    requestLayout();
  }

  /**
   * The cast relies on every child being a KeypadButton, as the keys added by createButton are.
   */
  public void setBackgroundHighlighting(boolean highlighting) {
    for (int i = 0, n = getChildCount(); i < n; i++) {
      ((KeypadButton) getChildAt(i)).setBackgroundHighlighting(highlighting);
    }
  }

  public void setCheckEnabled(boolean enabled) {
    if (checkEnabled == enabled) {
      return;
    }
    checkEnabled = enabled;
    updateButtonStates();
  }

  /**
   * Keeps the view's own enabled state and buttonsEnabled in step, then refreshes the keys;
   * passing the current value does nothing.
   */
  @Override
  public void setEnabled(boolean enabled) {
    if (buttonsEnabled == enabled) {
      return;
    }
    super.setEnabled(enabled);
    buttonsEnabled = enabled;
    updateButtonStates();
  }

  /**
   * A value outside 0 to 1 throws; a changed bias triggers a full relayout.
   */
  public void setHorizontalBias(float horizontalBias) {
    if (this.horizontalBias == horizontalBias) {
      return;
    }
    if (horizontalBias < 0f || horizontalBias > 1f) {
      throw new IllegalArgumentException();
    }
    this.horizontalBias = horizontalBias;
    requestRelayout();
  }

  public void setLeftHandedMode(boolean leftHandedMode) {
    if (this.leftHandedMode == leftHandedMode) {
      return;
    }
    this.leftHandedMode = leftHandedMode;
    requestRelayout();
  }

  /**
   * Relayouts even when the same config is passed again; null returns to the full keypad.
   */
  public void setMiniConfig(MiniConfig miniConfig) {
    this.miniConfig = miniConfig;
    requestRelayout();
  }

  public void setNumPadStyle(boolean numPadStyle) {
    if (this.numPadStyle == numPadStyle) {
      return;
    }
    this.numPadStyle = numPadStyle;
    requestRelayout();
  }

  public void setOnCheckClickListener(ActionListener listener) {
    this.checkListener = listener;
  }

  public void setOnClearClickListener(ActionListener listener) {
    this.clearListener = listener;
  }

  /**
   * The clear key's long-click hook is only installed here, so before the first call the keypad
   * adds no long-press handling to clear.
   */
  public void setOnClearLongClickListener(LongActionListener listener) {
    this.clearLongListener = listener;
    clearButton.setOnLongClickListener(this::onClearLongClick);
  }

  public void setOnPauseClickListener(ActionListener listener) {
    this.pauseListener = listener;
  }

  public void setOnPencilClickListener(ActionListener listener) {
    this.pencilListener = listener;
  }

  public void setOnRedoClickListener(ActionListener listener) {
    this.redoListener = listener;
  }

  public void setOnUndoClickListener(ActionListener listener) {
    this.undoListener = listener;
  }

  public void setOnValueClickListener(ValueListener listener) {
    this.valueListener = listener;
  }

  /**
   * Installs a hook on all ten digit keys, each remembering its own digit; after clearListeners
   * the hook stays in place and reports the press as unhandled.
   */
  public void setOnValueLongClickListener(LongValueListener listener) {
    this.valueLongListener = listener;
    for (int i = 0; i < valueButtons.length; i++) {
      final int value = i;
      valueButtons[i].setOnLongClickListener(v -> onValueLongClick(value, v));
    }
  }

  /**
   * Null throws; a changed orientation triggers a relayout.
   */
  public void setOrientation(Orientation orientation) {
    Objects.requireNonNull(orientation);
    if (this.orientation == orientation) {
      return;
    }
    this.orientation = orientation;
    requestRelayout();
  }

  public void setPauseEnabled(boolean enabled) {
    if (pauseEnabled == enabled) {
      return;
    }
    pauseEnabled = enabled;
    updateButtonStates();
  }

  public void setPencilEnabled(boolean enabled) {
    if (pencilEnabled == enabled) {
      return;
    }
    pencilEnabled = enabled;
    updateButtonStates();
  }

  public void setPencilMode(boolean enabled) {
    if (pencilMode == enabled) {
      return;
    }
    pencilMode = enabled;
    updateButtonStates();
  }

  public void setPreferCheckToPause(boolean preferCheckToPause) {
    if (this.preferCheckToPause == preferCheckToPause) {
      return;
    }
    this.preferCheckToPause = preferCheckToPause;
    requestRelayout();
  }

  public void setRedoEnabled(boolean enabled) {
    if (redoEnabled == enabled) {
      return;
    }
    redoEnabled = enabled;
    updateButtonStates();
  }

  public void setUndoEnabled(boolean enabled) {
    if (undoEnabled == enabled) {
      return;
    }
    undoEnabled = enabled;
    updateButtonStates();
  }

  public void setVerticalBias(float verticalBias) {
    if (this.verticalBias == verticalBias) {
      return;
    }
    if (verticalBias < 0f || verticalBias > 1f) {
      throw new IllegalArgumentException();
    }
    this.verticalBias = verticalBias;
    requestRelayout();
  }

  /**
   * Accepts 0 ≤ minValue ≤ maxValue ≤ 9 with at least four values, so 1 to 4 passes and 1 to 3
   * throws. The checks run before the equality test, so bad input always throws.
   */
  public void setValueRange(int minValue, int maxValue) {
    if (minValue < 0 || maxValue < minValue || maxValue >= this.valueButtons.length) {
      throw new IllegalArgumentException();
    }

    int numberOfValues = maxValue - minValue + 1;

    if (numberOfValues < 4) {
      throw new IllegalArgumentException();
    }

    if (this.minValue == minValue && this.maxValue == maxValue) {
      return;
    }
    this.minValue = minValue;
    this.maxValue = maxValue;
    // Keys outside the range become disabled and GONE, so they are neither drawn nor touched.
    for (int i = 0; i < valueButtons.length; i++) {
      boolean visible = i >= minValue && i <= maxValue;
      valueButtons[i].setEnabled(visible);
      valueButtons[i].setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    requestRelayout();
  }

  /**
   * With a mini config the keypad takes every touch, so its keys receive none; otherwise the usual
   * ViewGroup rule applies.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return miniConfig != null || super.onInterceptTouchEvent(ev);
  }

  /**
   * Rebuilds only when the bounds changed or requestRelayout flagged a rebuild. Sizes come from
   * the bounds minus padding, and the grid is offset by the left and top padding.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    LOG.debug("onLayout(changed={}, left={}, top={}, right={}, bottom={})", changed, left, top, right,
        bottom);

    if (!changed && !layoutRequested) {
      return;
    }
    layoutRequested = false;

    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();

    int width = right - left - paddingLeft - paddingRight;
    int height = bottom - top - paddingTop - paddingBottom;

    Context context = getContext();
    LOG.debug("width = {} px = {} dp", width, DisplayUtils.pxToDp(context, width));
    LOG.debug("height = {} px = {} dp", height, DisplayUtils.pxToDp(context, height));

    // This is 15 with the default 1 to 9 range and no mini config.
    int numValues = getNumberOfButtons();
    layoutWithOrientation(width, height, numValues);

    layoutGrid(paddingLeft, paddingTop);

    // Read after layoutButtons, which may have hidden one of them in the 2x7 case.
    this.checkVisible = checkButton.getVisibility() == View.VISIBLE;
    this.pauseVisible = pauseButton.getVisibility() == View.VISIBLE;
  }

  /**
   * Expects the Bundle built by onSaveInstanceState, holding the superclass state under "s" and
   * the two visibility flags.
   */
  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    Bundle savedInstanceState = (Bundle) state;
    super.onRestoreInstanceState(savedInstanceState.getParcelable("s"));

    this.checkVisible = savedInstanceState.getBoolean("c");
    this.pauseVisible = savedInstanceState.getBoolean("p");
  }

  /**
   * Wraps the superclass state in a Bundle together with both visibility flags, so they survive
   * recreation.
   */
  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle outState = new Bundle();
    outState.putParcelable("s", super.onSaveInstanceState());

    outState.putBoolean("c", checkVisible);
    outState.putBoolean("p", pauseVisible);

    return outState;
  }

  /**
   * Drops every listener reference; the long-click hooks on the keys stay installed but now find
   * null listeners and report unhandled.
   */
  public void clearListeners() {
    this.valueListener = null;
    this.valueLongListener = null;

    this.undoListener = null;
    this.redoListener = null;
    this.checkListener = null;
    this.pencilListener = null;
    this.clearListener = null;
    this.clearLongListener = null;
    this.pauseListener = null;
  }

  public interface ValueListener {
    void onValueClick(int digit, boolean pencilMode);
  }

  public interface LongValueListener {
    boolean onValueLongClick(int digit, boolean pencilMode);
  }

  public interface ActionListener {
    void onClick();
  }

  public interface LongActionListener {
    boolean onLongClick();
  }

  /**
   * Fixed choice of keys for the single-row mini layout; numberOfButtons counts its action keys,
   * with undoRedo counting as two.
   */
  public static final class MiniConfig {
    final boolean undoRedo;
    final boolean clear;
    final boolean check;
    final boolean pencil;
    final boolean pause;
    final boolean values;
    final int numberOfButtons;

    private MiniConfig(Builder builder) {
      this.undoRedo = builder.undoRedo;
      this.clear = builder.clear;
      this.check = builder.check;
      this.pencil = builder.pencil;
      this.pause = builder.pause;
      this.values = builder.values;
      // For example, leaving out only pause gives 2 + 1 + 1 + 1 = 5.
      this.numberOfButtons = (undoRedo ? 2 : 0) + (clear ? 1 : 0) + (check ? 1 : 0)
          + (pencil ? 1 : 0) + (pause ? 1 : 0);
    }

    public static Builder builder() {
      return new Builder();
    }

    /**
     * Starts from the full row of keys; each call leaves its key out (undoRedo both undo and redo,
     * values all value keys).
     */
    public static final class Builder {
      boolean undoRedo = true;
      boolean clear = true;
      boolean check = true;
      boolean pencil = true;
      boolean pause = true;
      boolean values = true;

      private Builder() {
      }

      public MiniConfig build() {
        return new MiniConfig(this);
      }

      public Builder check() {
        check = false;
        return this;
      }

      public Builder clear() {
        clear = false;
        return this;
      }

      public Builder values() {
        values = false;
        return this;
      }

      public Builder pencil() {
        pencil = false;
        return this;
      }

      public Builder undoRedo() {
        undoRedo = false;
        return this;
      }

      public Builder pause() {
        pause = false;
        return this;
      }
    }
  }
}
