/*
 * Draws a circular progress indicator made of a filled disc, a ring track, an arc starting at the
 * top that sweeps with the progress, and centered percentage text with a smaller percent sign.
 * Every size scales from the smaller of the content width and height through ratios read from
 * styled attributes. onDraw moves the origin to the content center, so the helpers all draw around
 * (0, 0). setProgress checks the value and redraws only when it changes.
 */
package calc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.mimevel.calcudoku.R;

import font.TypefaceLoader;

public final class ProgressOverlayView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint;
    private final Paint progressPaint;
    private final Paint textPaint;

    /**
     * These ratios are fractions of the square side: the ring width, the ring radius relative to
     * half the side, and the text size.
     */
    private final float ringWidthRatio;
    private final float ringRadiusRatio;
    private final float textSizeRatio;

    private final Rect textBounds = new Rect();
    private final RectF arcBounds = new RectF();
    private final RectF percentBounds = new RectF();

    private float progress = 0.0f;

    public ProgressOverlayView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.progressOverlayStyle);
    }

    public ProgressOverlayView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressOverlayView, defStyleAttr, 0);

        final int backgroundColor = a.getColor(R.styleable.ProgressOverlayView_backgroundColor, 0xffa0a0a0);
        ringWidthRatio = a.getFloat(R.styleable.ProgressOverlayView_ringWidthRatio, 0.05f);
        ringRadiusRatio = a.getFloat(R.styleable.ProgressOverlayView_ringRadiusRatio, 0.85f);
        final int trackColor = a.getColor(R.styleable.ProgressOverlayView_trackColor, 0xfffafafa);
        final int progressColor = a.getColor(R.styleable.ProgressOverlayView_progressColor, 0xfffafafa);
        final int textFontId = a.getResourceId(R.styleable.ProgressOverlayView_textFont, 0);
        // In the layout editor preview, or when no font resource is given, the default bold
        // typeface is used instead of loading one.
        final Typeface textFont = isInEditMode() || textFontId == 0 ? Typeface.DEFAULT_BOLD : TypefaceLoader.load(context, textFontId);
        final int textColor = a.getColor(R.styleable.ProgressOverlayView_textColor, 0xfffafafa);
        textSizeRatio = a.getFloat(R.styleable.ProgressOverlayView_textSizeRatio, 0.3f);

        a.recycle();

        backgroundPaint.setColor(backgroundColor);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(trackColor);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(textFont);
        textPaint.setColor(textColor);

        if (isInEditMode()) {
            // Shows a partly filled ring in the layout editor preview.
            progress = 0.64f;
        }
    }

    private void drawProgressArc(final Canvas canvas, final float ringRadius, final float ringWidth) {
        progressPaint.setStrokeWidth(ringWidth);
        arcBounds.set(-ringRadius, -ringRadius, ringRadius, ringRadius);

        // The arc is rounded to whole degrees and starts at -90, which is the top of the circle;
        // progress 0.64 sweeps round(230.4) = 230 degrees clockwise.
        final int sweep = Math.round(progress * 360.0f);
        canvas.drawArc(arcBounds, -90.0f, sweep, false, progressPaint);
    }

    private void drawTrack(final Canvas canvas, final float ringRadius, final float ringWidth) {
        trackPaint.setStrokeWidth(ringWidth);
        canvas.drawCircle(0, 0, ringRadius, trackPaint);
    }

    private void drawBackground(final Canvas canvas, final float radius) {
        canvas.drawCircle(0, 0, radius, backgroundPaint);
    }

    private void drawPercentText(final Canvas canvas, final float textSize) {
        final String numberText = String.valueOf(Math.round(progress * 100.0f));
        final String percentSign = "%";

        // The number's bounds are written into arcBounds as scratch space, so this must run after
        // the arc has been drawn.
        final RectF numberTextBounds = measureText(numberText, textPaint, textSize, arcBounds);

        final float percentSignSize = textSize * 0.8f;
        final RectF percentSignBounds = measureText(percentSign, textPaint, percentSignSize, percentBounds);

        final float space = textSize * 0.08f;
        // Total width is the number's ink extent plus a small space plus the percent sign's
        // extent, and x starts half of it left of center.
        final float totalWidth = numberTextBounds.left + (numberTextBounds.right + space + percentSignBounds.right);
        final float x = -totalWidth * 0.5f;
        // The baseline is placed so that the digits' vertical center falls on the origin.
        final float y = -numberTextBounds.centerY();

        // measureText leaves the paint at its test size, so the real size must be set before each
        // drawText.
        textPaint.setTextSize(textSize);
        canvas.drawText(numberText, x, y, textPaint);

        textPaint.setTextSize(percentSignSize);
        canvas.drawText(percentSign, x + numberTextBounds.right + space, y, textPaint);
    }

    private void drawContent(final Canvas canvas, final float canvasSize) {
        final float ringWidth = canvasSize * ringWidthRatio;
        final float ringRadius = canvasSize * 0.5f * ringRadiusRatio;
        final float textSize = canvasSize * textSizeRatio;

        // Drawing order matters: each layer paints over the previous one, and the text reuses
        // arcBounds after the arc is done.
        drawBackground(canvas, canvasSize / 2);
        drawTrack(canvas, ringRadius, ringWidth);
        drawProgressArc(canvas, ringRadius, ringWidth);
        drawPercentText(canvas, textSize);
    }

    private RectF measureText(final String text, final Paint paint, final float textSize, final RectF rectOut) {
        // Measuring at a very large size and scaling down keeps sub-pixel precision that the
        // integer Rect from getTextBounds would lose at small sizes.
        final float TEST_TEXT_SIZE = 10000.0f;

        paint.setTextSize(TEST_TEXT_SIZE);
        paint.getTextBounds(text, 0, text.length(), textBounds);

        final float ratio = textSize / TEST_TEXT_SIZE;

        rectOut.left = textBounds.left * ratio;
        rectOut.top = textBounds.top * ratio;
        rectOut.right = textBounds.right * ratio;
        rectOut.bottom = textBounds.bottom * ratio;

        return rectOut;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (canvas == null) {
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int width = getWidth() - (paddingRight + paddingLeft);
        final int height = getHeight() - (paddingBottom + paddingTop);
        // Using the smaller side keeps the disc and ring inside both dimensions.
        final int size = Math.min(width, height);
        final float x = paddingLeft + width * 0.5f;
        final float y = paddingTop + height * 0.5f;

        canvas.translate(x, y);
        drawContent(canvas, size);
        // Translating back restores the canvas origin for anything drawn after this view.
        canvas.translate(-x, -y);
    }

    /**
     * Sets the progress state of this progress overlay view.
     *
     * @param progress The progress, a value between 0 and 1
     */
    public void setProgress(final float progress) {
        // Values below 0 or above 1 throw; both ends are accepted.
        if (progress < 0f || progress > 1f) {
            throw new IllegalArgumentException();
        }

        // An unchanged value skips the redraw.
        if (this.progress == progress) {
            return;
        }

        this.progress = progress;
        invalidate();
    }
}
