package game;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * The interpolator the board's flashes and cell flares share.
 */
public final class GameRecord {
    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

    private GameRecord() {
    }
}
