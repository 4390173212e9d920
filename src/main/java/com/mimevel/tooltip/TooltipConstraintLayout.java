/*
 * A ConstraintLayout that reads six tooltip styling values from its styled attributes once, at
 * construction, and keeps them in final fields. Unset attributes fall back to built-in defaults. A
 * TooltipDrawable built from the background color and corner radius becomes the background unless
 * one was already set. The other four values are only exposed through getters for other code to
 * use.
 */
package com.mimevel.tooltip;

import static com.mimevel.calcudoku.R.styleable.TooltipConstraintLayout_anchorDistance;
import static com.mimevel.calcudoku.R.styleable.TooltipConstraintLayout_arrowHeight;
import static com.mimevel.calcudoku.R.styleable.TooltipConstraintLayout_backgroundColor;
import static com.mimevel.calcudoku.R.styleable.TooltipConstraintLayout_cornerRadius;
import static com.mimevel.calcudoku.R.styleable.TooltipConstraintLayout_outlineColor;
import static com.mimevel.calcudoku.R.styleable.TooltipConstraintLayout_outlineStrokeWidth;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mimevel.calcudoku.R;

import com.mimevel.util.DisplayUtils;

public class TooltipConstraintLayout extends ConstraintLayout {
    private final float anchorDistance;
    private final float arrowHeight;
    private final float cornerRadius;
    private final int backgroundColor;
    private final int outlineColor;
    private final float outlineStrokeWidth;

    public TooltipConstraintLayout(Context context, AttributeSet attrs) {
        // Uses R.attr.menuTooltipStyle as the default style attribute, so a theme can style
        // tooltips declared in XML without each one naming a style.
        this(context, attrs, R.attr.menuTooltipStyle);
    }

    public TooltipConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Values come from the XML attributes first, then from the style referenced by
        // defStyleAttr; the TypedArray must be recycled once read, as done below.
        TypedArray ta = context.obtainStyledAttributes(
                attrs, R.styleable.TooltipConstraintLayout, defStyleAttr, 0);
        backgroundColor = ta.getColor(TooltipConstraintLayout_backgroundColor, context.getResources().getColor(R.color.menu_dialog_background));
        cornerRadius = ta.getDimension(TooltipConstraintLayout_cornerRadius, DisplayUtils.dpToPx(context, 8f));
        arrowHeight = ta.getDimension(TooltipConstraintLayout_arrowHeight, DisplayUtils.dpToPx(context, 12f));
        anchorDistance = ta.getDimension(TooltipConstraintLayout_anchorDistance, DisplayUtils.dpToPx(context, 2f));
        // The outline color defaults to the resolved background color rather than a resource, so a
        // custom background color also colors an unset outline.
        outlineColor = ta.getColor(TooltipConstraintLayout_outlineColor, backgroundColor);
        outlineStrokeWidth = ta.getDimension(TooltipConstraintLayout_outlineStrokeWidth, DisplayUtils.dpToPx(context, 4f));
        ta.recycle();

        // A background given in XML or by the style is kept; the custom drawable is only a
        // fallback.
        if (getBackground() == null)
            setBackground(new TooltipDrawable(ColorStateList.valueOf(backgroundColor), cornerRadius));
    }

    public float getArrowHeight() {
        return arrowHeight;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getAnchorDistance() {
        return anchorDistance;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public float getOutlineStrokeWidth() {
        return outlineStrokeWidth;
    }
}
