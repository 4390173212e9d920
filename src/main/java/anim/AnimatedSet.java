/*
 * Stores, for each key, a start and target fraction and a start time, and get eases between them
 * on the animation clock. A key that leaves the set keeps its entry and is still iterated while it
 * fades to 0. finishAnimations is what finally drops it.
 */
package anim;

import android.animation.TimeInterpolator;
import android.view.animation.AnimationUtils;

import game.GameRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set whose members fade: each key's fraction animates toward 1 while it is in the set and
 * toward 0 once it leaves.
 */
public class AnimatedSet<K> implements Iterable<K> {
    /**
     * Index 0 is the fraction a fade starts from, and index 1 is its target, 0 or 1.
     */
    private final Map<K, float[]> fractions = new HashMap<>();
    private final Map<K, Long> startTimes = new HashMap<>();
    private final long duration;
    private final TimeInterpolator interpolator = GameRecord.DECELERATE;

    public AnimatedSet() {
        this(200);
    }

    public AnimatedSet(int duration) {
        this.duration = duration;
    }

    /**
     * Starts the key toward 1 (included) or 0 from its present fraction.
     */
    public void set(K key, boolean included) {
        final float target = included ? 1 : 0;
        final float[] f = fractions.get(key);
        if (f == null) {
            if (included) {
                fractions.put(key, new float[]{0, 1});
                startTimes.put(key, now());
            }
            // Excluding a key that was never added leaves nothing behind, so get keeps returning 0
            // for it.
            return;
        }
        if (f[1] != target) {
            // Starts from the value shown now, so reversing partway, say at 0.6, fades back down
            // from 0.6 instead of jumping.
            f[0] = get(key);
            f[1] = target;
            startTimes.put(key, now());
        }
    }

    public float get(K key) {
        final float[] f = fractions.get(key);
        if (f == null) {
            return 0;
        }
        final float t = (now() - startTimes.get(key)) / (float) duration;
        return t >= 1 ? f[1] : f[0] + (f[1] - f[0]) * interpolator.getInterpolation(t);
    }

    public boolean isAnimating() {
        final long now = now();
        for (Map.Entry<K, float[]> e : fractions.entrySet()) {
            if (e.getValue()[0] != e.getValue()[1] && now - startTimes.get(e.getKey()) < duration) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every key jumps to its target; keys that left the set are dropped.
     */
    public void finishAnimations() {
        fractions.values().removeIf(f -> f[1] == 0);
        // Trims startTimes to match, so neither map keeps a key the other lacks.
        startTimes.keySet().retainAll(fractions.keySet());
        for (float[] f : fractions.values()) {
            f[0] = f[1];
        }
    }

    public void clear() {
        fractions.clear();
        startTimes.clear();
    }

    @Override
    public Iterator<K> iterator() {
        // Includes keys fading out (target 0) until finishAnimations removes them, so draw each
        // one with its get fraction.
        return fractions.keySet().iterator();
    }

    private static long now() {
        return AnimationUtils.currentAnimationTimeMillis();
    }
}
