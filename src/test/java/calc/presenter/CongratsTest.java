package calc.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.commands.SetCellCommand;
import app.commands.ValueListener;
import app.mvp.ContainerState;
import app.mvp.Location2;
import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;
import app.puzzle.Board;
import app.scope.ContextScope;

import calc.app.AppNavigator;
import calc.app.Screenshots;
import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.ScreenActivity;
import com.mimevel.mvp.screen.ScreenManager;

/**
 * The congratulations screen over a saved solved game, hosted by the screen framework as
 * MainActivity hosts it: the time, the replay of the saved moves in a loop, and Close.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CongratsTest {
    static final PuzzleUri URI = PuzzleUri.ofVersion("/05x05/l1", 1);

    public static class Host extends ScreenActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.LightTheme_Style1);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_activity);
            ScreenManager manager = new ScreenManager(this, findViewById(R.id.screenView), new ContextScope(this)) {
                @Override
                protected ContainerState createState() {
                    return new Closer();
                }
            };
            manager.setBaseLayout(R.layout.screen_opaque);
            manager.setScreens(List.of(new StartScreen(), new CongratsScreen(URI)));
            registerScreenManager(manager);
        }
    }

    /** Stands in for calc.app.Navigator: closing goes back. */
    static class Closer extends ContainerState implements AppNavigator {
        @Override
        public void closeCongrats() {
            flowManager.goBack();
        }

        @Override
        public void openGame(PuzzleUri puzzleUri) {
        }

        @Override
        public void onResumeGameListEmpty() {
        }

        @Override
        public void closeHint2() {
        }
    }

    public static final class StartScreen extends Location2 {
        public StartScreen() {
            super(builder(Start::new).layoutId(R.layout.main_activity));
        }
    }

    public static class Start extends MvpPresenter {
        @Override
        protected void onBindView(ViewBinder binder, Bundle savedState) {
        }
    }

    private static int filled(Board board) {
        return (int) board.getModifiableCells().stream().filter(Board.Cell::hasValue).count();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsTheTimeReplaysTheSavedMovesInALoopAndClosesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GameDatabase db = GameDatabase.getInstance(context);
        BelraRaGameState game = db.findGame(URI);
        Board board = game.getOrLoadPuzzleData(context);
        Board solution = game.findSubPuzzle(context);
        ValueListener history = new ValueListener(() -> board);
        for (Board.Cell cell : solution.getModifiableCells()) {
            history.execute(SetCellCommand.withValue(cell.getPosition(), cell.getValue(),
                    SetCellCommand.findEraseCandidates(board, cell.getPosition(), cell.getValue())));
        }
        int moves = filled(board);
        game.withProgress(3_725_000, board.isValid(), Map.of(0, board.toBytes(), 1, history.save()));
        db.saveGame(game);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TextView time = host.findViewById(R.id.textTime);
        assertEquals("You solved the puzzle in 1:02:05.", time.getText().toString());
        BelraRaView view = host.findViewById(R.id.puzzleView);
        Board replay = view.getPuzzle();
        assertEquals(0, filled(replay));

        advance(500);
        assertEquals(1, filled(replay));
        advance(150);
        assertEquals(2, filled(replay));
        advance(150L * (moves - 2));
        assertEquals(moves, filled(replay));
        assertTrue(replay.isFull() && replay.isValid());
        advance(5000);
        assertEquals(0, filled(replay));
        advance(650);
        assertEquals(2, filled(replay));
        view.jumpDrawablesToCurrentState();
        Screenshots.capture(host, null, "congrats");

        host.findViewById(R.id.buttonClose).performClick();
        advance(0);
        assertNull(host.findViewById(R.id.textTime));
    }
}
