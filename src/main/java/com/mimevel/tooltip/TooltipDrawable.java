/*
 * Draws a filled rounded rectangle that fits the drawable's bounds, with state-dependent fill
 * colors, tinting and an explicit color filter. onBoundsChange rebuilds the shared path, which
 * draw fills and getOutline reports as a convex outline. The fill color follows the current state
 * through onStateChange. Tint list and mode are combined into a cached PorterDuffColorFilter that
 * draw uses only when no explicit color filter is set.
 */
package com.mimevel.tooltip;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class TooltipDrawable extends Drawable {
    private final float cornerRadius;
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private final ColorStateList fillColor;

    /**
     * An explicitly set filter; while it is non-null it takes precedence over the tint filter in
     * draw.
     */
    private ColorFilter colorFilter;
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    /**
     * Rebuilt by updateTintFilter whenever the tint list, tint mode or state changes; null means
     * no tinting.
     */
    private PorterDuffColorFilter tintColorFilter;

    TooltipDrawable(ColorStateList fillColor, float cornerRadius) {
        this.cornerRadius = cornerRadius;

        // A null fill is treated as fully transparent, so later state lookups never see null.
        if (fillColor == null)
            fillColor = ColorStateList.valueOf(Color.TRANSPARENT);

        this.fillColor = fillColor;
        paint.setColor(fillColor.getColorForState(getState(), fillColor.getDefaultColor()));
    }

    private void updateTintFilter() {
        // A null tint mode, which setTintMode accepts, turns tinting off just like a null tint
        // list; states missing from the list fall back to transparent.
        if (tintList != null && tintMode != null) {
            int color = tintList.getColorForState(getState(), Color.TRANSPARENT);
            tintColorFilter = new PorterDuffColorFilter(color, tintMode);
        } else {
            tintColorFilter = null;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        paint.setColorFilter(colorFilter != null ? colorFilter : tintColorFilter);
        // The path stays empty until bounds are first set, so nothing is drawn before that.
        canvas.drawPath(path, paint);
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        outline.setConvexPath(path);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since the corners outside the rounded rectangle are left
        // undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return (tintList != null && tintList.isStateful()) || (fillColor != null && fillColor.isStateful());
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        this.bounds.set(bounds);
        // Radius is limited to half of the shorter side
        float radius = Math.min(cornerRadius, Math.min(bounds.width(), bounds.height()) / 2f);
        // rewind clears the previous rectangle but keeps the path's internal storage for reuse.
        path.rewind();
        path.addRoundRect(this.bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int newColor = fillColor.getColorForState(state, fillColor.getDefaultColor());
        boolean stateChanged = newColor != paint.getColor();

        if (stateChanged) {
            paint.setColor(newColor);
        }

        // While a tint is active, the filter is rebuilt for the new state and true is returned to
        // request a redraw, even if the fill color stayed the same.
        if (tintList != null && tintMode != null) {
            updateTintFilter();
            return true;
        }

        return stateChanged;
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public void setTintList(@Nullable ColorStateList tintList) {
        this.tintList = tintList;
        updateTintFilter();
        invalidateSelf();
    }

    @Override
    public void setTintMode(@Nullable PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        updateTintFilter();
        invalidateSelf();
    }
}
