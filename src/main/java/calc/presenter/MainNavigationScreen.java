/*
 * Binds MainNavigationPresenter to the main_navigation layout as a Location.
 */
package calc.presenter;

import app.mvp.Location;

import com.mimevel.calcudoku.R;

public final class MainNavigationScreen extends Location {
    public MainNavigationScreen() {
        super(builder(MainNavigationPresenter::new).layout(R.layout.main_navigation));
    }
}
