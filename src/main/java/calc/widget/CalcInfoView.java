/*
 * Horizontally scrolling, rounded-corner text display that cross-fades to new text and reports
 * which character the user tapped. A padded FrameLayout holds two stacked text views: textView
 * shows the committed text, while overlayView, given an opaque background, fades in on top with
 * the new text and is then hidden once textView takes it over. The text field is what updateText
 * compares against, so repeating an identical update does nothing beyond an optional scroll reset.
 * Drawing clips to a cached rounded path that measuring and scrolling discard so draw rebuilds it.
 */
package calc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;


import com.mimevel.calcudoku.R;

import java.util.Objects;

public class CalcInfoView extends HorizontalScrollView {

    /**
     * Fade length in milliseconds from the style; zero turns every text change and scroll reset
     * into an immediate jump.
     */
    private final long animationDuration;
    private final AppCompatTextView textView;
    private final AppCompatTextView overlayView;
    private float cornerRadius;
    /**
     * Cached clip outline in scrolled content coordinates; null means draw must rebuild it.
     */
    private Path clipPath;
    private CharacterClickListener characterClickListener;
    private boolean roundTopLeft = true;
    private boolean roundTopRight = true;
    private boolean roundBottomRight = true;
    private boolean roundBottomLeft = true;
    /**
     * Latest text passed to updateText, which may still be fading in on overlayView while textView
     * shows the older one.
     */
    private CharSequence text = "";

    public CalcInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.calcInfoStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    public CalcInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFillViewport(true);

        // Attributes are read by index; a missing text appearance or size yields -1 and a missing
        // color 0, which the checks below treat as keeping the TextView defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalcInfoView, defStyleAttr, 0);
        int textAppearance = a.getResourceId(0, -1);
        int textSize = a.getDimensionPixelSize(1, -1);
        int textColor = a.getColor(2, 0);
        int lines = a.getInt(3, 1);
        cornerRadius = a.getDimensionPixelSize(4, 0);
        // Falls back to the background the superclass constructor already applied from the style,
        // so the overlay paints over the old text in the same color; white when that background is
        // not a plain color.
        int overlayBackgroundColor = a.getColor(6, getDefaultOverlayBackgroundColor());
        animationDuration = a.getInteger(5, 100);
        a.recycle();

        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Padding is moved from the scroll view to the container so it scrolls with the text
        // instead of staying fixed at the viewport edges.
        container.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setPadding(0, 0, 0, 0);

        textView = new AppCompatTextView(context);
        textView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        overlayView = new AppCompatTextView(context);
        overlayView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        overlayView.setBackgroundColor(overlayBackgroundColor);

        if (textAppearance != -1) {
            textView.setTextAppearance(context, textAppearance);
            overlayView.setTextAppearance(context, textAppearance);
        }

        if (textSize != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            overlayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if (textColor != 0) {
            textView.setTextColor(textColor);
            overlayView.setTextColor(textColor);
        }

        container.addView(textView);
        // Added after textView so the overlay is drawn on top of it.
        container.addView(overlayView);
        addView(container);

        // Both views route touches here, since either may be on top during a fade.
        textView.setOnTouchListener(this::handleTouch);
        overlayView.setOnTouchListener(this::handleTouch);

        setLines(lines);
    }

    /**
     * Converts a point local to the given text view into a character offset, or -1 when the point
     * lies above, below, left or right of the laid-out text; the point is first shifted by the
     * view's scroll and padding into layout coordinates.
     */
    private int characterOffsetAt(TextView textView, int x, int y) {
        x += textView.getScrollX() - textView.getTotalPaddingLeft();
        y += textView.getScrollY() - textView.getTotalPaddingTop();

        Layout layout = textView.getLayout();

        int lineCount = layout.getLineCount();
        if (lineCount == 0 || y < layout.getLineTop(0) || y >= layout.getLineBottom(lineCount - 1))
            return -1;

        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x >= layout.getLineRight(line))
            return -1;

        // Binary search for the character whose horizontal position is under x.
        int lo = layout.getLineStart(line);
        int hi = layout.getLineEnd(line);
        // Narrows lo and hi until adjacent, keeping lo at the last offset whose left edge is at or
        // before x; for a line spanning offsets 0 to 5 with x between the positions of 2 and 3,
        // mid 2 moves lo to 2, mid 3 moves hi to 3, and 2 is returned.
        while (hi > lo + 1) {
            int mid = (hi - lo) / 2 + lo;
            if (x >= layout.getPrimaryHorizontal(mid))
                lo = mid;
            else
                hi = mid;
        }

