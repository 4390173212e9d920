/*
 * Derives the background drawable and the text colors of one KeypadButton from its attributes, in
 * an outlined or a flat variant chosen by setOutlined. Both are built lazily by getDrawable and
 * getTextColors and cached until the variant changes. Switching discards the caches, so the button
 * must ask again to get the new variant.
 */
package com.mimevel.keypad;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.mimevel.calcudoku.R;
import com.mimevel.util.ArgbColor;


class KeypadButtonStyle {
    private final KeypadButton button;
    private final int baseColor;
    private final int highlightColor;
    private final int dimColor;
    private final int pressedColor;
    private final int shadowColor;
    private final int iconColor;
    private final ColorStateList backgroundColors;

    private Drawable background;
    private ColorStateList textColors;
    private boolean outlined;

    KeypadButtonStyle(KeypadButton button, TypedArray attributes) {
        this.button = button;
        // Each color falls back to its fixed default when the attribute is missing.
        baseColor = attributes.getColor(R.styleable.KeypadButton_keyBaseColor, 0xFFF0F0F0);
        highlightColor = attributes.getColor(R.styleable.KeypadButton_keyHighlightColor, 0xFF5C6BC0);
        dimColor = attributes.getColor(R.styleable.KeypadButton_keyDimColor, 0xFFE53935);
        pressedColor = attributes.getColor(R.styleable.KeypadButton_keyPressedColor, 0xC0616161);
        shadowColor = attributes.getColor(R.styleable.KeypadButton_keyShadowColor, 0xFF3F51B5);
        iconColor = attributes.getColor(R.styleable.KeypadButton_keyIconColor, 0xFFD01716);
        // getColorStateList returns null when keyBackgroundColors is absent; this list becomes the
        // drawable's ripple colors.
        backgroundColors = attributes.getColorStateList(R.styleable.KeypadButton_keyBackgroundColors);
    }

    private Drawable createDrawable() {
        return outlined ? createOutlinedDrawable() : createFlatDrawable();
    }

    private Drawable createOutlinedDrawable() {
        // ColorStateList picks the first matching row, so disabled beats pressed and pressed beats
        // checked; the empty last row catches everything else.
        int[][] states = new int[][] {
                {-android.R.attr.state_enabled},
                {android.R.attr.state_pressed},
                {R.attr.stateChecked, -R.attr.statePencilMode},
                {R.attr.stateChecked, R.attr.statePencilMode},
                {}
        };
        int[] colors = new int[] {
                Color.TRANSPARENT,
                pressedColor,
                shadowColor,
                iconColor,
                Color.TRANSPARENT
        };
        ColorStateList strokeColors = new ColorStateList(states, colors);
        // The stroke list becomes the drawable's circle colors and backgroundColors its ripple
        // colors; 0.70711 is the circle scale the drawable uses in pencil mode.
        return new RippleBackgroundDrawable(button.getContext(), strokeColors, backgroundColors, 0.70711F);
    }

    private Drawable createFlatDrawable() {
        int[][] states = new int[][] {
                {-android.R.attr.state_enabled},
                {android.R.attr.state_pressed},
                {}
        };
        int[] colors = new int[] {
                Color.TRANSPARENT,
                pressedColor,
                Color.TRANSPARENT
        };
        ColorStateList strokeColors = new ColorStateList(states, colors);
        // Scale 1 keeps the circle at full size even in pencil mode.
        return new RippleBackgroundDrawable(button.getContext(), strokeColors, backgroundColors, 1);
    }

    private ColorStateList createOutlinedTextColors() {
        // withAlpha scales baseColor's existing alpha rather than replacing it.
        int disabled = withAlpha(baseColor, 77); // 30%
        int dimmed = withAlpha(baseColor, 38); // 15%

        int[][] states = new int[][] {
                {-android.R.attr.state_enabled},
                {R.attr.stateDimmed},
                {}
        };
        int[] colors = new int[] {
                disabled,
                dimmed,
                baseColor
        };
        return new ColorStateList(states, colors);
    }

    private ColorStateList createFlatTextColors() {
        int disabled = withAlpha(baseColor, 80);
        int checked = withAlpha(highlightColor, 64);
        int checkedDim = withAlpha(dimColor, 64);
        int dimmed = withAlpha(baseColor, 32);

        // Disabled is tested first. The checked rows cover all four pencil and dimmed
        // combinations, and the unchecked rows cover dimmed and not dimmed, so every enabled state
        // is matched.
        int[][] states = new int[][] {
                {-android.R.attr.state_enabled},
                {R.attr.stateChecked, -R.attr.statePencilMode, -R.attr.stateDimmed},
                {R.attr.stateChecked, R.attr.statePencilMode, -R.attr.stateDimmed},
                {R.attr.stateChecked, -R.attr.statePencilMode, R.attr.stateDimmed},
                {R.attr.stateChecked, R.attr.statePencilMode, R.attr.stateDimmed},
                {-R.attr.stateChecked, -R.attr.stateDimmed},
                {-R.attr.stateChecked, R.attr.stateDimmed},
                {}
        };
        // Checked keys use highlightColor, or dimColor in pencil mode, and switch to the
        // reduced-alpha copies of those when dimmed.
        int[] colors = new int[] {
                disabled,
                highlightColor,
                dimColor,
                checked,
                checkedDim,
                baseColor,
                dimmed,
                Color.TRANSPARENT
        };
        return new ColorStateList(states, colors);
    }

    private ColorStateList createTextColors() {
        return outlined ? createOutlinedTextColors() : createFlatTextColors();
    }

    private int withAlpha(int argb, int alpha) {
        // The given alpha multiplies the color's own alpha through ArgbColor.multiplyChannel; the
        // RGB bits are kept as they are.
        alpha = ArgbColor.multiplyChannel(argb >>> 24, alpha);
        return (alpha << 24) | (argb & 0xffffff);
    }

    Drawable getDrawable() {
        if (background == null) {
            background = createDrawable();
            // The callback routes the drawable's invalidateSelf calls to the button, and the
            // current state is applied at once so a freshly built drawable starts in step with the
            // button.
            background.setCallback(button);
            background.setState(button.getDrawableState());
        }
        return background;
    }

    ColorStateList getTextColors() {
        if (textColors == null) {
            textColors = createTextColors();
        }
        return textColors;
    }

    void setOutlined(boolean value) {
        if (outlined == value) {
            return;
        }
        outlined = value;
        if (background != null) {
            // Detaching stops the discarded drawable from still invalidating the button; clearing
            // both caches makes the next getters build the new variant.
            background.setCallback(null);
        }
        textColors = null;
        background = null;
    }
}
