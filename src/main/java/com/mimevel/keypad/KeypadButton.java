/*
 * Builds a keypad key whose look comes from a KeypadButtonStyle read from the styled attributes,
 * optionally under a theme named by keypadButtonTheme. The checked, pencil-mode and dimmed flags
 * are merged into the drawable state. Each state change is forwarded to the style's background
 * drawable and moves the icon and text color toward the style's text color for that state. Enabled
 * and small together drive a second animator that shrinks the icon. Drawing layers the style
 * background, the text, then the icon, and clicks pass through a static wrapper.
 */
package com.mimevel.keypad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.mimevel.calcudoku.R;

import h2.FloatPropertyAnimator;
import h2.IntPropertyAnimator;


/**
 * Button that draws a style-supplied background circle behind its text and an optional tinted,
 * centred icon on top. Both the icon's scale and its color are animated between states; the text
 * follows the icon's color.
 */
public class KeypadButton extends AppCompatButton {
    /**
     * Custom drawable-state attributes appended in onCreateDrawableState and matched by the
     * style's color lists and by RippleBackgroundDrawable.
     */
    private static final int[] checkedState = {R.attr.stateChecked};
    private static final int[] pencilState = {R.attr.statePencilMode};
    private static final int[] dimmedState = {R.attr.stateDimmed};

    /**
     * Static, so one wrapper serves every KeypadButton; the default just runs the supplied click
     * and returns its result.
     */
    private static Function<BooleanSupplier, Boolean> clickWrapper = BooleanSupplier::getAsBoolean;

    private final KeypadButtonStyle style;
    /**
     * Fixed in the constructor: when attributes or the theme gave the View its own background,
     * onDraw never draws the style's drawable.
     */
    private final boolean hasBackground;
    /**
     * Animates animatedScale, not iconScale; the setter invalidates only when the value actually
     * changes.
     */
    private final FloatPropertyAnimator<KeypadButton> iconScaleAnimator = new FloatPropertyAnimator<KeypadButton>(this, new Property<KeypadButton, Float>(float.class, "iconScale") {
        @Override
        public void set(KeypadButton object, Float value) {
            if (getAnimatedScale(object) != value) {
                setAnimatedScale(object, value);
                object.invalidate();
            }
        }

        @Override
        public Float get(KeypadButton object) {
            return getAnimatedScale(object);
        }
    });
    /**
     * Also sets the text color, so text and icon stay the same color throughout each transition.
     */
    private final IntPropertyAnimator<KeypadButton> iconColorAnimator = new IntPropertyAnimator<KeypadButton>(this, new Property<KeypadButton, Integer>(int.class, "iconColor") {
        @Override
        public void set(KeypadButton object, Integer value) {
            if (getIconColor(object) != value) {
                setIconColor(object, value);
                object.setTextColor(value);
                object.invalidate();
            }
        }

        @Override
        public Integer get(KeypadButton object) {
            return getIconColor(object);
        }
    });

    /**
     * The default sizes the icon to the shorter side, e.g. 80 for a 120 by 80 button.
     */
    private IconSizeFunction unscaledIconSizeFunction = Math::min;

    /**
     * Multiplier from keyIconScale, default 1, applied on top of the animated factor.
     */
    private float iconScale;
    private Drawable icon;
    private int iconColor;

    private boolean small = false;
    private boolean checked = false;
    private boolean pencilMode = false;
    private boolean dimmed = false;
    private float animatedScale = 1;

    public KeypadButton(Context context) {
        this(context, null);
    }

