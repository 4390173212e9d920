/*
 * Draws a key's background as a circle centred in its bounds, a highlight circle over it and an
 * expanding Ripple from the touch point. onStateChange reduces the state set to five flags. When
 * those flags change, it animates the circle color and scale and the highlight color, and starts
 * or ends the ripple. Each animator's property setter stores its value and invalidates. The radius
 * comes from the bounds, and the hotspot is kept relative to the centre so the ripple follows the
 * touch.
 */
package com.mimevel.keypad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;

import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;
import com.mimevel.widget.Ripple;

import h2.FloatPropertyAnimator;
import h2.IntPropertyAnimator;


final class RippleBackgroundDrawable extends Drawable implements Ripple.RippleCallback {
    private final Context context;
    /**
     * Picks the circle color for each state.
     */
    private final ColorStateList backgroundColors;
    /**
     * Picks the ripple and highlight color for each state; computeStateColor halves its alpha.
     */
    private final ColorStateList rippleColors;
    /**
     * Circle scale applied while in pencil mode; outside pencil mode the target is 1.
     */
    private final float pressedScale;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final IntPropertyAnimator<RippleBackgroundDrawable> colorAnimator;
    private final FloatPropertyAnimator<RippleBackgroundDrawable> scaleAnimator;
    private final IntPropertyAnimator<RippleBackgroundDrawable> rippleColorAnimator;

    private int color = Color.TRANSPARENT;
    private int rippleColor = Color.TRANSPARENT;
    private float scaleFactor = 1;
    /**
     * Set through setAlpha and multiplied into every circle and ripple color.
     */
    private int alpha = 255;

    /**
     * Unscaled circle radius set in onBoundsChange; scaleFactor multiplies it at draw time.
     */
    private float radius;
    /**
     * Hotspot offsets are measured from the bounds' centre, not from its corner.
     */
    private float hotspotX;
    private float hotspotY;
    private Ripple ripple;
    private Paint ripplePaint;

    private boolean enabled;
    private boolean pressed;
    private boolean checked;
    private boolean pencilMode;
    private boolean dimmed;

    /**
     * Square enclosing the unscaled circle, reported through getDirtyBounds.
     */
    private final Rect dirtyBounds = new Rect();

    RippleBackgroundDrawable(Context context, ColorStateList backgroundColors, ColorStateList rippleColors, float pressedScale) {
        colorAnimator = new IntPropertyAnimator<RippleBackgroundDrawable>(this, new Property<RippleBackgroundDrawable, Integer>(int.class, "color") {
            @Override
            public void set(RippleBackgroundDrawable object, Integer value) {
                if (getColor(object) != value) {
                    setColor(object, value);
                    object.invalidateSelf();
                }
            }

            @Override
            public Integer get(RippleBackgroundDrawable object) {
                return getColor(object);
            }
        });
        scaleAnimator = new FloatPropertyAnimator<>(this, new Property<RippleBackgroundDrawable, Float>(float.class, "scaleFactor") {
            @Override
            public Float get(RippleBackgroundDrawable object) {
                return getScaleFactor(object);
            }

            @Override
            public void set(RippleBackgroundDrawable object, Float value) {
                if (getScaleFactor(object) != value) {
                    setScaleFactor(object, value);
                    if (getRipple(object) != null) {
                        // Keeps a running ripple's maximum radius equal to the scaled circle
                        // radius while the scale animates.
                        getRipple(object).setMaxRadius(getRadius(RippleBackgroundDrawable.this) * getScaleFactor(RippleBackgroundDrawable.this));
                    }
                    object.invalidateSelf();
                }
            }
        });
        // This animator runs for 667 ms with a null interpolator, set on it below.
        rippleColorAnimator = new IntPropertyAnimator<>(this, new Property<RippleBackgroundDrawable, Integer>(int.class, "rippleBackgroundColor") {
            @Override
            public void set(RippleBackgroundDrawable object, Integer value) {
                if (getRippleColor(object) != value) {
                    setRippleColor(object, value);
                    object.invalidateSelf();
                }
            }

            @Override
            public Integer get(RippleBackgroundDrawable object) {
                return getRippleColor(object);
            }
        }).setDuration(667).setInterpolator(null);
        this.context = context;
        this.backgroundColors = backgroundColors;
        this.rippleColors = rippleColors;
        this.pressedScale = pressedScale;
        // Starts at the list's default color and at full size, without animation.
        colorAnimator.snapTo(backgroundColors.getDefaultColor());
        scaleAnimator.snapTo(1f);
    }

    private void drawBackground(Canvas canvas) {
        drawCircle(canvas, getBackgroundColor());
    }

