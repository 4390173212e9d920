package app.puzzle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the colours part of a puzzle line: one character per cage, in the board's cage order
 * (by first cell), giving the palette index as 0-9 then A-Z; '.' leaves a cage uncoloured.
 */
public final class CageColors {
    private CageColors() {
    }

    public static void apply(Board board, String encoded) {
        if (encoded.length() != board.getDiagonalRegions().size()) {
            throw new IllegalArgumentException("Colors: " + encoded);
        }
        Map<Cage, Integer> colors = new HashMap<>();
        Iterator<Cage> cages = board.getDiagonalRegions().iterator();
        for (char c : encoded.toCharArray()) {
            Cage cage = cages.next();
            if (c >= '0' && c <= '9') {
                colors.put(cage, c - '0');
            } else if (c >= 'A' && c <= 'Z') {
                colors.put(cage, c - 'A' + 10);
            } else if (c != '.') {
                throw new IllegalArgumentException("Colors: " + encoded);
            }
        }
        board.setCageColors(colors);
    }
}
