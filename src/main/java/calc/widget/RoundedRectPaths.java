/*
 * Builds an Android Path for a rectangle whose corners can each be rounded or square. A radius of
 * zero or less gives a plain rectangle whatever the flags; four rounded corners use addRoundRect;
 * any other mix is traced clockwise corner by corner.
 */
package calc.widget;

import android.graphics.Path;

class RoundedRectPaths {

    static Path roundRectPath(float left, float top, float right, float bottom, float radius,
                              boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        final Path path = new Path();
        if (radius > 0) {
            if (topLeft && topRight && bottomLeft && bottomRight) {
                path.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW);
            } else {
                addRoundCorners(path, left, top, right, bottom, radius, topLeft, topRight, bottomLeft, bottomRight);
            }
        } else {
            path.addRect(left, top, right, bottom, Path.Direction.CW);
        }
        return path;
    }

    private static void addRoundCorners(Path path, float left, float top, float right, float bottom, float radius,
                                        boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        // d is the corner oval's diameter, capped by the shorter side; radius 10 on a 30 by 12
        // rectangle gives d 12, so the corner radius is 6.
        final float d = Math.min(radius * 2, Math.min(right - left, bottom - top));

        // Each arcTo with forceMoveTo false joins its start to the previous point with a line; on
        // the empty path it begins the contour.
        if (topLeft) {
            path.arcTo(left, top, left + d, top + d, 180, 90, false);
        } else {
            path.moveTo(left, top);
        }

        if (topRight) {
            path.arcTo(right - d, top, right, top + d, 270, 90, false);
        } else {
            path.lineTo(right, top);
        }

        if (bottomRight) {
            path.arcTo(right - d, bottom - d, right, bottom, 0, 90, false);
        } else {
            path.lineTo(right, bottom);
        }

        if (bottomLeft) {
            path.arcTo(left, bottom - d, left + d, bottom, 90, 90, false);
        } else {
            path.lineTo(left, bottom);
        }

        path.close();
    }
}
