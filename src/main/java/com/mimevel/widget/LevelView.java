/*
 * Custom view that draws a staircase of bars: columnCount bars of rising size, with the first
 * rowCount filled in filledColor and the rest in emptyColor, and both counts lowered by one when
 * reversed is set. Style attributes are read once in the constructor; setLevel changes the counts
 * and requests a redraw, and onDraw picks the vertical or horizontal layout inside the padded
 * area.
 */
package com.mimevel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.mimevel.calcudoku.R;

/**
 * A widget that can be used to indicate a level.
 */
public class LevelView extends View {

    private final boolean reversed;
    private final boolean vertical;
    private final int filledColor;
    private final int emptyColor;
    private int rowCount = 2;
    private int columnCount = 4;

    public LevelView(Context context, AttributeSet attrs) {
        // Uses the levelViewStyle theme attribute as the default style source.
        this(context, attrs, R.attr.levelViewStyle);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LevelView, defStyleAttr, 0);
        reversed = a.getBoolean(R.styleable.LevelView_reversed, false);
        vertical = a.getBoolean(R.styleable.LevelView_vertical, false);
        filledColor = a.getColor(R.styleable.LevelView_filled_color, Color.WHITE);
        emptyColor = a.getColor(R.styleable.LevelView_empty_color, Color.BLACK);
        a.recycle();
    }

    private void applyMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    public void setLevel(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        invalidate();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // These are counts of bars, whatever the field names say: e.g. setLevel(2, 4) with
        // reversed gives three bars, one of them filled.
        int total = reversed ? columnCount - 1 : columnCount;
        int filled = reversed ? rowCount - 1 : rowCount;

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int p = paddingLeft + paddingRight;
        final int q = paddingTop + paddingBottom;

        final int w = getWidth() - p;
        final int h = getHeight() - q;

        // Padding is applied by shifting the canvas, and the shift is undone after drawing so
        // later drawing on this canvas is not offset.
        final boolean translate = paddingLeft != 0 || paddingTop != 0;

        if (translate) {
            canvas.translate(paddingLeft, paddingTop);
        }

        if (vertical) {
            drawBarsVertical(canvas, w, h, total, filled);
        } else {
            drawBarsHorizontal(canvas, w, h, total, filled);
        }

        if (translate) {
            canvas.translate(-paddingLeft, -paddingTop);
        }
    }

    private void drawBarsVertical(Canvas canvas, int w, int h, int total, int filled) {
        // The gap is a fifth of a bar width when bars and gaps share the width, with a minimum of
        // 1 px; e.g. width 100 with four bars gives 100 / 4.6 * 0.2, rounded to 4, leaving 88, so
        // each bar is 22 wide and, at height 100, the bars are 25, 50, 75 and 100 tall.
        final int h_gap = Math.round(Math.max(w / (total + (total - 1) * 0.2f) * 0.2f, 1));
        w -= (total - 1) * h_gap;
        // Less than one pixel per bar, so nothing is drawn.
        if (w < total) {
            return;
        }
        // Every bar reaches down to the bottom edge
        final int bottom = h;
        int x = 0;
        int y = h;
        int n = total;
        for (int i = 0; i < total; ++i, --n) {
            int color = i < filled ? filledColor : emptyColor;

            // Dividing what remains by the bars still to draw spreads the rounding error across
            // bars instead of piling it onto the last one.
            int dx = Math.round(w / (float) n);
            int dy = Math.round(h / (float) n);

            y -= dy;

            // drawColor fills only the clip; save and restore stop each clip from narrowing the
            // next bar's.
            canvas.save();
            canvas.clipRect(x, y, x + dx, bottom);
            canvas.drawColor(color);
            canvas.restore();

            x += dx + h_gap;
            w -= dx;
            h -= dy;
        }
    }

    private void drawBarsHorizontal(Canvas canvas, int w, int h, int total, int filled) {
        // Every bar reaches to the right edge; the first one starts at the bottom edge
        final int right = w;
        final int bottom = h;
        // Same gap rule along the height; e.g. 100 x 100 with four bars gives a gap of 4, a bar
        // height of 22, and widths of 100, 75, 50 and 25, as each higher bar starts 25 px further
        // right.
        final int v_gap = Math.round(Math.max(h / (total + (total - 1) * 0.2f) * 0.2f, 1));
        h -= (total - 1) * v_gap;
        if (h < total) {
            return;
        }
        int x = 0;
        int y = bottom;
        int n = total;
        for (int i = 0; i < total; ++i, --n) {
            int color = i < filled ? filledColor : emptyColor;

            int dx = Math.round(w / (float) n);
            int dy = Math.round(h / (float) n);

            canvas.save();
            canvas.clipRect(x, y - dy, right, y);
            canvas.drawColor(color);
            canvas.restore();

            x += dx;
            y -= dy + v_gap;
            w -= dx;
            h -= dy;
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // The content is a square of the smaller available side, with 300 px for an unspecified
        // axis; e.g. width exactly 400 and height at most 600, with no padding, measures 400 by
        // 400.
        int dimension = Math.min(
                widthMode == MeasureSpec.UNSPECIFIED ? 300 : widthSize - paddingHorizontal,
                heightMode == MeasureSpec.UNSPECIFIED ? 300 : heightSize - paddingVertical);
        applyMeasuredSize(
                widthMode == MeasureSpec.EXACTLY ? widthSize : dimension + paddingHorizontal,
                heightMode == MeasureSpec.EXACTLY ? heightSize : dimension + paddingVertical);
    }
}
