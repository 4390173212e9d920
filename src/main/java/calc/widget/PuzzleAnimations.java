/*
 * Schedules per-cell CellFlare effects on a PuzzleBoardView so that a highlight spreads across the
 * board. Each routine picks a start time, a duration and a colour for every cell and hands the
 * flare to view.addEffect. The spread comes only from later start times, not from any timer kept
 * here. animateRipple chooses between a neighbour-by-neighbour flood and a radial ripple that
 * folds back at the board edges.
 */
package calc.widget;

import android.view.animation.AccelerateInterpolator;

import app.puzzle.Board;

import com.mimevel.util.ArgbColor;
import com.mimevel.util.Position;

import game.GameRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

final class PuzzleAnimations {

    private static void addIfPresent(Position position, Set<Position> result, Set<Position> mask) {
        if (mask.contains(position))
            result.add(position);
    }

    /**
     * Euclidean distance in cells; a null origin gives 0, so every flare then starts at once.
     */
    private static double distance(Position a, Position b) {
        if (a == null)
            return 0;

        var dr = a.row - b.row;
        var dc = a.column - b.column;
        return Math.sqrt(dr * dr + dc * dc);
    }

    /**
     * Scales only the top alpha byte and keeps the RGB bits: alpha 0x80 with scale 0.5 becomes
     * 0x40.
     */
    private static int withAlphaScale(int color, float alphaScale) {
        int alpha = (color >>> 24);
        alpha = Math.round(alpha * alphaScale);
        color &= 0xffffff;
        color |= (alpha << 24);
        return color;
    }

    public static void animateRippleByDistance(Board board, PuzzleBoardView view, Position position, Set<Position> affectedCells) {
        long now = System.currentTimeMillis();
        int color = view.style.selectedTextColor;
        // Mean of width and height; on a 9×9 board a cell 9 away starts 150 ms after the origin.
        float totalSize = (board.getWidth() + board.getHeight()) / 2f;

        var duration = 400L;
        var delayFactor = 150f;

        for (var p : affectedCells) {
            var flare = CellFlare.create(Math.round(now + delayFactor * (distance(position, p) / totalSize)), duration)
                    .withColor(color)
                    .withInterpolator(GameRecord.DECELERATE)
                    .build();
            view.addEffect(p, flare);
        }
    }

    public static void animateRippleSlow(Board board, PuzzleBoardView view, Position position, Set<Position> affectedCells) {
        long now = System.currentTimeMillis();
        int color = view.style.selectedTextColor;
        float totalSize = (board.getWidth() + board.getHeight()) / 2f;

        var totalDuration = 400L;
        // Milliseconds per cell of distance: 400/9 ≈ 44.4 on a 9×9 board, which gives flares of
        // 356 ms.
        var delayFactor = (float) totalDuration / totalSize;

        var flareDuration = Math.round(8 * delayFactor);

        for (var p : affectedCells) {
            var flare = CellFlare.create(Math.round(now + distance(position, p) * delayFactor), flareDuration)
                    .withColor(color)
                    .build();
            view.addEffect(p, flare);
        }
    }

    private static void animateFloodWaves(Board board, PuzzleBoardView view, Position position) {
        long now = System.currentTimeMillis();
        int color = view.style.selectedTextColor;
        var interpolator = new AccelerateInterpolator();

        // Only editable cells can be reached; the start position seeds the first wave even when it
        // is not one of them.
        var unvisited = board.getEditableCells().stream().map(Board.Cell::getPosition).collect(Collectors.toSet());
        Set<Position> step = Collections.singleton(position);
        var steps = new ArrayList<Set<Position>>();

        // flood step by step in waves
        while (!unvisited.isEmpty() && !step.isEmpty()) {
            steps.add(step);
            // Removing the current wave before expanding it keeps its cells from being added again
            // as neighbours of each other.
            unvisited.removeAll(step);

            // The next wave holds the unvisited editable 4-neighbours; a cell not linked to the
            // start this way never joins a wave and gets no flare.
            var newStep = new HashSet<Position>();
            for (var p : step) {
                addIfPresent(p.up(), newStep, unvisited);
                addIfPresent(p.down(), newStep, unvisited);
                addIfPresent(p.left(), newStep, unvisited);
                addIfPresent(p.right(), newStep, unvisited);
            }
            step = newStep;
        }

        var stepCount = steps.size();
        var totalDuration = 600.0;
        var growth = 1.1892;

        // With 5 waves, 1.1892^-4 ≈ 0.5, so the waves start 600 × 0.5 / 5 = 60 ms apart and each
        // flare lasts 360 ms.
        var delayFactor = totalDuration * (1 - Math.pow(growth, 1 - stepCount)) / stepCount;
        var flareDuration = Math.round(6.0 * delayFactor);

        for (int i = 0, n = steps.size(); i < n; i++) {
            var epoch = Math.round(now + i * delayFactor);
            // Alpha falls from full on the first wave to half on the last, and the drop speeds up
            // toward the end.
            var alphaTransform = 1 - 0.5f * interpolator.getInterpolation((float) i / (n - 1));
            var transformedColor = withAlphaScale(color, alphaTransform);
            var flare = CellFlare.create(epoch, flareDuration)
                    .withColor(transformedColor)
                    .build();
            for (var p : steps.get(i)) {
                view.addEffect(p, flare);
            }
        }
    }

