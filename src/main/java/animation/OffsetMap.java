/*
 * Keeps, for each pointer, a start and end Offset plus a start time, and get eases between them on
 * the animation clock until duration has passed.
 */
package animation;

import android.view.animation.AnimationUtils;

import game.GameRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * An offset per pointer that glides to each new offset; the first one is taken at once.
 */
public final class OffsetMap<P> {
    private final Map<P, Offset[]> offsets = new HashMap<>();
    private final Map<P, Long> startTimes = new HashMap<>();
    private final long duration;

    public OffsetMap(int duration) {
        this.duration = duration;
    }

    public void set(P pointer, Offset offset) {
        // Read before the map changes, so a new target glides from wherever the pointer is drawn
        // now. A pointer with no entry starts at the target and does not move.
        final Offset current = get(pointer);
        offsets.put(pointer, new Offset[]{current == null ? offset : current, offset});
        // Every set restarts the clock, even when the offset is unchanged.
        startTimes.put(pointer, AnimationUtils.currentAnimationTimeMillis());
    }

    public Offset get(P pointer) {
        final Offset[] o = offsets.get(pointer);
        if (o == null) {
            return null;
        }
        final float t = (AnimationUtils.currentAnimationTimeMillis() - startTimes.get(pointer)) / (float) duration;
        if (t >= 1) {
            return o[1];
        }
        final float f = GameRecord.DECELERATE.getInterpolation(t);
        // While gliding, each call builds a new Offset; once done, the stored end is returned.
        return new Offset(o[0].dx + (o[1].dx - o[0].dx) * f, o[0].dy + (o[1].dy - o[0].dy) * f);
    }

    public void remove(P pointer) {
        offsets.remove(pointer);
        startTimes.remove(pointer);
    }

    public boolean hasEntries() {
        return !offsets.isEmpty();
    }
}
