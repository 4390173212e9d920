package app.candidates;

/**
 * A bounding box of cells: top and left are the first row and column, bottom and right are one past
 * the last.
 */
public final class Bounds {
    public final int top;
    public final int left;
    public final int bottom;
    public final int right;

    public Bounds(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }
}
