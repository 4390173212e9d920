package format;

import android.content.Context;

import com.mimevel.calcudoku.R;

/**
 * Display names of the puzzle sizes ("05x05") and levels ("l3") found under assets/puzzles.
 */
public final class LevelFormat {

    private LevelFormat() {}

    /**
     * "l3" gives 3.
     */
    public static int parseLevel(String level) {
        return Integer.parseInt(level.substring(1));
    }

    /**
     * "05x05" gives "5×5".
     */
    public static CharSequence sizeTitle(String puzzleSize) {
        String[] sides = puzzleSize.split("x");
        return Integer.parseInt(sides[0]) + "×" + Integer.parseInt(sides[1]);
    }

    public static String levelTitle(Context context, String level) {
        return context.getString(R.string.level_title, parseLevel(level));
    }
}
