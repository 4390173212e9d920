/*
 * Button whose clicks all pass through one static, replaceable wrapper function shared by every
 * instance. performClick hands the wrapper a supplier that runs the normal button click, so the
 * wrapper decides whether and when it runs, and its Boolean becomes the click result.
 */
package calc.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class AppButton extends AppCompatButton {
    // Wraps the default click handling; by default it simply runs it.
    private static Function<BooleanSupplier, Boolean> clickWrapper = BooleanSupplier::getAsBoolean;

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean performClickDefault() {
        return super.performClick();
    }

    /**
     * Swaps the wrapper for every AppButton at once, including ones already created; null is
     * rejected.
     */
    public static void setClickWrapper(Function<BooleanSupplier, Boolean> function) {
        clickWrapper = Objects.requireNonNull(function);
    }

    @Override
    public boolean performClick() {
        return clickWrapper.apply(this::performClickDefault);
    }
}
