/*
 * Exposes three theme attribute ids from the generated R class under neutral constant names.
 */
package app.ids;

import com.mimevel.calcudoku.R;

public final class AttrIds {
    public static final int firstId      = R.attr.tapBgColor;
    public static final int secondId     = R.attr.tapColor;
    public static final int thirdId      = R.attr.tapRippleBgColor;
}
