/*
 * Two-value choice stored in PuzzleStyle.style and picked from the integer style attribute.
 */
package calc.widget;

public enum StyleVariant {
    STYLE_1,

    STYLE_2,
}
