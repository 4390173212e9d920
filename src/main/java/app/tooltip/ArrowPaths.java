package app.tooltip;

import android.graphics.Path;

/**
 * Arrow shapes for tooltips, in dp, with the tip at (0, 0) pointing up.
 */
public final class ArrowPaths {
    private ArrowPaths() {}

    public static Path createDefaultArrow(float widthDp) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(widthDp / 2, widthDp / 2);
        path.lineTo(-widthDp / 2, widthDp / 2);
        path.close();
        return path;
    }
}
