/*
 * Image button whose clicks all go through a single static wrapper shared by every instance. The
 * wrapper receives a supplier that runs the standard image-button click, chooses whether and when
 * to call it, and its Boolean is returned from performClick.
 */
package calc.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class AppImageButton extends AppCompatImageButton {
    // Wraps the default click handling; by default it simply runs it.
    private static Function<BooleanSupplier, Boolean> clickWrapper = BooleanSupplier::getAsBoolean;

    public AppImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean performClickDefault() {
        return super.performClick();
    }

    /**
     * Affects all AppImageButton instances, existing and future, since the field is static; a null
     * function is rejected.
     */
    public static void setClickWrapper(Function<BooleanSupplier, Boolean> function) {
        clickWrapper = Objects.requireNonNull(function);
    }

    @Override
    public boolean performClick() {
        return clickWrapper.apply(this::performClickDefault);
    }
}
