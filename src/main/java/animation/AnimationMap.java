package animation;

import android.view.animation.AnimationUtils;

import game.GameRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * A state per key that moves from the previous state to each new target over a short time. The
 * first target of a key is taken at once.
 */
public class AnimationMap<K, S> {
    private static final long DURATION = 250;

    private final Map<K, Transition<S>> transitions = new HashMap<>();

    public void setTarget(K key, S state) {
        final Transition<S> t = transitions.get(key);
        if (t == null) {
            transitions.put(key, new Transition<>(state, state, 0));
        } else if (!t.to.equals(state)) {
            transitions.put(key, new Transition<>(t.to, state, now()));
        }
    }

    /**
     * Hands the key's start state, end state and the interpolated fraction (1 when done) to the
     * visitor; an unknown key is skipped.
     */
    public void visit(K key, Visitor<K, S> visitor) {
        final Transition<S> t = transitions.get(key);
        if (t != null) {
            visitor.visit(key, t.from, t.to, fraction(t));
        }
    }

    /**
     * The key's state now; subclasses that can blend two states use animate.
     */
    public S computeState(K key) {
        final Transition<S> t = transitions.get(key);
        return t == null ? null : t.to;
    }

    protected S animate(K key, Interpolating<S> fn, S empty) {
        final Transition<S> t = transitions.get(key);
        if (t == null) {
            return empty;
        }
        return fn.interpolate(t.from, t.to, fraction(t));
    }

    public boolean isAnimating() {
        for (Transition<S> t : transitions.values()) {
            if (fraction(t) < 1) {
                return true;
            }
        }
        return false;
    }

    public void finishAnimations() {
        transitions.replaceAll((k, t) -> new Transition<>(t.to, t.to, 0));
    }

    private static float fraction(Transition<?> t) {
        final float f = (now() - t.start) / (float) DURATION;
        return f >= 1 || t.from == t.to ? 1 : GameRecord.DECELERATE.getInterpolation(f);
    }

    private static long now() {
        return AnimationUtils.currentAnimationTimeMillis();
    }

    public interface Visitor<K, S> {
        void visit(K key, S from, S to, float fraction);
    }

    public interface Interpolating<S> {
        S interpolate(S from, S to, float fraction);
    }

    private static final class Transition<S> {
        final S from;
        final S to;
        final long start;

        Transition(S from, S to, long start) {
            this.from = from;
            this.to = to;
            this.start = start;
        }
    }
}