    public KeypadButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.keypadButtonStyle);
    }

    public KeypadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passing the themed context to super lets the theme named by keypadButtonTheme style the
        // inherited button attributes as well as the ones read below.
        super(createThemedContext(context, attrs, defStyleAttr), attrs, defStyleAttr);

        Context themedContext = getContext();
        TypedArray attributes = themedContext.obtainStyledAttributes(attrs, R.styleable.KeypadButton, defStyleAttr, 0);

        // Built before recycle because the style reads its colors from this TypedArray in its
        // constructor.
        style = new KeypadButtonStyle(this, attributes);
        iconScale = attributes.getFloat(R.styleable.KeypadButton_keyIconScale, 1f);
        int icon = attributes.getResourceId(R.styleable.KeypadButton_keyIcon, 0);

        attributes.recycle();

        hasBackground = getBackground() != null;

        setPadding(0, 0, 0, 0);
        setAllCaps(false);

        // Snaps without animation so the first frame already shows the state color; this needs
        // style assigned first.
        iconColorAnimator.snapTo(getColorForState());
        if (icon != 0) {
            setIcon(icon);
        }
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr) {
        // Create a context wrapper with a new theme, derived from the theme attribute
        // specified in attrs. If no such theme attribute is present, return the original context.

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                new int[] {R.attr.keypadButtonTheme}, defStyleAttr, 0);

        int themeResId = attributes.getResourceId(0, 0);
        attributes.recycle();

        return (themeResId != 0)
                ? new ContextThemeWrapper(context, themeResId)
                : context;
    }

    public static void setClickWrapper(Function<BooleanSupplier, Boolean> wrapper) {
        // Rejects null with NullPointerException; the new wrapper applies to every button at once.
        clickWrapper = Objects.requireNonNull(wrapper);
    }

    static int getIconColor(KeypadButton button) {
        return button.iconColor;
    }

    static float getAnimatedScale(KeypadButton button) {
        return button.animatedScale;
    }

    static void setIconColor(KeypadButton button, int iconColor) {
        button.iconColor = iconColor;
    }

    static void setAnimatedScale(KeypadButton button, float animatedScale) {
        button.animatedScale = animatedScale;
    }

    private void drawBackground(Canvas canvas, int width, int height) {
        Drawable drawable = style.getDrawable();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
    }

    private void drawIcon(Canvas canvas, int width, int height) {
        Drawable icon = this.icon;
        if (icon == null)
            return;

        // Example: a 120 by 80 button with the default function, iconScale 1 and animatedScale
        // 0.70711 gives size round(56.57) = 57, then left (120-57)/2 = 31 and top (80-57)/2 = 11
        // with integer division.
        int unscaledIconSize = unscaledIconSizeFunction.compute(width, height);
        int size = Math.round(unscaledIconSize * iconScale * animatedScale);

        int left = (width - size)/2;
        int top = (height - size)/2;
        icon.setBounds(left, top, left + size, top + size);
        // SRC_IN paints iconColor over the icon's opaque pixels only, keeping its shape; the
        // filter is rebuilt on each draw from the animated color.
        icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(iconColor, BlendModeCompat.SRC_IN));
        icon.draw(canvas);
    }

    private int getColorForState() {
        // Falls back to 0, fully transparent, when no entry of the list matches the current state.
        return style.getTextColors().getColorForState(getDrawableState(), 0);
    }

    private boolean superPerformClick() {
        return super.performClick();
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Moves the style drawable's hotspot so the ripple can start at the touch point.
        style.getDrawable().setHotspot(x, y);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = style.getDrawable();
        if (drawable.isStateful()) {
            // Passes on the merged state, including the custom flags, and then retargets the icon
            // color for the same state.
            drawable.setState(getDrawableState());
        }
        iconColorAnimator.animateTo(getColorForState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        style.getDrawable().jumpToCurrentState();
        // Ends both icon animations at their targets, along with the background's own animations.
        iconScaleAnimator.jumpToTarget();
        iconColorAnimator.jumpToTarget();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // The style drawable must be recognised here because its callback is this button; the null
        // check covers calls arriving before style is assigned in the constructor.
        return super.verifyDrawable(who)
                || who == icon
                || (style != null && who == style.getDrawable());
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // The three extra slots reserve room for the checked, pencil and dimmed states merged
        // below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (checked) {
            mergeDrawableStates(drawableState, checkedState);
        }
        if (pencilMode) {
            mergeDrawableStates(drawableState, pencilState);
        }
        if (dimmed) {
            mergeDrawableStates(drawableState, dimmedState);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Background first, then the text from super, then the icon, so the icon sits above the
        // text.
        if (!hasBackground) {
            drawBackground(canvas, width, height);
        }
        super.onDraw(canvas);
        drawIcon(canvas, width, height);
    }

    @Override
    public boolean performClick() {
        // The wrapper decides whether and how the real click runs. It must return a non-null
        // Boolean, because the result is unboxed here.
        return clickWrapper.apply(this::superPerformClick);
    }

    public void setBackgroundHighlighting(boolean value) {
        // Switching outlined drops the style's cached drawable and colors. The icon color is
        // therefore retargeted, and the next draw builds the new background.
        style.setOutlined(value);
        iconColorAnimator.animateTo(getColorForState());
        invalidate();
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked)
            return;
        this.checked = checked;
        // Rebuilds the drawable state, which runs onCreateDrawableState and then
        // drawableStateChanged.
        refreshDrawableState();
    }

    public void setDimmed(boolean dimmed) {
        if (this.dimmed == dimmed)
            return;
        this.dimmed = dimmed;
        refreshDrawableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() == enabled)
            return;
        super.setEnabled(enabled);
        // Enabling or disabling changes the icon scale target, since only an enabled small button
        // shrinks.
        updateIconScale();
    }

    public void setIcon(int resid) {
        Drawable drawable = AppCompatResources.getDrawable(getContext(), resid);
        // mutate keeps the color filter set in drawIcon from affecting other drawables loaded from
        // the same resource; a null result leaves the button without an icon.
        this.icon = drawable == null ? null : drawable.mutate();
        invalidate();
    }

    public void setIconScale(float scale) {
        iconScale = scale;
        invalidate();
    }

    public void setPencilMode(boolean value) {
        if (pencilMode == value)
            return;
        pencilMode = value;
        refreshDrawableState();
    }

    public void setSmall(boolean small) {
        if (this.small == small)
            return;
        this.small = small;
        updateIconScale();
    }

    public void setUnscaledIconSizeFunction(IconSizeFunction unscaledIconSizeFunction) {
        // Must not be null while an icon is set, since drawIcon calls it on every draw.
        this.unscaledIconSizeFunction = unscaledIconSizeFunction;
        invalidate();
    }

    private void updateIconScale() {
        // The target is 0.70711 only when the button is both enabled and small; otherwise the icon
        // animates back to full size.
        float target = (isEnabled() && small) ? 0.70711F : 1f;
        iconScaleAnimator.animateTo(target);
    }

    public interface IconSizeFunction {
        /**
         * Returns the icon's side length in pixels before iconScale and animatedScale are applied.
         */
        int compute(int width, int height);
    }
}
