package calc.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.ScreenActivity;
import com.mimevel.mvp.screen.ScreenManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
import app.scope.ContextScope;
import calc.app.AppNavigator;
import calc.app.FeedbackSounds;

/**
 * The resume-game list (RecyclerScreen -> ResumeGamePresenter) in a test-only host whose app
 * navigator records what it is asked to open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResumeGameListTest {

    static final List<PuzzleUri> opened = new ArrayList<>();

    public static class Host extends ScreenActivity implements AppNavigator {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_activity);
            FeedbackSounds.init(this);
            ContextScope scope = new ContextScope(this);
            scope.bind(AppNavigator.class, this);
            ScreenManager manager = new ScreenManager(this, findViewById(R.id.screenView), scope);
            manager.setBaseLayout(R.layout.screen_opaque);
            manager.setScreens(Collections.singletonList(new RecyclerScreen()));
            registerScreenManager(manager);
        }

        @Override
        public void closeCongrats() {
        }

        @Override
        public void openGame(PuzzleUri puzzleUri) {
            opened.add(puzzleUri);
        }

        @Override
        public void onResumeGameListEmpty() {
        }

        @Override
        public void closeHint2() {
        }
    }

    private static PuzzleUri save(GameDatabase db, int line, boolean solved) throws InterruptedException {
        PuzzleUri uri = PuzzleUri.ofVersion("/05x05/l1", line);
        BelraRaGameState game = db.findGame(uri);
        Context context = RuntimeEnvironment.getApplication();
        game.withProgress(1000L * line, solved, Map.of(0, game.getOrLoadPuzzleData(context).toBytes()));
        db.saveGame(game);
        Thread.sleep(5);
        return uri;
    }

    @Test
    public void listShowsGamesInProgressNewestFirstAndOpensTheTappedOne() throws Exception {
        GameDatabase db = GameDatabase.getInstance(RuntimeEnvironment.getApplication());
        PuzzleUri oldest = save(db, 1, false);
        save(db, 2, true);
        PuzzleUri middle = save(db, 3, false);
        PuzzleUri newest = save(db, 4, false);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        RecyclerView list = host.findViewById(R.id.recycler_recycler);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, list.getAdapter().getItemCount());
        String[] names = new String[3];
        for (int i = 0; i < 3; i++)
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.puzzleName)).getText().toString();
        assertEquals("Level 1 #" + newest.version, names[0]);
        assertEquals("Level 1 #" + middle.version, names[1]);
        assertEquals("Level 1 #" + oldest.version, names[2]);

        calc.app.Screenshots.capture(host, null, "resume_list");
        list.getChildAt(1).performClick();
        assertEquals(List.of(middle), opened);
    }
}
