/*
 * Runs at most one ObjectAnimator at a time on a float property. Each animation starts from the
 * property's current value, so a new target carries on smoothly from wherever the previous
 * animation was stopped.
 */
package h2;

import android.animation.ObjectAnimator;
import android.util.Property;

/**
 * Animates a float property of a target toward the last value it was given.
 */
public final class FloatPropertyAnimator<T> {
    private final T target;
    private final Property<T, Float> property;
    private ObjectAnimator animator;

    public FloatPropertyAnimator(T target, Property<T, Float> property) {
        this.target = target;
        this.property = property;
    }

    public void animateTo(float value) {
        // Cancelling leaves the property at its mid-animation value, which the new animator then
        // reads as its start.
        cancel();
        animator = ObjectAnimator.ofFloat(target, property, property.get(target), value);
        animator.start();
    }

    public void snapTo(float value) {
        cancel();
        property.set(target, value);
    }

    public void jumpToTarget() {
        if (animator != null) {
            // end() jumps the animation to its final value.
            animator.end();
        }
    }

    private void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
