/*
 * Builds a game title from the size and level at the end of a puzzle uri's path plus its version,
 * falling back to the last path segment when the path has no such ending.
 */
package puzzleinfo;

import android.content.Context;

import app.belrara.PuzzleUri;

import com.mimevel.calcudoku.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The title of a game, from its uri ".../NNxNN/lL" and line: "5×5 level 1 #3".
 */
public final class PuzzleTitles {
    /**
     * Anchored at the end: a path ending in 05x05/l3 yields the groups 05, 05 and 3.
     */
    private static final Pattern SIZE_LEVEL = Pattern.compile("(\\d+)x(\\d+)/l(\\d+)$");

    private PuzzleTitles() {
    }

    public static String titleFor(Context context, PuzzleUri uri) {
        final Matcher m = SIZE_LEVEL.matcher(uri.path);
        if (!m.find()) {
            return uri.getLastSegment();
        }
        // parseInt drops leading zeros, so 05 shows as 5.
        return context.getString(R.string.game_title, Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), uri.version);
    }
}
