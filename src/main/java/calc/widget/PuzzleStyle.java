/*
 * Reads the calc_AdvCalculator styled attributes once, in the package-private constructor, into
 * public final fields that drawing code reads later: colors, pixel sizes, plain fractional scales,
 * typefaces, integer flag sets and a StyleVariant. Every field has a built-in default for when no
 * attribute, theme style or default style supplies a value, and several defaults reuse fields
 * assigned earlier, so the assignment order in the constructor matters. The two methods apply the
 * stored typefaces to a Paint. applyTypeface takes a flag set such as labelTypefaceFlags, and
 * applyBoldTypeface raises a paint's current typeface one step.
 */
package calc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.content.res.ResourcesCompat;

import com.mimevel.calcudoku.R;

import com.mimevel.util.DisplayUtils;

public final class PuzzleStyle {
    public final StyleVariant style;

    /**
     * Read as a dimension, so the value arrives in pixels; the default is 40 passed through
     * DisplayUtils.dpToPx.
     */
    public final float baseCellSize;
    /**
     * The three typefaces are compared by reference in applyBoldTypeface, so each is stored once
     * and not rebuilt per call.
     */
    public final Typeface regularTypeface;
    public final Typeface boldTypeface;
    public final Typeface emphasisTypeface;

    public final int textColor;
    public final int frameColor;
    public final float frameWidth;
    public final int outlineColor;
    public final float outlineSize;
    public final int shadowColor;
    public final float shadowSize;

    public final int fadedColor;
    public final float fadedSize;
    public final float glyphOffsetY;
    public final float cageOutlineInset;

    public final int dimColor;
    public final float dimSize;
    public final int gridColor;
    public final float gridSize;

    /**
     * Two entries: index 0 comes from the top-gradient attribute and index 1 from the
     * bottom-gradient attribute.
     */
    public final int[] gradientColors;
    /**
     * Four entries, filled in order from the first to fourth palette attributes.
     */
    public final int[] paletteColors;

    public final int backgroundColor;

    public final int borderColor;
    public final float labelGap;
    public final float labelTextSize;
    public final float labelTextScaleX;
    public final int labelTypefaceFlags;
    public final int hintColor;
    public final int overlayColor;

    public final int noteColor;
    public final int noteHighlightColor;
    public final float digitTextSize;
    public final int digitTypefaceFlags;
    public final int noteTextColor;
    public final int noteHighlightTextColor;
    public final float candidateTextSize;
    public final int candidateTypefaceFlags;
    public final int conflictColor;

    public final boolean marksInRow;
    public final int hintTextColor;
    public final float markTextSize;
    public final int markTypefaceFlags;
    /**
     * Two entries, from the first and second hint color attributes.
     */
    public final int[] hintColors;

    public final int errorTextColor;
    public final float errorSize;

    /**
     * Three entries, from the first, second and third marker color attributes.
     */
    public final int[] markerColors;
    public final int markerColor;
    public final int markerTextColor;
    public final float markerSize;
    public final float markerPadding;

    public final int focusColor;
    public final int focusBorderColor;

    public final int selectedTextColor;
    public final int selectedColor;
    public final float boardPadding;

    public final int pressedColor;
    public final int pressedTextColor;
    public final int pressedStrokeColor;
    public final int disabledStrokeColor;
    public final int disabledColor;

