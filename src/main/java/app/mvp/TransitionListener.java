/*
 * Callbacks from ScreenContainer: shown fires when a screen's view is created, while entered and
 * left fire after each finished run.
 */
package app.mvp;

import android.view.View;

import app.navigation.Direction;

public interface TransitionListener {
	void onLocationShown(Location loc, Direction direction, MvpPresenter presenter, View view);
	void onLocationEntered(Location loc, Direction direction, MvpPresenter presenter, View view);
	void onLocationLeft(Location loc, Direction direction, MvpPresenter presenter, View view);
}
