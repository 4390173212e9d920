/*
 * Holds back drawing of an activity's content view: setCondition adds a pre-draw listener on
 * android.R.id.content that cancels each draw pass until the supplied condition reports true, then
 * removes itself so later frames draw normally.
 */
package startup;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.function.BooleanSupplier;

/**
 * Holds back the first drawing of an activity's content until a condition is met.
 */
public final class StartupChecker {
    private final Activity activity;

    private StartupChecker(Activity activity) {
        this.activity = activity;
    }

    public static StartupChecker create(Activity activity) {
        return new StartupChecker(activity);
    }

    /**
     * The content view must already exist when this is called, and each call adds one more
     * listener.
     */
    public void setCondition(BooleanSupplier ready) {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false cancels this draw pass, and the condition is checked again on
                // the next one.
                if (!ready.getAsBoolean())
                    return false;
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }
}