    /**
     * All reads come from one TypedArray, which is recycled at the end, so every read must stay
     * above that call. Values resolve in the usual Android order: attrs, then the theme attribute
     * defStyleAttr, then defStyleRes; the literals here apply only when none of them sets the
     * attribute. disableTypeface forces platform typefaces even when font resources are
     * configured.
     */
    PuzzleStyle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, boolean disableTypeface) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.calc_AdvCalculator, defStyleAttr, defStyleRes);

        int style = ta.getInteger(R.styleable.calc_AdvCalculator_calc_style, 1);
        // Only the exact value 1, which is also the default, gives STYLE_1; 0, 2 or any other
        // integer gives STYLE_2.
        this.style = (style == 1) ? StyleVariant.STYLE_1 : StyleVariant.STYLE_2;

        baseCellSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_baseTextSize, DisplayUtils.dpToPx(context, 40));
        // getResourceId yields 0 when the attribute is unset, and the check below treats 0 as no
        // font.
        int regularId = ta.getResourceId(R.styleable.calc_AdvCalculator_calc_regularTypefaceRes, 0);
        regularTypeface = disableTypeface || regularId == 0 ? Typeface.DEFAULT : ResourcesCompat.getFont(context, regularId);
        int boldId = ta.getResourceId(R.styleable.calc_AdvCalculator_calc_boldTypefaceRes, 0);
        boldTypeface = disableTypeface || boldId == 0 ? Typeface.DEFAULT_BOLD : ResourcesCompat.getFont(context, boldId);
        int emphasisId = ta.getResourceId(R.styleable.calc_AdvCalculator_calc_emphasisTypefaceRes, 0);
        // Emphasis falls back to Typeface.DEFAULT_BOLD, as bold does, so with both fallbacks
        // boldTypeface and emphasisTypeface are the same object.
        emphasisTypeface = disableTypeface || emphasisId == 0 ? Typeface.DEFAULT_BOLD : ResourcesCompat.getFont(context, emphasisId);

        // Default stroke widths as fractions of a dp: 80/30 ≈ 2.67, 50/30 ≈ 1.67, 20/30 ≈ 0.67 and
        // 15/30 = 0.5. Each is converted once and reused as the default of several fields below.
        float wideBorderWidth = DisplayUtils.dpToPx(context, 80.f / 30.f);
        float borderWidth1 = DisplayUtils.dpToPx(context, 50.f / 30.f);
        float thinBorderWidth = DisplayUtils.dpToPx(context, 20.f / 30.f);
        float lineWidth = DisplayUtils.dpToPx(context, 15.f / 30.f);

        textColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_textColor, 0xFFffffff);
        frameColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_highlightColor, 0xFF303030);
        frameWidth = ta.getDimension(R.styleable.calc_AdvCalculator_calc_highlightSize, wideBorderWidth);
        outlineColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_outlineColor, 0xFF303030);
        outlineSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_outlineSize, wideBorderWidth);
        shadowColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_shadowColor, 0xFF606060);
        shadowSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_shadowSize, borderWidth1);

        fadedColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_fadedColor, 0xFF606060);
        fadedSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_fadedSize, wideBorderWidth);
        // glyphOffsetY and cageOutlineInset are read as plain floats, not dimensions.
        glyphOffsetY = ta.getFloat(R.styleable.calc_AdvCalculator_calc_shadowDx, 0.f);
        cageOutlineInset = ta.getFloat(R.styleable.calc_AdvCalculator_calc_shadowAlpha, 0.10f);

        dimColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_dimColor, 0xFF404040);
        dimSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_dimSize, thinBorderWidth);
        gridColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_gridColor, 0xFF808080);
        gridSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_gridSize, lineWidth);

        gradientColors = new int[2];
        gradientColors[0] = ta.getColor(R.styleable.calc_AdvCalculator_calc_topGradientColor, 0xFFfafafa);
        gradientColors[1] = ta.getColor(R.styleable.calc_AdvCalculator_calc_bottomGradientColor, 0xFFe0e0e0);

        paletteColors = new int[4];
        // Only indexes 0 to 3 of the returned array are read, so it must hold at least four
        // colors; it is generated even when all four palette attributes are set.
        int[] generatedHues = com.mimevel.util.HueGenerator.generateHues(-1823, 4);
        paletteColors[0] = ta.getColor(R.styleable.calc_AdvCalculator_calc_firstPaletteColor, generatedHues[0]);
        paletteColors[1] = ta.getColor(R.styleable.calc_AdvCalculator_calc_secondPaletteColor, generatedHues[1]);
        paletteColors[2] = ta.getColor(R.styleable.calc_AdvCalculator_calc_thirdPaletteColor, generatedHues[2]);
        paletteColors[3] = ta.getColor(R.styleable.calc_AdvCalculator_calc_fourthPaletteColor, generatedHues[3]);

        backgroundColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_backgroundColor, 0xFFdddddd);
        borderColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_borderColor, 0xFF202020);
        // labelGap is a plain float with a default of 0.065, not a dimension like the other
        // sizes.
        labelGap = ta.getFloat(R.styleable.calc_AdvCalculator_calc_borderWidth, 0.065f);
        // labelTextSize and labelTextScaleX are also plain fractions (0.28 and 1.0 by default) and
        // are not scaled by display density.
        labelTextSize = ta.getFloat(R.styleable.calc_AdvCalculator_calc_pressedAlpha, 0.28f);
        labelTextScaleX = ta.getFloat(R.styleable.calc_AdvCalculator_calc_disabledAlpha, 1.0f);
        // Default 2 sets only the emphasis bit for applyTypeface.
        labelTypefaceFlags = ta.getInt(R.styleable.calc_AdvCalculator_calc_fillType, 2);
        // The default has alpha 0x00, so hintColor is fully transparent unless the attribute is
        // set.
        hintColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_hintColor, 0x00000000);
        // Alpha 0xA0 is 160 of 255, so the default overlay is about 63% opaque.
        overlayColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_overlayColor, 0xA0E57373);

        noteColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_noteColor, 0xFF202020);
        noteHighlightColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_noteHighlightColor, 0xFFf00000);
        digitTextSize = ta.getFloat(R.styleable.calc_AdvCalculator_calc_noteAlpha, 0.70f);
        digitTypefaceFlags = ta.getInt(R.styleable.calc_AdvCalculator_calc_noteStyle, 0);
        // The note text values default to fields assigned just above. These lines must stay after
        // noteColor, noteHighlightColor, digitTextSize and digitTypefaceFlags.
        noteTextColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_noteTextColor, noteColor);
        noteHighlightTextColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_noteHighlightTextColor, noteHighlightColor);
        candidateTextSize = ta.getFloat(R.styleable.calc_AdvCalculator_calc_noteTextAlpha, digitTextSize);
        candidateTypefaceFlags = ta.getInt(R.styleable.calc_AdvCalculator_calc_noteTextStyle, digitTypefaceFlags);
        // conflictColor, and hintTextColor below, also default to earlier fields:
        // noteHighlightColor and noteColor.
        conflictColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_conflictColor, noteHighlightColor);

        // Read from the showHints attribute and false when unset.
        marksInRow = ta.getBoolean(R.styleable.calc_AdvCalculator_calc_showHints, false);
        hintTextColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_hintTextColor, noteColor);
        markTextSize = ta.getFloat(R.styleable.calc_AdvCalculator_calc_hintAlpha, 0.28f);
        markTypefaceFlags = ta.getInt(R.styleable.calc_AdvCalculator_calc_hintStyle, 2);
        hintColors = new int[2];
        hintColors[0] = ta.getColor(R.styleable.calc_AdvCalculator_calc_firstHintColor, 0xFFFFCA28);
        hintColors[1] = ta.getColor(R.styleable.calc_AdvCalculator_calc_secondHintColor, 0xFFFF8F00);

        errorTextColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_errorTextColor, 0xFFFF6F00);
        errorSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_errorSize, borderWidth1);

        markerColors = new int[3];
        markerColors[0] = ta.getColor(R.styleable.calc_AdvCalculator_calc_firstMarkerColor, 0x28202020);
        markerColors[1] = ta.getColor(R.styleable.calc_AdvCalculator_calc_secondMarkerColor, 0xFFf0f0f0);
        markerColors[2] = ta.getColor(R.styleable.calc_AdvCalculator_calc_thirdMarkerColor, 0x20202020);
        markerColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_markerColor, 0x60DCEDC8);
        markerTextColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_markerTextColor, 0xFF8BC34A);
        // markerSize defaults to errorSize, which defaults to the 50/30 dp width, so setting only
        // errorSize also changes markerSize.
        markerSize = ta.getDimension(R.styleable.calc_AdvCalculator_calc_markerSize, errorSize);
        // Defaults to 1.1 times gridSize; with gridSize at its 15/30 dp default the padding is
        // 0.55 dp in pixels.
        markerPadding = ta.getDimension(R.styleable.calc_AdvCalculator_calc_markerPadding, gridSize * 1.1f);

        focusColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_focusColor, 0xFFffffff - 10928);
        focusBorderColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_focusBorderColor, 0xB0FFD54F);

        selectedTextColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_selectedTextColor, 0xFF77DAE7);
        selectedColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_selectedColor, 0xFF9E9E9E);
        // A plain float, 0 by default, read with getFloat rather than as a dimension.
        boardPadding = ta.getFloat(R.styleable.calc_AdvCalculator_calc_selectedAlpha, 0.00f);

        pressedColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_pressedColor, 0xFFf5f5f5);
        pressedTextColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_pressedTextColor, 0xFFB2EBF2);
        pressedStrokeColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_pressedStrokeColor, 0xFFffffff - 10928);
        disabledStrokeColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_disabledStrokeColor, 0xFF9CCC65);
        disabledColor = ta.getColor(R.styleable.calc_AdvCalculator_calc_disabledColor, 0xFFEF9A9A);

        // The array goes back to the system pool here and must not be read afterwards.
        ta.recycle();
    }

    /**
     * Applies typefaces to the specified paint, based on the given {@code flags}.
     *
     * @param paint The {@link Paint} to apply the typefaces to.
     * @param flags The flags: 1 selects bold, 2 selects emphasis, 4 skews the text.
     */
    public void applyTypeface(@NonNull Paint paint, int flags) {
        // Only the low three bits are read, and higher bits are ignored. Example: flags 5 (binary
        // 101) picks boldTypeface and skews; flags 2 picks emphasisTypeface; flags 0 picks
        // regularTypeface.
        final boolean bold = (flags & 1) != 0;
        final boolean emphasis = (flags & 2) != 0;
        final boolean skew = (flags & 4) != 0;
        // Bold and emphasis exclude each other, so flags 3 or 7 throw before the paint is touched.
        if (bold && emphasis) {
            throw new IllegalArgumentException();
        }

        final Typeface typeface = bold ? boldTypeface : (emphasis ? emphasisTypeface : regularTypeface);
        paint.setTypeface(typeface);
        // The skew is only ever set, never reset, so a reused Paint that was skewed earlier stays
        // skewed when this runs without bit 4.
        if (skew) {
            paint.setTextSkewX(-0.25f);
        }
    }

    /**
     * Moves the paint up one step by comparing its current typeface by reference: regular becomes
     * bold and bold becomes emphasis. Any other typeface, including one set outside this class,
     * gets synthetic bold through setFakeBoldText. When bold and emphasis are the same object, the
     * middle step sets that same typeface again.
     */
    public void applyBoldTypeface(@NonNull Paint paint) {
        Typeface current = paint.getTypeface();
        if (current == regularTypeface) {
            paint.setTypeface(boldTypeface);
        } else if (current == boldTypeface) {
            paint.setTypeface(emphasisTypeface);
        } else {
            paint.setFakeBoldText(true);
        }
    }
}
