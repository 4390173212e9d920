/*
 * Builds the new-game location: NewGamePresenter with the given URI stored under "baseUri", and a
 * layout picked from the screen's shape by chooseLayout.
 */
package calc.presenter;

import android.app.Activity;
import android.os.Bundle;

import app.belrara.PuzzleUri;
import app.mvp.Location;

import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;

public final class NewGameScreen extends Location {
    public NewGameScreen(PuzzleUri baseUri) {
        super(builder(NewGamePresenter::new).setLayoutFn(NewGameScreen::chooseLayout));
        putArg("baseUri", baseUri);
    }

    private static int chooseLayout(Activity activity, Bundle arguments) {
        float d = DisplayUtils.getScreenWidthDp(activity);
        // Landscape needs width above height and at least 460 dp of width: 640x360 picks land,
        // while 440x300 picks port.
        boolean useLand = d > DisplayUtils.getScreenHeightDp(activity) && d >= 460;
        return useLand ? R.layout.new_game_land : R.layout.new_game_port;
    }
}
