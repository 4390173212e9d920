/*
 * Classifies a board by flags derived from its regions, cages and rules, and names the puzzle
 * family from those flags. of reads the board once, the is... methods combine the flags, and
 * toString tries the families from most to least specific.
 */
package app.puzzle;

import java.util.Set;

public final class PuzzleType {
    private final boolean latin;
    private final boolean regions;
    private final boolean cages;
    private final boolean boxes;
    private final boolean restrictions;

    public PuzzleType(boolean latin, boolean regions, boolean cages, boolean boxes, boolean restrictions) {
        this.latin = latin;
        this.regions = regions;
        this.cages = cages;
        this.boxes = boxes;
        this.restrictions = restrictions;
    }

    /**
     * regions records whether any box regions exist, and cages whether any cages exist.
     * boxes requires the box regions to form a full group.
     */
    static PuzzleType of(Board board) {
        boolean latin = checkLatin(board);
        boolean regions = !board.getBoxRegions().isEmpty();
        boolean cages = !board.getCages().isEmpty();
        boolean boxes = checkRegions(board);
        boolean restrictions = board.getRules().contains(Variant.RESTRICTIONS);
        return new PuzzleType(latin, regions, cages, boxes, restrictions);
    }

    private static boolean checkRegions(Board board) {
        return checkGroup(board, board.getBoxRegions());
    }

    private static boolean checkLatin(Board board) {
        return checkGroup(board, board.getRowRegions()) && checkGroup(board, board.getColumnRegions());
    }

    /**
     * A group qualifies only on a square board with as many regions as the board is wide, each
     * accepted by board.isSumRegion; a 9x9 board needs nine such regions.
     */
    private static boolean checkGroup(Board board, Set<Cage> cages) {
        return board.getWidth() == board.getHeight() && board.getWidth() == cages.size() &&
                cages.stream().allMatch(cage -> board.isSumRegion(cage));
    }

    public boolean isCalcudoku() {
        // Latin with cages but without a box group, which keeps it apart from a killer sudoku.
        return latin && !boxes && cages;
    }

    public boolean getCages() {
        return cages;
    }

    public boolean isKakuro() {
        // No latin structure, no box regions and no cages.
        return !latin && !regions && !cages;
    }

    public boolean isKiller() {
        return isSudoku() && cages;
    }

    /**
     * True when the puzzle has Kropki restrictions between neighbours.
     */
    public boolean hasRestrictions() {
        return restrictions;
    }

    public boolean getLatin() {
        return latin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PuzzleType that = (PuzzleType) o;

        if (latin != that.latin) return false;
        if (regions != that.regions) return false;
        if (cages != that.cages) return false;
        return boxes == that.boxes;
    }

    public boolean isSudoku() {
        return latin && boxes;
    }

    @Override
    public int hashCode() {
        int result = (latin ? 1 : 0);
        result = 31 * result + (regions ? 1 : 0);
        result = 31 * result + (cages ? 1 : 0);
        result = 31 * result + (boxes ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Killer is tested before sudoku because every killer also satisfies isSudoku.
        if (isKiller())
            return "KILLER";
        if (isSudoku())
            return "SUDOKU";
        if (isCalcudoku())
            return "CALCUDOKU";
        // A latin grid that reaches here has neither a box group nor cages.
        if (getLatin())
            return "LATIN_SQUARE";
        if (isKakuro())
            return "KAKURO";
        return "UNKNOWN";
    }
}
