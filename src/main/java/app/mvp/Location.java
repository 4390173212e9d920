/*
 * Describes one navigable screen as a set of factory functions, each fed the location's arguments
 * bundle. One builds the presenter; the others give a layout, title, menu, background or wrapped
 * context. Subclasses pass a LocationBuilder to the constructor, and each getter calls its
 * function again on every call.
 */
package app.mvp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.navigation.ParcelUtil;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class Location extends ParcelUtil {
	private final BiFunction<Context, Bundle, MvpPresenter> presenterFactory;
	private final BiFunction<Activity, Bundle, Integer> layoutIdFactory;
	private final BiFunction<Activity, Bundle, Integer> titleIdFactory;
	private final BiFunction<Context, Bundle, Context> contextFactory;
	private final BiFunction<Activity, Bundle, Integer> menuIdFactory;
	private final BiFunction<Context, Bundle, Integer> backgroundIdFactory;

	protected Location(LocationBuilder builder) {
		// The presenter factory is mandatory; the other factories may be null, and most getters
		// then fall back.
		this.presenterFactory = Objects.requireNonNull(builder.presenterFn);
		this.layoutIdFactory = builder.layoutFn;
		this.titleIdFactory = builder.titleFn;
		this.contextFactory = builder.contextFn;
		this.menuIdFactory = builder.menuFn;
		this.backgroundIdFactory = builder.backgroundFn;
	}

	protected static LocationBuilder builder(Supplier<MvpPresenter> presenterFactory) {
		return new LocationBuilder(presenterFactory);
	}

	public final MvpPresenter createPresenter(Context context) {
		return presenterFactory.apply(context, getArguments());
	}

	public final int getMenuId(Activity activity) {
		// A missing menu or title factory yields 0, and a missing context factory returns the
		// parent unchanged.
		return menuIdFactory == null ? 0 : menuIdFactory.apply(activity, getArguments());
	}

	/**
	 * The only getter with no fallback.
	 */
	public final int getLayoutId(Activity activity) {
		if(layoutIdFactory == null) {
			throw new IllegalStateException("No layout specified");
		}
		return layoutIdFactory.apply(activity, getArguments());
	}

	public final int getTitleId(Activity activity) {
		return titleIdFactory == null ? 0 : titleIdFactory.apply(activity, getArguments());
	}

	/**
	 * Boxed, so a missing background is reported as null rather than 0.
	 */
	public final Integer getBackgroundId(Context activity) {
		return backgroundIdFactory == null ? null : backgroundIdFactory.apply(activity, getArguments());
	}

	public final Context wrapContext(Context parent) {
		return contextFactory != null ? contextFactory.apply(parent, getArguments()) : parent;
	}
}
