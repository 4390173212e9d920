/*
 * Caches view lookups under one root view and wires click listeners that act only while the
 * enabled flag is set. The binder is stored in a tag on its root view, so calling of again with
 * the same view returns the same instance.
 */
package app.mvp;

import android.view.View;

import com.mimevel.calcudoku.R;

import java.util.HashMap;
import java.util.Map;

public final class ViewBinder {
	private final Map<Integer, View> viewCache = new HashMap<>();
	private final View root;
	/**
	 * Package-private switch that starts false; while it is false, every listener installed by
	 * this binder ignores clicks.
	 */
	boolean enabled;

	private ViewBinder(View root) {
		if(root == null) {
			throw new IllegalArgumentException();
		}
		this.root = root;
	}

	public static ViewBinder of(View v) {
		ViewBinder binder = (ViewBinder) v.getTag(R.id.tag_view_binder);
		if(binder == null) {
			binder = new ViewBinder(v);
			v.setTag(R.id.tag_view_binder, binder);
		}
		return binder;
	}

	private void runIfEnabled(Runnable runnable, View thisView) {
		if(enabled) {
			runnable.run();
		}
	}

	private void clickIfEnabled(View.OnClickListener listener, View v) {
		if(enabled) {
			listener.onClick(v);
		}
	}

	/**
	 * Installs the wrapping listener on the found view; with ignoreMissing set, a missing id
	 * returns null instead of throwing.
	 */
	private <V extends View> V findViewOrThrow(int resId, boolean ignoreMissing, View.OnClickListener listener) {
		View v = findView(resId);
		if(v == null) {
			if(ignoreMissing) {
				return null;
			}
			throw new IllegalArgumentException("Cannot find view " + resId);
		}
		v.setOnClickListener(listener);
		return (V) v;
	}

	public <V extends View> V findView(int resId) {
		// Caches the view by id on first lookup; computeIfAbsent stores no null result, so a
		// missing view is searched for again on each call.
		return (V) viewCache.computeIfAbsent(resId, root::findViewById);
	}

	public View getRoot() {
		return root;
	}

	public <V extends View> V setOnClick(int resId, View.OnClickListener listener) {
		return setOnClickWith(resId, listener, false);
	}

	public <V extends View> V setOnClickWith(int resId, View.OnClickListener listener, boolean ignoreMissing) {
		return findViewOrThrow(resId, ignoreMissing, v -> clickIfEnabled(listener, v));
	}

	public <V extends View> V setRunnable(int resId, Runnable runnable) {
		return setRunnableWith(resId, runnable, false);
	}

	public <V extends View> V setRunnableWith(int resId, Runnable runnable, boolean ignoreMissing) {
		return findViewOrThrow(resId, ignoreMissing, v -> runIfEnabled(runnable, v));
	}

	/**
	 * Clears listeners on cached views only; an exception from one view is swallowed so the
	 * remaining views are still cleared.
	 */
	void clearListeners() {
		for(View view : viewCache.values()) {
			try {
				view.setOnClickListener(null);
			} catch (RuntimeException ignored) {
			}
		}
	}
}
