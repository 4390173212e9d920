/*
 * Re-exports three view resource ids from R under neutral constant names for use by other
 * packages.
 */
package app.ids;

import com.mimevel.calcudoku.R;

public final class ViewIds {
    public static final int firstViewId     = R.id.loading_container;
    public static final int secondViewId    = R.id.loading_progress;
    public static final int thirdViewId     = R.id.tap;
}
