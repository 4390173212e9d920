/*
 * Runs the screen framework inside a Host activity whose Manager draws screens into screenView and
 * injects presenters from a ContextScope that binds "greeting". A Page presenter reaches a
 * Navigator for pushing screens and a ScreenNavigator for dialogs. A Master presenter hosts Detail
 * screens, and a Note dialog reads the Page that opened it. The tests check four things: back on
 * the first screen finishes the activity; a pushed screen, its back stack and presenter counters
 * survive a Parcel round trip of the saved state; an open dialog is shown again after recreate;
 * and a master's detail stack is rebuilt with injection intact.
 */
package com.mimevel.mvp.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.mimevel.calcudoku.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.mvp.Location;
import app.mvp.MasterDetailPresenter;
import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;
import app.navigation.Navigator;
import app.scope.ContextScope;
import inject.Inject;
import inject.Named;

/**
 * The screen framework in a test-only host: a ScreenActivity showing screens in screen_opaque,
 * as MainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenFrameworkTest {

    /**
     * Creates its Manager on every onCreate. The first screen is set only on a fresh start, so
     * after a restore the screens come from the saved state; the manager is then registered with
     * the activity.
     */
    public static class Host extends ScreenActivity {
        Manager manager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_activity);
            ContextScope scope = new ContextScope(this);
            // This value is what fields marked @Named("greeting") receive, as the "hello" checks
            // show.
            scope.bind("greeting", "hello");
            manager = new Manager(this, findViewById(R.id.screenView), scope);
            manager.setBaseLayout(R.layout.screen_opaque);
            if (savedInstanceState == null)
                manager.setScreens(Collections.singletonList(new PageScreen(1)));
            registerScreenManager(manager);
        }
    }

    static class Manager extends ScreenManager {
        Manager(Host host, FrameLayout root, ContextScope scope) {
            super(host, root, scope);
        }

        /**
         * Casts the current presenter to Page, so it is only called while a Page-based screen is
         * on top; the master test reads getPresenter directly instead.
         */
        Page current() {
            return (Page) getPresenter();
        }

        @Override
        protected MvpPresenter getPresenter() {
            return super.getPresenter();
        }
    }

    /**
     * A Location for a Page with the main_navigation layout; the number argument, read back
     * through Page.number, tells screens apart in the assertions.
     */
    public static final class PageScreen extends Location {
        public PageScreen(int number) {
            super(builder(Page::new).layoutId(R.layout.main_navigation));
            putInt("number", number);
        }
    }

    public static final class NoteScreen extends Screen {
        public NoteScreen() {
            super(Note::new);
        }
    }

    public static class Page extends MvpPresenter {
        @Inject Navigator flow;
        @Inject ScreenNavigator dialogs;
        @Inject @Named("greeting") String greeting;
        /**
         * Not injected: it travels only through onSaveInstanceState and onRestoreInstanceState,
         * which is how the tests see per-screen state carried across recreation.
         */
        int counter;

        int number() {
            return getArgs().getInt("number");
        }

        @Override
        protected void onBindView(ViewBinder viewBinder, Bundle savedState) {
        }

        @Override
        protected void onRestoreInstanceState(Bundle bundle) {
            // A newly created screen gets a null bundle, and counter keeps its default 0.
            if (bundle != null)
                counter = bundle.getInt("counter");
        }

        @Override
        protected Bundle onSaveInstanceState() {
            Bundle b = new Bundle();
            b.putInt("counter", counter);
            return b;
        }
    }

    public static final class MasterScreen extends Location {
        public MasterScreen() {
            super(builder(Master::new).layoutId(R.layout.main_activity));
        }
    }

    public static final class DetailScreen extends Location {
        public DetailScreen(int number) {
            super(builder(Detail::new).layoutId(R.layout.main_navigation));
            putInt("number", number);
        }
    }

    public static class Master extends MasterDetailPresenter {
        @Inject Navigator flow;
        Detail detail;

        @Override
        protected FrameLayout getControllerFrame(ViewBinder binder) {
            return binder.findView(R.id.screenView);
        }

        /**
         * The initial detail screen (number 10) is set only on first attach; with a saved state
         * the restored detail stack is kept, which is why the detail reads 11 after recreate.
         */
        @Override
        protected void onAttachMaster(ViewBinder binder, Bundle state) {
            if (state == null)
                screens.set(new DetailScreen(10));
        }
    }

    public static class Detail extends Page {
        @Inject @Named("md:masterPresenter") Master master;

        /**
         * Stores itself in the master injected under "md:masterPresenter" once created, so tests
         * reach the current detail through master.detail.
         */
        @Override
        protected void onAfterCreate() {
            master.detail = this;
        }
    }

    public static class Note extends DialogScreen {
        @Inject @Named("dgm:owner") Page owner;

        @Override
        public Dialog createDialog() {
            // The owner is the Page whose dialogs navigator showed this note, injected as
            // "dgm:owner"; its number goes into the message, for example "note 1".
            return new AlertDialog.Builder(getActivity()).setMessage("note " + owner.number()).create();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOnTheFirstScreenFinishesTheActivity() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Page first = host.manager.current();
        assertEquals(1, first.number());
        assertEquals("hello", first.greeting);
        // The toolbar found from the activity and from the page's view is the same view, so the
        // page layout is attached inside the activity's view tree.
        assertSame(host.findViewById(R.id.toolbar), first.getView().findViewById(R.id.toolbar));

        // With a single screen on the stack, back has nothing to pop and finishes the activity.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void pushedScreenAndBackStackSurviveProcessDeathAndBackRestoresTheFirst() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Page first = controller.get().manager.current();
        first.counter = 5;
        first.flow.push(new PageScreen(2));
        // push takes effect only after the main looper runs, so the test idles before reading the
        // current presenter.
        idle();
        Page second = controller.get().manager.current();
        assertEquals(2, second.number());
        second.counter = 7;
        ActionBar bar = controller.get().getSupportActionBar();
        // With a second screen on the stack, the action bar shows the up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // as after the process was killed: the saved state goes through a Parcel
        Bundle saved = new Bundle();
        // Saves first, then tears the activity down completely, so nothing but the bundle carries
        // over.
        controller.saveInstanceState(saved).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading with the test's class loader lets the classes stored in the bundle be rebuilt
        // from the parcel.
        Bundle restoredState = parcel.readBundle(getClass().getClassLoader());
        // The restored bundle reaches Host.onCreate as non-null, so setScreens is skipped and the
        // stack comes from the saved state.
        Host host = Robolectric.buildActivity(Host.class).setup(restoredState).get();
        idle();
        Page restored = host.manager.current();
        assertEquals(2, restored.number());
        assertEquals(7, restored.counter);

        host.onBackPressed();
        idle();
        // Back pops to screen 1 instead of finishing; page 1 gets its counter 5 back from the back
        // stack's saved state, and only one view stays attached under screenView.
        assertFalse(host.isFinishing());
        Page back = host.manager.current();
        assertEquals(1, back.number());
        assertEquals(5, back.counter);
        assertEquals(1, ((FrameLayout) host.findViewById(R.id.screenView)).getChildCount());
    }

    @Test
    public void dialogShownOverAScreenComesBackAfterRecreate() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Page page = controller.get().manager.current();
        page.dialogs.show(new NoteScreen());
        assertTrue(page.dialogs.isActive());
        // While a dialog is active, canOpen refuses another screen.
        assertFalse(page.dialogs.canOpen(new PageScreen(1)));

        // recreate saves and restores the state within the same controller, without a Parcel.
        controller.recreate();
        idle();
        Page restored = controller.get().manager.current();
        assertTrue(restored.dialogs.isActive());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Dismissing the dialog directly, and not through the navigator, still clears isActive
        // once the looper has run.
        dialog.dismiss();
        idle();
        assertFalse(restored.dialogs.isActive());
    }

    @Test
    public void detailScreensOfAMasterSurviveRecreate() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().manager.current().flow.push(new MasterScreen());
        idle();
        // Master is not a Page, so the presenter is cast directly and not through current().
        Master master = (Master) controller.get().manager.getPresenter();
        assertEquals(10, master.detail.number());
        // Pushed through the detail's own flow; after recreate the presenter is still the Master,
        // with detail 11 inside it, so the push went into the master's detail stack.
        master.detail.flow.push(new DetailScreen(11));
        idle();
        master.detail.counter = 3;

        controller.recreate();
        idle();
        Master restored = (Master) controller.get().manager.getPresenter();
        assertEquals(11, restored.detail.number());
        assertEquals(3, restored.detail.counter);
        // The restored detail still receives the scope's greeting, so injection reaches screens
        // nested in a master.
        assertEquals("hello", restored.detail.greeting);
    }
}