    public static void animateFlash(PuzzleBoardView view, Set<Position> positions) {
        long now = System.currentTimeMillis();
        int color = view.style.selectedTextColor;
        var alpha = 0.75f;
        // (int)(0.75 × 256) = 192 is passed as the alpha scale; every flare starts now and lasts
        // 300 ms.
        int transformedColor = ArgbColor.withScaledAlpha(color, (int) (alpha * 256));
        for (var p : positions) {
            var flare = CellFlare.create(now, 300)
                    .withColor(transformedColor)
                    .build();
            view.addEffect(p, flare);
        }
    }

    /**
     * Folds a coordinate that lies off the board back onto it, as a mirror at each edge would, and
     * counts the folds.
     */
    private static final class ReflectingMapper {
        private final int width;
        private final int height;
        private int bounceCount;

        public ReflectingMapper(int width, int height) {
            this.width = width;
            this.height = height;
        }

        private int reflectCoordinate(int value, int limit) {
            while (true) {
                if (value < 0) {
                    // Mirrors about the -0.5 edge: -1 becomes 0 and -3 becomes 2.
                    value = -1 - value;
                    bounceCount++;
                } else if (value >= limit) {
                    // Mirrors about limit-0.5: limit becomes limit-1 and limit+2 becomes limit-3;
                    // the loop repeats until the value is in range and counts every fold.
                    value = 2 * limit - value - 1;
                    bounceCount++;
                } else {
                    return value;
                }
            }
        }

        public Position reflect(Position p) {
            // The count restarts on each call and adds up the folds of both coordinates; each
            // coordinate is folded against the limit passed for it.
            bounceCount = 0;
            return Position.of(reflectCoordinate(p.column, height), reflectCoordinate(p.row, width));
        }

        /**
         * Reports the folds from the most recent reflect call, so it must be read before the next
         * reflect.
         */
        static int getBounceCount(ReflectingMapper mapper) {
            return mapper.bounceCount;
        }
    }

    /**
     * Kakuro, whose editable cells do not fill the rectangle, floods through cell neighbours. The
     * full-grid variants get the radial ripple,
     * which reflects at the edges.
     */
    public static void animateRipple(Board board, PuzzleBoardView view, Position position) {
        if (board.getVariant().isKakuro())
            animateFloodWaves(board, view, position);
        else
            animateRadialRipple(board, view, position);
    }

    private static void animateRadialRipple(Board board, PuzzleBoardView view, Position center) {
        long now = System.currentTimeMillis();
        int color = view.style.selectedTextColor;
        int w = board.getWidth();
        int h = board.getHeight();
        // On a 9×9 board, 9 × 1.5 = 13.5 rounds to 14 cells, so each flare lasts 4500/14 = 321 ms.
        int boundingRadius = Math.round((w + h) / 2f * 1.5f);

        var delayDuration = 900;
        var totalDuration = 4500L;

        var flareDuration = totalDuration / boundingRadius;

        var interpolator = new AccelerateInterpolator();
        var mapper = new ReflectingMapper(w, h);

        // Scans a square of offsets and keeps only those inside the disc; offsets past an edge
        // fold back inside, so one cell can get several flares, the folded ones as fainter echoes.
        for (int i = -boundingRadius; i <= boundingRadius; i++) {
            for (int j = -boundingRadius; j <= boundingRadius; j++) {
                double distance = Math.sqrt(i * i + j * j);
                double distanceFactor = distance / boundingRadius;

                if (distanceFactor > 1)
                    continue;

                Position p = mapper.reflect(Position.of(center.column + i, center.row + j));
                int bounces = ReflectingMapper.getBounceCount(mapper);

                // Only editable cells get a flare.
                if (!board.getCell(p).isEditable())
                    continue;

                var transformedColor = color;
                // Alpha fades toward the rim, and each fold multiplies it by 0.333 again, so two
                // folds leave about 11%.
                transformedColor = withAlphaScale(transformedColor, 1 - interpolator.getInterpolation((float) distanceFactor));
                if (bounces > 0)
                    transformedColor = withAlphaScale(transformedColor, (float) Math.pow(0.333f, bounces));
                // Offset (3,4) lies 5 cells out, and 5/14 ≈ 0.357 of 900 ms starts its flare about
                // 321 ms later.
                var epoch = Math.round(now + distanceFactor * delayDuration);
                var flare = CellFlare.create(epoch, flareDuration)
                        .withColor(transformedColor)
                        .build();
                view.addEffect(p, flare);
            }
        }
    }
}
