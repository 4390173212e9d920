/*
 * Builds a puzzle's size and name texts from its uri path. The first NNxNN match becomes a size
 * title, and a path ending in /l plus digits becomes a localized level name that includes the
 * uri's version.
 */
package text;

import android.content.Context;

import app.belrara.PuzzleUri;

import com.mimevel.calcudoku.R;

import format.LevelFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row labels of a game list, from the uri ".../NNxNN/lL" and line: "5×5", "Level 1 #3".
 */
public final class PuzzleText {
    private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");
    private static final Pattern LEVEL = Pattern.compile("/l(\\d+)$");

    private PuzzleText() {}

    public static String getSizeText(PuzzleUri uri) {
        Matcher m = SIZE.matcher(uri.path);
        return m.find() ? LevelFormat.sizeTitle(m.group()).toString() : "";
    }

    public static String getDisplayName(Context context, PuzzleUri uri) {
        Matcher m = LEVEL.matcher(uri.path);
        // Paths without the level suffix fall back to the uri's last segment.
        return m.find() ? context.getString(R.string.puzzle_display_name, Integer.parseInt(m.group(1)), uri.version)
                : uri.getLastSegment();
    }
}
