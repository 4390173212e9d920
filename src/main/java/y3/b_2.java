/*
 * A view group that lays out its first child centered and measures itself from that child, or from
 * the ad size when no child is visible. The getters and setters for the ad listener, size and unit
 * id pass straight through to the object held in f.
 */
package y3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.internal.ads.fz;
import com.google.android.gms.internal.ads.sn0;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

public final class b_2 extends ViewGroup {

	@NotOnlyInitialized
	private fz f = new fz();

	@RecentlyNonNull
	public final AdListener getAdListener() {
		return this.f.d();
	}

	@RecentlyNullable
	public final AdSize getAdSize() {
		return this.f.e();
	}

	@RecentlyNonNull
	public final String getAdUnitId() {
		return this.f.m();
	}

	// Centers the first child inside this view.
	@Override
	protected void onLayout(
		boolean changed, int left, int top, int right, int bottom) {
		View child = getChildAt(0);
		if (child == null) {
			return;
		} else if (child.getVisibility() == GONE) {
			return;
		}
		int childWidth = child.getMeasuredWidth();
		int childHeight = child.getMeasuredHeight();
		// Positions are relative to this view, so left and top are subtracted; e.g. a 300 px child
		// in a 320 px wide view starts at 10, and a gap of 21 also gives 10 because integer
		// division truncates.
		int newLeft = (right - left - childWidth) / 2;
		int newTop = (bottom - top - childHeight) / 2;
		child.layout(newLeft, newTop, newLeft + childWidth,
			newTop + childHeight);
	}

	// Without a visible child, the size comes from the ad size if one is set.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		View child = getChildAt(0);
		if (child != null && child.getVisibility() != GONE) {
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			width = child.getMeasuredWidth();
			height = child.getMeasuredHeight();
		} else {
			AdSize adSize = null;
			try {
				// A NullPointerException from getAdSize is logged and treated as no size, which
				// leaves width and height at 0.
				adSize = getAdSize();
			} catch (NullPointerException exception) {
				sn0.e("Unable to retrieve ad size.", exception);
			}
			if (adSize != null) {
				Context context = getContext();
				width = adSize.getWidthInPixels(context);
				height = adSize.getHeightInPixels(context);
			}
		}
		// The suggested minimums are applied first, then resolveSize fits each value to the
		// parent's measure spec, so an EXACTLY spec overrides the computed size.
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
			resolveSize(height, heightMeasureSpec));
	}

	public final void setAdListener(@RecentlyNonNull AdListener listener) {
		this.f.s(listener);
	}

	public final void setAdSize(@RecentlyNonNull AdSize size) {
		this.f.t(size);
	}

	public final void setAdUnitId(@RecentlyNonNull String unitId) {
		this.f.v(unitId);
	}

	protected b_2() {
		super(null);
	}
}
