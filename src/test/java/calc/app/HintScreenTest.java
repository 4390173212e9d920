package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.puzzle.Board;
import app.settings.AppPreferences;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hint screen: on a game with one cell left, the hint is the single-value step for that cell
 * and the hint board shows it filled.
 */
@RunWith(RobolectricTestRunner.class)
public class HintScreenTest {
    private static final PuzzleUri URI = PuzzleUri.ofVersion("/05x05/l1", 1);

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        ServicesTest.resetSingletons();
    }

    @Test
    public void lastCellHintNamesTheCellAndShowsItFilled() throws InterruptedException {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameDatabase db = GameDatabase.getInstance(main);
        BelraRaGameState game = db.findGame(URI);
        Board board = game.findSubPuzzle(main);
        board.getCell(Position.C3).clearValue();
        int value = game.findSubPuzzle(main).getCell(Position.C3).getValue();
        game.withProgress(1000, false, Map.of(0, board.toBytes()));
        db.saveGame(game);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonResumeGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_toolbar_show_hint, 0);
        TextView text = null;
        for (int i = 0; i < 100 && text == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            text = main.findViewById(R.id.show_hint_text);
        }
        assertNotNull(text);
        String shown = text.getText().toString();
        assertFalse(shown, !shown.contains("C3") || !shown.contains(String.valueOf(value)));
        assertEquals(value, ((BelraRaView) main.findViewById(R.id.puzzleView)).getPuzzle().getCell(Position.C3).getValue());
    }
}