    private void drawCircle(Canvas canvas, int color) {
        // Fully transparent colors draw nothing; other colors draw a circle of radius times
        // scaleFactor at the bounds' exact centre.
        if ((color >>> 24) == 0)
            return;
        Rect bounds = this.getBounds();
        float r = radius * scaleFactor;
        circlePaint.setColor(color);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, circlePaint);
    }

    private void drawRipple(Canvas canvas) {
        if (ripple != null) {
            Paint paint = getRipplePaint();
            // The ripple color is recomputed from the current state on every draw.
            paint.setColor(computeStateColor(getState()));
            ripple.draw(canvas, paint, getBounds());
        }
    }

    private void drawHighlight(Canvas canvas) {
        drawCircle(canvas, rippleColor);
    }

    private int getBackgroundColor() {
        // Multiplies the two alphas and divides by roughly 255 with rounding: 255 times 128 is
        // 32640, plus 1 + 127 gives 32768, shifted right by 8 gives 128.
        int alpha = (color >>> 24) * this.alpha;
        alpha += 1 + (alpha >> 8);
        alpha >>= 8;
        return color & 0xffffff | (alpha << 24);
    }

    private int computeRippleColor(int[] stateSet, boolean pressed) {
        if (!pressed)
            return Color.TRANSPARENT;
        return computeStateColor(stateSet);
    }

    private int computeStateColor(int[] stateSet) {
        int argb = rippleColors.getColorForState(stateSet, Color.TRANSPARENT);
        // Halves the alpha first, then scales it as getBackgroundColor does: 0xC0 = 192 gives 96,
        // and with drawable alpha 255, 96 * 255 = 24480, plus 1 + 95 gives 24576, shifted right by
        // 8 gives 96.
        int alpha = Color.alpha(argb)/2;
        alpha *= this.alpha;
        alpha += 1 + (alpha >> 8);
        alpha >>= 8;
        return argb & 0xffffff | (alpha << 24);
    }

    private Paint getRipplePaint() {
        if (ripplePaint == null) {
            ripplePaint = new Paint();
            ripplePaint.setAntiAlias(true);
            ripplePaint.setStyle(Paint.Style.FILL);
        }
        return ripplePaint;
    }

    private float getPressedScale(boolean pencilMode) {
        return pencilMode ? this.pressedScale : 1;
    }

    private boolean updateState(int[] stateSet, boolean enabled, boolean pressed, boolean checked, boolean pencilMode, boolean dimmed) {
        // Only the five tracked flags matter, so a change in any other state returns false with
        // nothing updated.
        if (this.enabled == enabled
                && this.pressed == pressed
                && this.checked == checked
                && this.pencilMode == pencilMode
                && this.dimmed == dimmed) {
            return false;
        }

        // The update methods compare the new flags with the stored ones to detect a press starting
        // or ending. The fields are therefore assigned only afterwards, in finally, so they are
        // updated even if an update throws.
        try {
            return applyStateChanges(stateSet, enabled, pressed, checked, pencilMode, dimmed);
        } finally {
            this.enabled = enabled;
            this.pressed = pressed;
            this.checked = checked;
            this.pencilMode = pencilMode;
            this.dimmed = dimmed;
        }
    }

    private boolean applyStateChanges(int[] stateSet, boolean enabled, boolean pressed, boolean checked, boolean pencilMode, boolean dimmed) {
        boolean changed = false;

        // updateBackgroundColor always returns true, so any change to the tracked flags reports
        // the drawable as changed.
        changed |= updateBackgroundColor(stateSet, pressed, pencilMode);
        changed |= updateRippleColor(stateSet, pressed);
        changed |= updateRipple(pressed);
        return changed;
    }

    private void updateDirtyBounds(Rect bounds, float radius) {
        float cX = bounds.exactCenterX();
        float cY = bounds.exactCenterY();
        // Rounded outward. Example: bounds 0,0,100,60 and radius 48 give centre 50,30 and the
        // rectangle from 2,-18 to 98,78.
        int left = (int) Math.floor(cX - radius);
        int top = (int) Math.floor(cY - radius);
        int right = (int) Math.ceil(cX + radius);
        int bottom = (int) Math.ceil(cY + radius);
        dirtyBounds.set(left, top, right, bottom);
    }

    private boolean updateRipple(boolean pressed) {
        if (pressed && !this.pressed) {
            // A new press replaces any ripple still exiting; that older ripple's onRippleFinished
            // then leaves the field alone because it no longer matches.
            ripple = new Ripple(context, this, hotspotX, hotspotY, radius * scaleFactor);
            ripple.startEnterAnimation();
            return true;
        }
        if (!pressed && this.pressed) {
            if (ripple != null) {
                ripple.startExitAnimation();
            }
            return true;
        }
        return false;
    }

    private boolean updateRippleColor(int[] stateSet, boolean pressed) {
        int rippleColor = computeRippleColor(stateSet, pressed);
        // The highlight moves to the state color only on the change that starts a press; any other
        // change, including one while the press is still held, sends it to transparent.
        if (pressed && !this.pressed) {
            rippleColorAnimator.animateTo(rippleColor);
        } else {
            rippleColorAnimator.animateTo(Color.TRANSPARENT);
        }
        return false;
    }

    private boolean updateBackgroundColor(int[] stateSet, boolean pressed, boolean pencilMode) {
        float scale = getPressedScale(pencilMode);
        int color = backgroundColors.getColorForState(stateSet, Color.TRANSPARENT);
        // The scale is retargeted unless a press continues from before, and only for a visible
        // target color. When the current color is fully transparent, the scale jumps instead of
        // animating.
        if ((!this.pressed || !pressed) && (color >>> 24) != 0) {
            if ((this.color >>> 24) == 0) {
                scaleAnimator.snapTo(scale);
            } else {
                scaleAnimator.animateTo(scale);
            }
        }
        // At press start the color jumps straight to the pressed color; every other change
        // animates.
        if (pressed && !this.pressed) {
            colorAnimator.snapTo(color);
        } else {
            colorAnimator.animateTo(color);
        }
        return true;
    }

    @Override
    public void onRippleFinished(Ripple ripple) {
        // A ripple that has already been replaced does not clear the newer one.
        if (this.ripple == ripple) {
            this.ripple = null;
        }
    }

    @Override
    public int getOpacity() {
        // Circles leave the corners of the bounds uncovered, so the drawable reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        // The circle is drawn first, then the highlight circle, then the ripple on top.
        drawBackground(canvas);
        drawHighlight(canvas);
        drawRipple(canvas);
    }

    @Override
    public Rect getDirtyBounds() {
        return dirtyBounds;
    }

    @Override
    public void jumpToCurrentState() {
        // Finishes all three animators at their targets and drops any ripple at once.
        super.jumpToCurrentState();
        colorAnimator.jumpToTarget();
        scaleAnimator.jumpToTarget();
        rippleColorAnimator.jumpToTarget();
        if (ripple != null) {
            ripple.endAnimations();
            ripple = null;
        }
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so KeypadButton.drawableStateChanged always passes it the state.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int width = bounds.width();
        int height = bounds.height();
        // The radius is half of the smaller of the diagonal and the shorter side plus 12 dp.
        // Example: 100 by 60 with 12 dp equal to 36 px gives a diagonal of 116.62 against 60 + 36
        // = 96, so the radius is 48.
        float r = (float) Math.sqrt(width * width + height * height);
        float d = DisplayUtils.dpToPx(context, 12);
        radius = Math.min(r, Math.min(width, height) + d)/2;
        // The hotspot returns to the centre until the next setHotspot.
        hotspotX = 0;
        hotspotY = 0;
        updateDirtyBounds(bounds, radius);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean enabled = false;
        boolean pressed = false;
        boolean checked = false;
        boolean pencilMode = false;
        boolean dimmed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed) {
                pressed = true;
            } else if (state == R.attr.stateChecked) {
                checked = true;
            } else if (state == R.attr.statePencilMode) {
                pencilMode = true;
            } else if (state == R.attr.stateDimmed) {
                dimmed = true;
            }
        }
        return updateState(stateSet, enabled, pressed, checked, pencilMode, dimmed);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
    }

    @Override
    public void setHotspot(float x, float y) {
        super.setHotspot(x, y);
        Rect bounds = getBounds();
        // The touch point is stored relative to the centre: a touch at 70,40 in bounds 0,0,100,60
        // gives the offset 20,10, and a live ripple is moved to it.
        hotspotX = x - bounds.centerX();
        hotspotY = y - bounds.centerY();
        Ripple ripple = this.ripple;
        if (ripple != null) {
            ripple.setOffset(hotspotX, hotspotY);
        }
    }

    /**
     * Static accessors used by the Property objects created in the constructor.
     */
    static float getScaleFactor(RippleBackgroundDrawable object) {
        return object.scaleFactor;
    }

    static float getRadius(RippleBackgroundDrawable object) {
        return object.radius;
    }

    static int getColor(RippleBackgroundDrawable object) {
        return object.color;
    }

    static int getRippleColor(RippleBackgroundDrawable object) {
        return object.rippleColor;
    }

    static Ripple getRipple(RippleBackgroundDrawable object) {
        return object.ripple;
    }

    static void setScaleFactor(RippleBackgroundDrawable object, float value) {
        object.scaleFactor = value;
    }

    static void setColor(RippleBackgroundDrawable object, int value) {
        object.color = value;
    }

    static void setRippleColor(RippleBackgroundDrawable object, int value) {
        object.rippleColor = value;
    }
}
