/*
 * Builds styled text by appending to a SpannableStringBuilder while a stack records where each
 * pending span starts; pop applies the newest pending span from that start to the current length.
 * build closes all pending spans, returns a SpannedString and drops the internal builder, so clear
 * must be called before the instance is used again.
 */
package app.html;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class SpanBuilder implements Appendable {
    private final Deque<PendingSpan> spanStack = new ArrayDeque<>();
    private SpannableStringBuilder builder = new SpannableStringBuilder();

    @Override
    public SpanBuilder append(char c) {
        builder.append(c);
        return this;
    }

    public SpanBuilder appendInt(int i) {
        return append(String.valueOf(i));
    }

    @Override
    public SpanBuilder append(CharSequence csq) {
        builder.append(csq);
        return this;
    }

    @Override
    public SpanBuilder append(CharSequence csq, int start, int end) {
        builder.append(csq, start, end);
        return this;
    }

    public SpanBuilder pushSpan(Object span) {
        spanStack.push(new SingleSpan(span));
        return this;
    }

    public SpanBuilder pushSpanList(List<Object> spans) {
        spanStack.push(new MultiSpan(spans.toArray()));
        return this;
    }

    public SpanBuilder pushSpans(Object... spans) {
        spanStack.push(new MultiSpan(spans));
        return this;
    }

    /**
     * Pending spans close innermost first, each ending at the end of the text.
     */
    public SpannedString build() {
        while (!spanStack.isEmpty()) {
            pop();
        }
        SpannedString string = SpannedString.valueOf(builder);
        builder = null;
        return string;
    }

    public SpanBuilder clear() {
        if (builder == null) {
            builder = new SpannableStringBuilder();
        } else {
            builder.clear();
        }
        spanStack.clear();
        return this;
    }

    /**
     * Throws NoSuchElementException, via ArrayDeque, when no span is pending.
     */
    public SpanBuilder pop() {
        spanStack.pop().apply();
        return this;
    }

    private final class SingleSpan extends PendingSpan {
        final Object span;

        SingleSpan(Object span) {
            this.span = span;
        }

        @Override
        void apply() {
            int end = builder.length();
            // The exclusive end keeps text appended after the pop out of the span.
            builder.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private final class MultiSpan extends PendingSpan {
        final Object[] spans;

        MultiSpan(Object[] spans) {
            this.spans = spans;
        }

        @Override
        void apply() {
            int end = builder.length();
            for (Object span : spans) {
                builder.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    // Remembers the text length at the moment the span was pushed.
    private abstract class PendingSpan {
        /**
         * Set when the span object is created inside a push, from the outer builder's current
         * length; a push followed by a pop with no text between gives an empty span.
         */
        final int start = builder.length();

        abstract void apply();
    }
}
