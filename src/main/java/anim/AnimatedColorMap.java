/*
 * Keeps, for each key, the colour a glide starts from, the colour it ends at and its start time.
 * get blends these on the animation clock, so callers redraw until isAnimating turns false. put
 * starts each glide from the colour shown at that moment, so a new target given mid-glide carries
 * on smoothly.
 */
package anim;

import android.animation.TimeInterpolator;
import android.view.animation.AnimationUtils;

import game.GameRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * An ARGB colour per key that glides to each new colour it is given; a new key starts from
 * transparent.
 */
public class AnimatedColorMap<K> {
    /**
     * Protected so subclasses such as PointerMap can end or drop a key's glide directly.
     */
    protected final Map<K, Entry> entries = new HashMap<>();
    private final long duration;
    private final TimeInterpolator interpolator;

    public AnimatedColorMap() {
        this(200, GameRecord.DECELERATE);
    }

    public AnimatedColorMap(int duration) {
        this(duration, GameRecord.DECELERATE);
    }

    public AnimatedColorMap(TimeInterpolator interpolator) {
        this(200, interpolator);
    }

    private AnimatedColorMap(int duration, TimeInterpolator interpolator) {
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public void put(K key, int color) {
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry();
            entries.put(key, e);
        } else if (e.to == color) {
            return;
        }
        // For a new key the fresh entry has to 0 and start 0, so get returns 0 (transparent) as
        // the starting colour.
        e.from = get(key);
        e.to = color;
        e.start = now();
    }

    public int get(K key) {
        final Entry e = entries.get(key);
        if (e == null) {
            return 0;
        }
        // Elapsed time as a fraction of duration: with 200 ms, 100 ms in gives 0.5 before
        // interpolation.
        final float t = (now() - e.start) / (float) duration;
        return t >= 1 ? e.to : blend(e.from, e.to, interpolator.getInterpolation(t));
    }

    public boolean isAnimating() {
        final long now = now();
        for (Entry e : entries.values()) {
            // An entry whose two ends match counts as still, even inside its time window.
            if (e.from != e.to && now - e.start < duration) {
                return true;
            }
        }
        return false;
    }

    public void finishAnimations() {
        for (Entry e : entries.values()) {
            e.from = e.to;
        }
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Channel by channel; a transparent end takes the colour of the other end, so a fade does not
     * pass through black.
     */
    private static int blend(int from, int to, float t) {
        // For example, from 0x00000000 to 0xFFFF0000 turns from into 0x00FF0000, so only alpha
        // changes and the red stays put.
        if (from >>> 24 == 0) {
            from = to & 0xffffff;
        }
        if (to >>> 24 == 0) {
            to = from & 0xffffff;
        }
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final int a = (from >>> shift) & 0xff;
            final int b = (to >>> shift) & 0xff;
            // Each of the four bytes, alpha included, is rounded separately: alpha 0 to 255 at t
            // 0.5 gives round(127.5) = 128.
            result |= Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }

    private static long now() {
        return AnimationUtils.currentAnimationTimeMillis();
    }

    protected static final class Entry {
        public int from;
        public int to;
        long start;
    }
}
