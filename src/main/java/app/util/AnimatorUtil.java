package app.util;

import android.animation.Animator;

/**
 * Prepares a loaded screen animator before it is cached and cloned.
 */
public final class AnimatorUtil {
    private AnimatorUtil() {}

    /**
     * The animators are used as loaded.
     */
    public static void prepare(Animator animator) {
    }
}
