/*
 * Holds a container's state around a Navigator and gives subclasses overridable hooks. saveState
 * stores the navigator's state in a Bundle under a fixed key, and restoreState reads it back from
 * there. ScreenContainer assigns flowManager before anything else runs. By default, back steps the
 * navigator back and forward moves it up to its parent entry.
 */
package app.mvp;

import android.os.Bundle;
import android.os.Parcelable;

import app.navigation.Direction;
import app.navigation.Navigator;
import app.navigation.ParcelUtil;

public class ContainerState {
	/**
	 * Assigned by the owning container right after construction; every method that touches it
	 * needs it set first.
	 */
	protected Navigator flowManager;
	/**
	 * Expects the Bundle produced by saveState; the navigator is restored before the subclass hook
	 * runs.
	 */
	final void restoreState(Parcelable state, ClassLoader classLoader) {
		Bundle bundle = (Bundle) state;
		Parcelable flowParcel = bundle.getParcelable("fn:flowManager");
		flowManager.restoreState(flowParcel, classLoader);
		onRestoreState(bundle, classLoader);
	}

	final Parcelable saveState() {
		Bundle b = new Bundle();
		Parcelable flowParcelable = flowManager.saveState();
		b.putParcelable("fn:flowManager", flowParcelable);
		onSaveState(b);
		return b;
	}

	protected void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	protected void onSaveState(Bundle resultBundle) {
	}

	protected void onRestoreState(Bundle state, ClassLoader classLoader) {
	}

	protected void onCreate() {
	}

	protected void onLocationEnter(Location target, Direction direction) {
	}

	protected void onLocationExit(Location target, Direction direction) {
	}

	/**
	 * Forward moves the navigator up to its parent entry, not ahead; false when there is no
	 * parent.
	 */
	protected boolean handleForward(ParcelUtil target) {
		if(!flowManager.hasParentEntry()) {
			return false;
		}
		flowManager.goUp();
		return true;
	}

	protected boolean handleBackward(ParcelUtil target) {
		if(!flowManager.canGoBack()) {
			return false;
		}
		flowManager.goBack();
		return true;
	}
}
