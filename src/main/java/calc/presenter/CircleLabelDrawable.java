/*
 * Draws a filled circle in the upper-right part of its bounds with a text label centred in it, and
 * draws nothing while the text is empty. All appearance lives in a CircleLabelState that
 * getConstantState returns, so drawables created from that state share its text, colours and Paint
 * until mutate() gives this drawable a copied state. setText measures the text once at a fixed
 * large size and caches two ratios, which drawLabel scales by the current bounds width on each
 * draw.
 */
package calc.presenter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Objects;

final class CircleLabelDrawable extends Drawable {

    private CircleLabelState state;

    public CircleLabelDrawable() {
        this(new CircleLabelState(Typeface.DEFAULT_BOLD));
    }

    CircleLabelDrawable(CircleLabelState state) {
        this.state = state;
    }

    @Override
    public void setAlpha(int alpha) {
        state.alpha = alpha;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    public void setCircleColor(int circleColor) {
        state.circleColor = circleColor;
        invalidateSelf();
    }

    public void setText(String text) {
        // Returns early when the text is unchanged, which skips remeasuring and invalidation; a
        // null text throws NullPointerException.
        if (state.text.equals(Objects.requireNonNull(text))) {
            return;
        }

        state.setText(text);
        invalidateSelf();
    }

    public void setTextColor(int textColor) {
        state.textColor = textColor;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (state.text.isEmpty()) {
            return;
        }

        var bounds = getBounds();
        // Shifting the canvas lets drawLabel work in local coordinates starting at 0,0. The
        // matching translate after it restores the canvas for whatever draws next.
        canvas.translate(bounds.left, bounds.top);

        state.drawLabel(canvas, bounds.width(), bounds.height());

        canvas.translate(-bounds.left, -bounds.top);
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public Drawable mutate() {
        // Copies at most once: the copy constructor marks the new state as mutated, so later calls
        // return without copying again.
        if (!state.mutated && super.mutate() == this) {
            state = new CircleLabelState(state);
        }
        return this;
    }

    private static final class CircleLabelState extends ConstantState {
        private final Paint paint;

        String text = "";
        int circleColor = Color.GRAY;
        int textColor = 0xFFfafafa;

        int alpha = 255;

        boolean mutated = false;
        private float textScale;
        private float textSizeRatio;

        CircleLabelState(Typeface typeface) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(typeface);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        private void measureText() {
            var paint = this.paint;
            // Text is measured at size 10000 so that the integer Rect bounds lose little
            // precision; every result is then divided by 10000 to get a ratio per unit of text
            // size.
            paint.setTextSize(10000);

            var bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);

            int width = bounds.width();
            int height = bounds.height();
            // Baseline offset that centres the glyph box on the circle centre: baseline = centreY
            // + (height/2 - bottom) scaled by the text size. For example, height 7000 and bottom 0
            // give 0.35, so at text size 20 the baseline sits 7px below the centre.
            textScale = (0.5f*height - bounds.bottom) / 10000;

            float k = 0.1917f;
            float s = 0.5f;
            float diagonal = (float) Math.sqrt(width * width + height * height);
            // At text size textSizeRatio*width, the text's bounding-box diagonal works out to
            // k/s*width, about 0.383 of the width, so longer labels get smaller text.
            textSizeRatio = k / (s * diagonal / 10000);
        }

        public void setText(String text) {
            this.text = text;
            // Empty text keeps the old ratios; draw() returns before using them.
            if(!text.isEmpty()) {
                measureText();
            }
        }

        public void drawLabel(Canvas canvas, int width, int height) {
            // With 100x100 bounds the centre is (73, 27) and the radius is 27, so the circle
            // reaches the right edge at x=100 and the top edge at y=0.
            float circleCenterX = 0.73f * width;
            float circleCenterY = 0.26999998f * height;
            float circleRadius = 0.27f * width;

            var paint = this.paint;

            paint.setColor(circleColor);
            // setColor also replaces the paint's alpha, so the state alpha has to be applied after
            // each colour.
            paint.setAlpha(alpha);
            canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, paint);

            paint.setColor(textColor);
            paint.setAlpha(alpha);
            float textSize = textSizeRatio * width;
            paint.setTextSize(textSize);

            float textY = circleCenterY + textScale * textSize;
            canvas.drawText(text, circleCenterX, textY, paint);
        }

        @Override
        public Drawable newDrawable() {
            return new CircleLabelDrawable(this);
        }

        /**
         * Used by mutate(); the copy takes every field of the source state, including the same
         * Paint reference.
         */
        CircleLabelState(CircleLabelState state) {
            paint = state.paint;
            text = state.text;
            circleColor = state.circleColor;
            textColor = state.textColor;

            alpha = state.alpha;
            textScale = state.textScale;
            textSizeRatio = state.textSizeRatio;
            mutated = true;
        }

        @Override
        public int getChangingConfigurations() {
            // Reports that no configuration changes affect this state.
            return 0;
        }
    }
}
