package shape;

import android.graphics.Path;

import com.mimevel.util.Position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outline of a set of grid cells: one closed loop per boundary, walked with the cells on the
 * right (clockwise on screen), as lattice corners (x = column, y = row).
 */
public final class Move {
    private final List<List<int[]>> loops;

    private Move(List<List<int[]>> loops) {
        this.loops = loops;
    }

    public static Move of(Collection<Position> cells) {
        final Set<Position> set = new HashSet<>(cells);
        // Each free side of a cell, directed so that the cell lies on its right.
        final Map<Long, List<int[]>> edges = new HashMap<>();
        for (Position p : set) {
            final int x = p.column;
            final int y = p.row;
            if (!set.contains(Position.of(y - 1, x))) addEdge(edges, x, y, x + 1, y);
            if (!set.contains(Position.of(y, x + 1))) addEdge(edges, x + 1, y, x + 1, y + 1);
            if (!set.contains(Position.of(y + 1, x))) addEdge(edges, x + 1, y + 1, x, y + 1);
            if (!set.contains(Position.of(y, x - 1))) addEdge(edges, x, y + 1, x, y);
        }

        final List<List<int[]>> loops = new ArrayList<>();
        while (!edges.isEmpty()) {
            final List<int[]> loop = new ArrayList<>();
            int[] edge = takeEdge(edges, edges.keySet().iterator().next(), null);
            final int startX = edge[0];
            final int startY = edge[1];
            while (true) {
                loop.add(edge);
                if (edge[2] == startX && edge[3] == startY) {
                    break;
                }
                edge = takeEdge(edges, key(edge[2], edge[3]), edge);
            }
            loops.add(corners(loop));
        }
        return new Move(loops);
    }

    /**
     * The outline in pixels. offset (in cells) moves every side outward, or inward when negative;
     * corners are rounded with a radius of cornerFraction cells.
     */
    public Path toPath(float offset, float cornerFraction, float cellSize) {
        final Path path = new Path();
        for (List<int[]> loop : loops) {
            final int n = loop.size();
            final float[] xs = new float[n];
            final float[] ys = new float[n];
            for (int i = 0; i < n; i++) {
                final int[] in = loop.get((i + n - 1) % n);
                final int[] out = loop.get(i);
                // The outward normal of a side running (dx, dy) is (dy, -dx).
                xs[i] = (out[0] + offset * (Integer.signum(in[3] - in[1]) + Integer.signum(out[3] - out[1]))) * cellSize;
                ys[i] = (out[1] - offset * (Integer.signum(in[2] - in[0]) + Integer.signum(out[2] - out[0]))) * cellSize;
            }
            for (int i = 0; i < n; i++) {
                final int prev = (i + n - 1) % n;
                final int next = (i + 1) % n;
                final float r = Math.min(cornerFraction * cellSize,
                        Math.min(distance(xs, ys, i, prev), distance(xs, ys, i, next)) / 2);
                final float ax = toward(xs[i], xs[prev], r, distance(xs, ys, i, prev));
                final float ay = toward(ys[i], ys[prev], r, distance(xs, ys, i, prev));
                if (i == 0) {
                    path.moveTo(ax, ay);
                } else {
                    path.lineTo(ax, ay);
                }
                path.quadTo(xs[i], ys[i], toward(xs[i], xs[next], r, distance(xs, ys, i, next)),
                        toward(ys[i], ys[next], r, distance(xs, ys, i, next)));
            }
            path.close();
        }
        return path;
    }

    private static float distance(float[] xs, float[] ys, int i, int j) {
        return (float) Math.hypot(xs[j] - xs[i], ys[j] - ys[i]);
    }

    private static float toward(float from, float to, float r, float length) {
        return length == 0 ? from : from + (to - from) * r / length;
    }

    private static long key(int x, int y) {
        return (long) x << 32 | (y & 0xffffffffL);
    }

    private static void addEdge(Map<Long, List<int[]>> edges, int x0, int y0, int x1, int y1) {
        edges.computeIfAbsent(key(x0, y0), k -> new ArrayList<>()).add(new int[]{x0, y0, x1, y1});
    }

    /**
     * Where two loops touch at a corner, the right turn is taken, so cells meeting only at a
     * corner get separate loops.
     */
    private static int[] takeEdge(Map<Long, List<int[]>> edges, long at, int[] previous) {
        final List<int[]> list = edges.get(at);
        int[] edge = list.get(0);
        if (previous != null && list.size() > 1) {
            for (int[] e : list) {
                // Right turn on screen: cross product of (previous, e) is positive with y down.
                final int cross = (previous[2] - previous[0]) * (e[3] - e[1]) - (previous[3] - previous[1]) * (e[2] - e[0]);
                if (cross > 0) {
                    edge = e;
                }
            }
        }
        list.remove(edge);
        if (list.isEmpty()) {
            edges.remove(at);
        }
        return edge;
    }

    /**
     * Joins straight runs, so each side ends at a corner.
     */
    private static List<int[]> corners(List<int[]> loop) {
        final List<int[]> sides = new ArrayList<>();
        for (int[] e : loop) {
            final int[] last = sides.isEmpty() ? null : sides.get(sides.size() - 1);
            if (last != null && Integer.signum(last[2] - last[0]) == e[2] - e[0] && Integer.signum(last[3] - last[1]) == e[3] - e[1]) {
                last[2] = e[2];
                last[3] = e[3];
            } else {
                sides.add(e.clone());
            }
        }
        final int[] first = sides.get(0);
        final int[] last = sides.get(sides.size() - 1);
        if (sides.size() > 1 && Integer.signum(last[2] - last[0]) == Integer.signum(first[2] - first[0])
                && Integer.signum(last[3] - last[1]) == Integer.signum(first[3] - first[1])) {
            first[0] = last[0];
            first[1] = last[1];
            sides.remove(sides.size() - 1);
        }
        return sides;
    }
}
