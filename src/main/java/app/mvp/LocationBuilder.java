/*
 * Collects the functions a Location is built from, each taking a context or activity plus the
 * arguments bundle. The presenter function is fixed when the builder is constructed. Fluent
 * setters store the layout, title, context and background functions. Convenience methods turn a
 * constant resource id or a theme attribute into such a function.
 */
package app.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Mutable. Location copies the functions when it is constructed, so later changes do not reach an
 * existing location. Each setter overwrites, and the last call wins.
 */
public final class LocationBuilder {
    final BiFunction<Context, Bundle, MvpPresenter> presenterFn;
    BiFunction<Activity, Bundle, Integer> layoutFn;
    BiFunction<Activity, Bundle, Integer> titleFn;
    BiFunction<Context, Bundle, Context> contextFn;
    BiFunction<Activity, Bundle, Integer> menuFn;
    BiFunction<Context, Bundle, Integer> backgroundFn;

    LocationBuilder(Supplier<MvpPresenter> presenterFactory) {
        // Adapts a no-argument supplier to the two-argument form, ignoring both the context and
        // the arguments.
        this((context, args) -> presenterFactory.get());
    }

    /**
     * Ignores the activity and bundle and returns the given id, which turns a constant into a
     * function.
     */
    private static Integer constantId(int id, Activity activity, Bundle bundle) {
        return id;
    }

    private static Integer constantTitleId(int id, Activity activity, Bundle bundle) {
        return id;
    }

    // Resolves the theme attribute and wraps the context with the referenced theme
    private static Context themedContext(int id, Context parent, Bundle bundle) {
        // Looks the attribute up in the parent's theme; when the attribute does not resolve,
        // getResourceId yields 0.
        TypedArray ta = parent.obtainStyledAttributes(new int[]{id});
        int resId = ta.getResourceId(0, 0);
        // The TypedArray must be recycled once it has been read.
        ta.recycle();
        return new ContextThemeWrapper(parent, resId);
    }

    public LocationBuilder layoutId(int id) {
        return setLayoutFn((a,b)-> constantId(id, a, b));
    }

    public LocationBuilder layout(int id) {
        return layoutId(id);
    }

    public LocationBuilder setLayoutFn(BiFunction<Activity, Bundle, Integer> layoutFn) {
        this.layoutFn = layoutFn;
        return this;
    }

    public LocationBuilder setContextFn(BiFunction<Context, Bundle, Context> contextFn) {
        this.contextFn = contextFn;
        return this;
    }

    public LocationBuilder titleId(int id) {
        return setTitleFn((a,b)-> constantTitleId(id, a, b));
    }

    public LocationBuilder setTitleFn(BiFunction<Activity, Bundle, Integer> layoutFn) {
        this.titleFn = layoutFn;
        return this;
    }

    public LocationBuilder style(int attr) {
        return contextTheme(attr);
    }

    public LocationBuilder contextTheme(int id) {
        return setContextFn((a,b)-> themedContext(id, a, b));
    }

    /**
     * A theme attribute naming the screen's theme overlay.
     */
    public LocationBuilder background(int attr) {
        // Stores a function that returns attr unchanged for any context and arguments.
        this.backgroundFn = (a, b) -> attr;
        return this;
    }

    /**
     * Reached from the Supplier constructor; only the presenter function is final, and the others
     * stay settable.
     */
    LocationBuilder(BiFunction<Context, Bundle, MvpPresenter> fn) {
        this.presenterFn = fn;
    }
}
