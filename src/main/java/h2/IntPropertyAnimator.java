/*
 * Does for ARGB colour ints what the float animator does for floats: each animateTo cancels the
 * running animator and starts a new one from the property's current colour, using the duration and
 * interpolator set beforehand. The defaults are 300 ms and the shared decelerate interpolator.
 */
package h2;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.util.Property;

/**
 * Animates an ARGB colour property of a target toward the last colour it was given.
 */
public final class IntPropertyAnimator<T> {
    private final T target;
    private final Property<T, Integer> property;
    private ObjectAnimator animator;
    private long duration = 300;
    private TimeInterpolator interpolator = game.GameRecord.DECELERATE;

    public IntPropertyAnimator(T target, Property<T, Integer> property) {
        this.target = target;
        this.property = property;
    }

    /**
     * Applies only to animations started after this call.
     */
    public IntPropertyAnimator<T> setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Null means linear.
     */
    public IntPropertyAnimator<T> setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public void animateTo(int color) {
        cancel();
        // ofArgb interpolates each of the four channels separately rather than the packed int as
        // one number.
        animator = ObjectAnimator.ofArgb(target, property, property.get(target), color);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    public void snapTo(int color) {
        cancel();
        // Cancelling first keeps a running animator from overwriting this value on its next frame.
        property.set(target, color);
    }

    public void jumpToTarget() {
        if (animator != null) {
            // Does nothing when no animation has ever been started.
            animator.end();
        }
    }

    private void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
