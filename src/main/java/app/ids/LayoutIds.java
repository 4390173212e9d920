/*
 * Re-exports two layout resource ids from R under neutral names.
 */
package app.ids;

import com.mimevel.calcudoku.R;

public final class LayoutIds {
    public static final int firstLayoutId    = R.layout.loader;
    public static final int secondLayoutId   = R.layout.loading;
}
