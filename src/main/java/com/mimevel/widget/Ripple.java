/*
 * Animates one circle through four values held in Properties: radius and x/y offset progress move
 * from 0 to 1, and opacity moves from 1 to 0. ObjectAnimator drives these by name through the
 * Properties setters, each of which asks the callback to redraw, and drawAt turns the current
 * values into a circle. startEnterAnimation grows the circle while its offset drifts to the
 * centre, startExitAnimation completes the growth and fades the circle out, and the end of the
 * fade reports onRippleFinished unless a cancel or end is in progress.
 */
package com.mimevel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

/**
 * An expanding, fading circle, similar to Android's material design ripple effect.
 */
public final class Ripple {

     private static final TimeInterpolator linearInterpolator = new LinearInterpolator();
     private static final TimeInterpolator exponentialInterpolator = new ExponentialInterpolator();
    private final Properties properties = new Properties();
     /**
      * Screen density, read once; it scales both the enter and exit durations.
      */
     private final float density;
     private final RippleCallback callback;
     private float offsetX;
     private float offsetY;
     private float maxRadius;

    private ObjectAnimator opacityAnimator;
    private ObjectAnimator tweenRadiusAnimator;
    private ObjectAnimator tweenXAnimator;
    private ObjectAnimator tweenYAnimator;

