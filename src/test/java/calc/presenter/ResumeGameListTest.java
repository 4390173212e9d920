/*
 * Robolectric tests of Resume on the main menu, using native graphics on a fixed 360x640dp screen
 * so real rows are laid out and a screenshot can be taken. save stores one version of the same
 * puzzle per call, each a little later than the last, and resume opens MainActivity and taps
 * Resume. With several games in progress the test checks which rows the list shows, in what order,
 * that a tap during a rebind does nothing, and that a tapped row opens its game. It then clears
 * the database to show that a single game skips the list.
 */
package calc.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mimevel.calcudoku.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.settings.AppPreferences;
import calc.app.MainActivity;
import calc.app.Screenshots;

/**
 * Resume game from the main menu: the only game in progress opens at once; with more, the list
 * shows them newest first (solved ones left out) and a tapped row opens its game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResumeGameListTest {

    /**
     * line is the puzzle version and also scales the first progress value, so each saved game
     * differs.
     */
    private static PuzzleUri save(int line, boolean solved) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        GameDatabase db = GameDatabase.getInstance(context);
        PuzzleUri uri = PuzzleUri.ofVersion("/05x05/l1", line);
        BelraRaGameState game = db.findGame(uri);
        game.withProgress(1000L * line, solved, Map.of(0, game.getOrLoadPuzzleData(context).toBytes()));
        db.saveGame(game);
        // The short pause gives each save a later time than the one before, which the newest-first
        // order relies on.
        Thread.sleep(5);
        return uri;
    }

    private static MainActivity resume() {
        // Turns the style picker off before MainActivity is built, so the menu with Resume shows
        // directly.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonResumeGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void resumeListsGamesInProgressNewestFirstOrOpensTheOnlyOne() throws Exception {
        PuzzleUri oldest = save(1, false);
        save(2, true);
        PuzzleUri middle = save(3, false);
        PuzzleUri newest = save(4, false);

        MainActivity main = resume();
        RecyclerView list = main.findViewById(R.id.recycler_recycler);
        // The list fills asynchronously: poll up to 100 times, 20 ms apart (about 2 s), idling the
        // main looper each time, until rows arrive.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Four saves minus the solved one leave three rows.
        assertEquals(3, list.getAdapter().getItemCount());
        PuzzleUri[] expected = {newest, middle, oldest};
        // Each row is named by version; newest first means versions 4, 3, then 1.
        for (int i = 0; i < 3; i++)
            assertEquals("Level 1 #" + expected[i].version,
                    ((TextView) list.getChildAt(i).findViewById(R.id.puzzleName)).getText().toString());
        Screenshots.capture(main, null, "resume_list");

        // a tap while the list rebinds (as on its periodic refresh) opens nothing
        list.getAdapter().notifyDataSetChanged();
        // Right after notifyDataSetChanged the rows await a rebind, and the click must not open a
        // game, so the list stays.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.recycler_recycler));

        // Row 1 is the middle game, versions 3, and its game screen opens with that version in the
        // title.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.gameLayout));
        assertEquals(main.getString(R.string.game_title, 5, 5, 1, middle.version), title(main));

        // with only one game in progress, Resume opens it at once
        GameDatabase.getInstance(RuntimeEnvironment.getApplication()).resetMatching(game -> true);
        PuzzleUri only = save(2, false);
        main = resume();
        assertNotNull(main.findViewById(R.id.gameLayout));
        assertEquals(main.getString(R.string.game_title, 5, 5, 1, only.version), title(main));
        // Leaves the database empty again when the test ends.
        GameDatabase.getInstance(RuntimeEnvironment.getApplication()).resetMatching(game -> true);
    }
}
