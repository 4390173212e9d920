package app.puzzle;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The optional third part of a puzzle line: one character per cage, in the order of the cages'
 * first cells, a palette index ('0'-'9') or '.' for no colour.
 */
public final class CageColors {
    private CageColors() {
    }

    public static void apply(Board board, String colors) {
        final List<Cage> cages = board.getCages().stream()
                .sorted((a, b) -> a.first().compareTo(b.first()))
                .collect(Collectors.toList());
        if (colors.length() != cages.size()) {
            throw new IllegalArgumentException(colors);
        }
        for (int i = 0; i < cages.size(); i++) {
            final char c = colors.charAt(i);
            for (var position : cages.get(i).positions) {
                board.getCell(position).colorIndex = c == '.' ? -1 : Character.digit(c, 10);
            }
        }
    }
}
