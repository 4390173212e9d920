package com.mimevel.tooltip;

import static app.ids.MenuStyleable.ANCHOR_DISTANCE;
import static app.ids.MenuStyleable.ARROW_HEIGHT;
import static app.ids.MenuStyleable.BACKGROUND_COLOR;
import static app.ids.MenuStyleable.CORNER_RADIUS;
import static app.ids.MenuStyleable.OUTLINE_COLOR;
import static app.ids.MenuStyleable.OUTLINE_STROKE_WIDTH;
import static app.ids.MenuStyleable.TOOLTIP_STYLEABLE;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ids.AttrIds;
import ids.ColorIds;

import com.mimevel.util.DimensionUtil;

public class TooltipConstraintLayout extends ConstraintLayout {
    private final float anchorDistance;
    private final float arrowHeight;
    private final float cornerRadius;
    private final int backgroundColor;
    private final int outlineColor;
    private final float outlineStrokeWidth;

    public TooltipConstraintLayout(Context context, AttributeSet attrs) {
        // Tooltip values can come from the theme through menuTooltipStyle.
        this(context, attrs, AttrIds.menuTooltipStyle);
    }

    public TooltipConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Any attribute not set in attrs or the style falls back to the dp default on the same
        // line.
        TypedArray ta = context.obtainStyledAttributes(
                attrs, TOOLTIP_STYLEABLE, defStyleAttr, 0);
        backgroundColor = ta.getColor(BACKGROUND_COLOR, context.getResources().getColor(ColorIds.menu_dialog_background));
        cornerRadius = ta.getDimension(CORNER_RADIUS, DimensionUtil.dpToPx(context, 8f));
        arrowHeight = ta.getDimension(ARROW_HEIGHT, DimensionUtil.dpToPx(context, 12f));
        anchorDistance = ta.getDimension(ANCHOR_DISTANCE, DimensionUtil.dpToPx(context, 2f));
        // The outline defaults to the background colour, so it matches the fill unless it is set.
        outlineColor = ta.getColor(OUTLINE_COLOR, backgroundColor);
        outlineStrokeWidth = ta.getDimension(OUTLINE_STROKE_WIDTH, DimensionUtil.dpToPx(context, 4f));
        // All reads must happen before recycle, because the TypedArray may be reused afterwards.
        ta.recycle();

        // A background from XML or a style takes precedence. The rounded drawable uses only the
        // fill colour and corner radius.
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
