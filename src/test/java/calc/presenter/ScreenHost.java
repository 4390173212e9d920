package calc.presenter;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.ScreenActivity;
import com.mimevel.mvp.screen.ScreenManager;
import com.mimevel.mvp.screen.ScreenNavigator;

import java.util.Collections;

import app.mvp.Location2;
import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;
import app.scope.ContextScope;
import app.settings.AppPreferences;
import calc.app.FeedbackSounds;
import inject.Inject;

/**
 * A ScreenActivity set up as MainActivity sets itself up, with a plain first screen (the game
 * screen, which opens the calculator in the app, does not survive a recreate yet).
 */
public class ScreenHost extends ScreenActivity {
    Manager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.LightTheme_Style1);
        super.onCreate(savedInstanceState);
        FeedbackSounds.init(this);
        setContentView(R.layout.main_activity);
        manager = new Manager(this, findViewById(R.id.screenView));
        manager.setBaseLayout(R.layout.screen_opaque);
        if (savedInstanceState == null)
            manager.setScreens(Collections.singletonList(new MenuScreen()));
        registerScreenManager(manager);
    }

    static class Manager extends ScreenManager {
        Manager(ScreenHost host, FrameLayout root) {
            super(host, root, new ContextScope(host).bind(AppPreferences.getInstance(host)));
        }

        MvpPresenter current() {
            return getPresenter();
        }
    }

    public static final class MenuScreen extends Location2 {
        public MenuScreen() {
            super(builder(Menu::new).layoutId(R.layout.main_navigation));
        }
    }

    public static class Menu extends MvpPresenter {
        @Inject ScreenNavigator dialogs;

        @Override
        protected void onBindView(ViewBinder viewBinder, Bundle savedState) {
        }
    }

    Menu menu() {
        return (Menu) manager.current();
    }
}