    /**
     * Set while animators are cancelled or ended, because both calls fire onAnimationEnd at once;
     * the flag stops that from being reported as a finished ripple.
     */
    private boolean cancelling;
     private final AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            notifyFinished();
        }
    };

    public Ripple(Context context, RippleCallback callback, float offsetX, float offsetY, float maxRadius) {

        this.density = context.getResources().getDisplayMetrics().density;
        this.callback = callback;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.maxRadius = maxRadius;

        clampOffsetToRadius();
    }

    private void clampOffsetToRadius() {
        // Pulls an offset longer than maxRadius back onto the circle at the same angle; e.g. (30,
        // 40) with maxRadius 10 becomes (6, 8).
        if (offsetX * offsetX + offsetY * offsetY > maxRadius * maxRadius) {
            double rad = Math.atan2(offsetY, offsetX);
            offsetX = (float) (maxRadius * Math.cos(rad));
            offsetY = (float) (maxRadius * Math.sin(rad));
        }
    }

    private void invalidateDrawable() {
        callback.invalidateSelf();
    }

    private void notifyFinished() {
        if (!cancelling) {
            callback.onRippleFinished(this);
        }
    }

    /**
     * Called first by both start methods, so a new set of animators replaces the old one without a
     * finished report.
     */
    public void cancelAnimations() {
        cancelling = true;

        if (tweenRadiusAnimator != null) {
            tweenRadiusAnimator.cancel();
            tweenRadiusAnimator = null;
        }

        if (opacityAnimator != null) {
            opacityAnimator.cancel();
            opacityAnimator = null;
        }

        if (tweenXAnimator != null) {
            tweenXAnimator.cancel();
            tweenXAnimator = null;
        }

        if (tweenYAnimator != null) {
            tweenYAnimator.cancel();
            tweenYAnimator = null;
        }

        cancelling = false;
    }

    public boolean drawAt(Canvas canvas, Paint paint, float x, float y) {

        int originalAlpha = paint.getAlpha();
        // Scales the paint's own alpha by opacity; the original alpha is restored after drawing
        // because the paint belongs to the caller.
        int alpha = Math.round(originalAlpha * Properties.getOpacity(properties));
        float r = lerp(0, maxRadius, Properties.getTweenRadius(properties));

        // Returns false and draws nothing once the ripple has fully faded or has no radius yet,
        // e.g. during the 80 ms enter delay.
        if (alpha <= 0 || r <= 0) {
            return false;
        }

        // The offset shrinks toward zero as its progress nears 1, so the circle drifts from where
        // it started toward the given centre.
        float ox = lerp(offsetX, 0, Properties.getTweenX(properties));
        float oy = lerp(offsetY, 0, Properties.getTweenY(properties));
        paint.setAlpha(alpha);
        canvas.drawCircle(x + ox, y + oy, r, paint);
        paint.setAlpha(originalAlpha);
        return true;
    }

    public boolean draw(Canvas canvas, Paint paint, Rect bounds) {
        return drawAt(canvas, paint, bounds.exactCenterX(), bounds.exactCenterY());
    }

    /**
     * Jumps every animator to its final value; because cancelling is set, the opacity end listener
     * does not report completion.
     */
    public void endAnimations() {
        cancelling = true;

        if (tweenRadiusAnimator != null) {
            tweenRadiusAnimator.end();
            tweenRadiusAnimator = null;
        }

        if (opacityAnimator != null) {
            opacityAnimator.end();
            opacityAnimator = null;
        }

        if (tweenXAnimator != null) {
            tweenXAnimator.end();
            tweenXAnimator = null;
        }

        if (tweenYAnimator != null) {
            tweenYAnimator.end();
            tweenYAnimator = null;
        }

        cancelling = false;
    }

    public void startEnterAnimation() {
        cancelAnimations();

        // Grows with the square root of radius times density; e.g. radius 256 at density 4 gives
        // sqrt(1) * 1000 = 1000 ms.
        final long enterDuration = Math.round(Math.sqrt(maxRadius / 1024.0f * density) * 1000);

        tweenRadiusAnimator = ObjectAnimator.ofFloat(properties, "tweenRadius", 1.0f);
        // Auto-cancel stops any other ObjectAnimator on the same target and property when this one
        // starts.
        tweenRadiusAnimator.setAutoCancel(true);
        tweenRadiusAnimator.setDuration(enterDuration);
        tweenRadiusAnimator.setInterpolator(linearInterpolator);
        tweenRadiusAnimator.setStartDelay(80);

        tweenXAnimator = ObjectAnimator.ofFloat(properties, "tweenX", 1.0f);
        tweenXAnimator.setAutoCancel(true);
        tweenXAnimator.setDuration(enterDuration);
        tweenXAnimator.setInterpolator(linearInterpolator);
        tweenXAnimator.setStartDelay(80);

        tweenYAnimator = ObjectAnimator.ofFloat(properties, "tweenY", 1.0f);
        tweenYAnimator.setAutoCancel(true);
        tweenYAnimator.setDuration(enterDuration);
        tweenYAnimator.setInterpolator(linearInterpolator);
        tweenYAnimator.setStartDelay(80);

        tweenRadiusAnimator.start();
        tweenXAnimator.start();
        tweenYAnimator.start();
    }

    public void startExitAnimation() {
        // Both values are read before cancelAnimations clears the animator they depend on.
        float tweenedRadius = lerp(0, maxRadius, Properties.getTweenRadius(properties));
        // If the enter animation is still running, only the radius left to cover sets the exit
        // speed; otherwise the full maxRadius does.
        float radius = tweenRadiusAnimator != null && tweenRadiusAnimator.isRunning() ? maxRadius - tweenedRadius : maxRadius;

        cancelAnimations();

        // E.g. 1106 px left at density 4 gives sqrt(1) * 1000 = 1000 ms; the fade lasts a third of
        // a second scaled by the current opacity, so 333 ms from full opacity.
        final long radiusDuration = Math.round(Math.sqrt(radius / 4424.0f * density) * 1000);
        final long opacityDuration = Math.round(1000.0f * Properties.getOpacity(properties) / 3.0f);

        tweenRadiusAnimator = ObjectAnimator.ofFloat(properties, "tweenRadius", 1.0f);
        tweenRadiusAnimator.setAutoCancel(true);
        tweenRadiusAnimator.setDuration(radiusDuration);
        tweenRadiusAnimator.setInterpolator(exponentialInterpolator);

        tweenXAnimator = ObjectAnimator.ofFloat(properties, "tweenX", 1.0f);
        tweenXAnimator.setAutoCancel(true);
        tweenXAnimator.setDuration(radiusDuration);
        tweenXAnimator.setInterpolator(exponentialInterpolator);

        tweenYAnimator = ObjectAnimator.ofFloat(properties, "tweenY", 1.0f);
        tweenYAnimator.setAutoCancel(true);
        tweenYAnimator.setDuration(radiusDuration);
        tweenYAnimator.setInterpolator(exponentialInterpolator);

        opacityAnimator = ObjectAnimator.ofFloat(properties, "opacity", 0.0f);
        opacityAnimator.setAutoCancel(true);
        opacityAnimator.setDuration(opacityDuration);
        opacityAnimator.setInterpolator(linearInterpolator);
        // Only the fade carries the end listener, so completion is reported when the circle
        // becomes invisible, not when its growth stops.
        opacityAnimator.addListener(endListener);

        tweenRadiusAnimator.start();
        tweenXAnimator.start();
        tweenYAnimator.start();
        opacityAnimator.start();
    }

    /**
     * Reclamps the offset but leaves any running animation untouched.
     */
    public void reset(float offsetX, float offsetY, float maxRadius) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.maxRadius = maxRadius;

        clampOffsetToRadius();
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        clampOffsetToRadius();
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;

        clampOffsetToRadius();
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public interface RippleCallback {
        void invalidateSelf();

        void onRippleFinished(Ripple ripple);
    }

    /**
     * Inner rather than static, so each setter can call invalidateDrawable on its own ripple; the
     * setters are kept because ObjectAnimator finds them by reflection from the property names.
     */
    private final class Properties {

         private float opacity = 1.0f;
         private float tweenRadius = 0.0f;;

         private float tweenX = 0.0f;
         private float tweenY = 0.0f;

         @Keep
         public void setOpacity(float opacity) {
            this.opacity = opacity;
            invalidateDrawable();
        }

         @Keep
         public void setTweenRadius(float tweenRadius) {
            this.tweenRadius = tweenRadius;
            invalidateDrawable();
        }

         @Keep
         public void setTweenX(float tweenX) {
            this.tweenX = tweenX;
            invalidateDrawable();
        }

         @Keep
         public void setTweenY(float tweenY) {
            this.tweenY = tweenY;
            invalidateDrawable();
        }

        public static float getOpacity(Properties that) {
            return that.opacity;
        }

        public static float getTweenRadius(Properties that) {
            return that.tweenRadius;
        }

        public static float getTweenX(Properties that) {
            return that.tweenX;
        }

        public static float getTweenY(Properties that) {
            return that.tweenY;
        }
    }

    private static final class ExponentialInterpolator implements TimeInterpolator {
        @Override
        public float getInterpolation(float input) {
            // Computes 1 - 400^(-1.4 t): the curve rises steeply at first and flattens near the
            // end, reaching about 0.9998 rather than exactly 1 at t = 1.
            return 1.0f - (float) Math.pow(400, -input * 1.4);
        }
    }
}