        return lo;
    }

    /**
     * Treats two spans as equal when they are the same kind with the same visible effect, so
     * freshly built but identical formatting counts as unchanged; other span types fall back to
     * equals.
     */
    private boolean spansEqual(Object span1, Object span2) {
        if (span1 instanceof StrikethroughSpan && span2 instanceof StrikethroughSpan)
            return true;

        if (span1 instanceof StyleSpan && span2 instanceof StyleSpan
                && ((StyleSpan) span1).getStyle() == ((StyleSpan) span2).getStyle())
            return true;

        if (span1 instanceof TypefaceSpan && span2 instanceof TypefaceSpan
                && typefaceSpansEqual((TypefaceSpan) span1, (TypefaceSpan) span2))
            return true;

        if (span1 instanceof ForegroundColorSpan && span2 instanceof ForegroundColorSpan
                && ((ForegroundColorSpan) span1).getForegroundColor() == ((ForegroundColorSpan) span2).getForegroundColor())
            return true;

        return span1.equals(span2);
    }

    /**
     * Compares family names, and on API 28 and later also the Typeface object a TypefaceSpan can
     * carry there.
     */
    private boolean typefaceSpansEqual(TypefaceSpan span1, TypefaceSpan span2) {
        if (!Objects.equals(span1.getFamily(), span2.getFamily()))
            return false;

        if (Build.VERSION.SDK_INT >= 28)
            return Objects.equals(span1.getTypeface(), span2.getTypeface());

        return true;
    }

    /**
     * Reads both sequences over spanned1's length, which matches spanned2's because updateText
     * compares plain text first, then compares spans pairwise in the order getSpans returns them,
     * including ranges and flags.
     */
    private boolean spannedEquals(Spanned spanned1, Spanned spanned2) {
        int length = spanned1.length();
        Object[] spans1 = spanned1.getSpans(0, length, Object.class);
        Object[] spans2 = spanned2.getSpans(0, length, Object.class);
        if (spans1.length != spans2.length)
            return false;

        for (int i = 0; i < spans1.length; i++) {
            Object span1 = spans1[i];
            Object span2 = spans2[i];

            if (!spansEqual(span1, span2))
                return false;

            if (spanned1.getSpanStart(span1) != spanned2.getSpanStart(span2))
                return false;

            if (spanned1.getSpanEnd(span1) != spanned2.getSpanEnd(span2))
                return false;

            if (spanned1.getSpanFlags(span1) != spanned2.getSpanFlags(span2))
                return false;
        }

        return true;
    }

    /**
     * Checks formatting only: two plain sequences match, a plain and a spanned one never do, and
     * two spanned ones match when spannedEquals does.
     */
    private boolean sameContent(CharSequence cs1, CharSequence cs2) {
        if (cs1 instanceof Spanned)
            return (cs2 instanceof Spanned && spannedEquals((Spanned) cs1, (Spanned) cs2));

        return !(cs2 instanceof Spanned);
    }

    private int getDefaultOverlayBackgroundColor() {
        Drawable bg = getBackground();
        return bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : Color.WHITE;
    }

    private boolean plainTextEquals(CharSequence cs1, CharSequence cs2) {
        return cs1.toString().equals(cs2.toString());
    }

    /**
     * End action of the fade: textView takes over the new text and the overlay is hidden and
     * emptied.
     */
    private void finishAnimation(CharSequence text) {
        overlayView.setVisibility(View.INVISIBLE);
        overlayView.setText("");
        textView.setText(text);
    }

    private void dispatchCharacterClick(TextView textView, int x, int y) {
        if (characterClickListener == null)
            return;

        int offset = characterOffsetAt(textView, x, y);
        if (offset == -1)
            return;

        characterClickListener.onCharacterClick(textView.getText(), offset);
    }

    /**
     * Consumes every event so the gesture keeps arriving through ACTION_UP; only the release point
     * is used, so a tap is reported where the finger lifts.
     */
    private boolean handleTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            int x = Math.round(ev.getX());
            int y = Math.round(ev.getY());
            dispatchCharacterClick((TextView) v, x, y);
        }
        return true;
    }

    private void scrollToStart() {
        if (animationDuration == 0)
            scrollTo(0, 0);
        else
            smoothScrollTo(0, 0);
    }

    /**
     * The path spans scrollX to scrollX plus width because drawing happens in scrolled content
     * coordinates, which keeps the rounded corners on the visible window rather than on the
     * content.
     */
    @Override
    public void draw(Canvas canvas) {
        if (clipPath == null) {
            int x = getScrollX();
            clipPath = RoundedRectPaths.roundRectPath(
                    x, 0.0f, x + getWidth(), getHeight(), cornerRadius,
                    roundTopLeft, roundTopRight, roundBottomRight, roundBottomLeft);
        }
        canvas.clipPath(clipPath);

        super.draw(canvas);
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Skips any running fade: the animation is cancelled and the committed text shown at once, the
     * same end state finishAnimation produces.
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (overlayView.getVisibility() == View.VISIBLE) {
            overlayView.animate().cancel();
            overlayView.setVisibility(View.INVISIBLE);
            overlayView.setText("");
            textView.setText(text);
        }
    }

    /**
     * Only a real change requests layout, which runs onMeasure and so drops the cached clip path.
     */
    public void setClipCorners(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        if (roundTopLeft == topLeft && roundTopRight == topRight
                && roundBottomRight == bottomRight && roundBottomLeft == bottomLeft)
            return;

        roundTopLeft = topLeft;
        roundTopRight = topRight;
        roundBottomRight = bottomRight;
        roundBottomLeft = bottomLeft;
        requestLayout();
    }

    /**
     * Null is treated as empty. Text matching both in characters and formatting changes nothing,
     * and force then only scrolls back to the start; otherwise the view scrolls to the start when
     * the characters differ or force is set, but not for a formatting-only change.
     */
    public void updateText(CharSequence newText, boolean force) {
        if (newText == null)
            newText = "";

        boolean sameText = plainTextEquals(newText, text);
        if (sameText && sameContent(newText, text)) {
            if (force)
                scrollToStart();
            return;
        }

        if (animationDuration == 0) {
            textView.setText(newText);
            overlayView.setVisibility(View.INVISIBLE);
            overlayView.setText("");
        } else {
            // If a fade is still running, textView first receives the text that was fading in, so
            // the new fade starts over the last committed text rather than an older one.
            if (overlayView.getVisibility() == View.VISIBLE)
                textView.setText(text);

            overlayView.setAlpha(0.0f);
            overlayView.setVisibility(View.VISIBLE);
            final CharSequence finalText = newText;
            overlayView.animate()
                    .alpha(1.0f)
                    .setDuration(animationDuration)
                    .withEndAction(() -> finishAnimation(finalText));
            overlayView.setText(newText);
        }

        text = newText;

        if (force || !sameText)
            scrollToStart();
    }

    /**
     * While the overlay is shown it is re-measured to at least textView's size so its opaque
     * background hides all of the old text; for example old text 300 px wide under new text 200 px
     * wide forces the overlay to exactly 300 px, with height the larger of the two.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Size may have changed, so draw must rebuild the clip path.
        clipPath = null;

        if (overlayView.getVisibility() == View.VISIBLE) {
            int textMeasuredWidth = textView.getMeasuredWidth();
            int textMeasuredHeight = textView.getMeasuredHeight();
            int overlayMeasuredWidth = overlayView.getMeasuredWidth();
            int overlayMeasuredHeight = overlayView.getMeasuredHeight();
            if (overlayMeasuredWidth < textMeasuredWidth || overlayMeasuredHeight < textMeasuredHeight) {
                int width = MeasureSpec.makeMeasureSpec(Math.max(overlayMeasuredWidth, textMeasuredWidth), MeasureSpec.EXACTLY);
                int height = MeasureSpec.makeMeasureSpec(Math.max(overlayMeasuredHeight, textMeasuredHeight), MeasureSpec.EXACTLY);
                overlayView.measure(width, height);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The clip path follows the scroll offset, so it is rebuilt on the next draw.
        clipPath = null;
    }

    public void setCharacterClickListener(CharacterClickListener characterClickListener) {
        this.characterClickListener = characterClickListener;
    }

    /**
     * Both views share the line count so the overlay lines up with the text beneath it.
     */
    public void setLines(int lines) {
        textView.setLines(lines);
        overlayView.setLines(lines);
    }

    /**
     * Never forces a scroll reset; use updateText with force for that.
     */
    public void setText(CharSequence text) {
        updateText(text, false);
    }

    public interface CharacterClickListener {
        void onCharacterClick(CharSequence text, int offset);
    }
}
