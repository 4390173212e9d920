/*
 * Builds each screen's view from its location. The context is re-themed from the location's
 * background attribute, the screen layout is nested in the optional base layout, and a toolbar
 * becomes the action bar. Each screen's scope gets a DialogManager in configureScope. It gets its
 * owner and is registered when the screen is entered, and is closed and unregistered when the
 * screen is left. Saved state is one bundle holding the container's navigation state and the
 * dialog registry's state. Presenters implementing the listener interfaces receive menu and
 * pause/resume callbacks.
 */
package com.mimevel.mvp.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.mimevel.calcudoku.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.mvp.PresenterHost;
import app.mvp.ScreenContainer;
import app.navigation.Direction;
import app.scope.Scope;
import app.scope.ScopeBuilder;
import mvp.ScreenOptions;

/**
 * The activity's screen container: frames each screen in the base layout, makes the screen's
 * toolbar the action bar, routes the options menu to the screen's presenter and gives each screen
 * a dialog host ({@link ScreenNavigator}).
 */
public class ScreenManager extends ScreenContainer {
    /**
     * Receives each DialogManager on entering and gives it up on exit; its saveState and
     * restoreState carry the dialogs through instance state.
     */
    private final DialogManagerRegistry dialogs = new DialogManagerRegistry();
    /**
     * Lets exit and destroy find and close the dialog host of a given presenter.
     */
    private final Map<MvpPresenter, DialogManager> dialogManagers = new HashMap<>();
    /**
     * 0 means no base layout, so screens are inflated on their own.
     */
    private int baseLayout;

    public ScreenManager(AppCompatActivity activity, FrameLayout root, Scope scope) {
        super(activity, root, scope, new PresenterHost() {});
    }

    /**
     * A layout with a {@code screenContent} group that every screen's layout goes into.
     */
    public void setBaseLayout(int layoutRes) {
        this.baseLayout = layoutRes;
    }

    public void setScreens(List<Location> screens) {
        setHistory(screens);
    }

    /**
     * Called once per navigation for the screen entered.
     */
    protected void onScreenChanged(Location location, Direction direction, MvpPresenter presenter, View root) {
    }

    @Override
    protected void configureScope(Location loc, ScopeBuilder sb) {
        // The DialogManager is built on this same scope builder, so dialog scopes derive from the
        // screen's. Its owner is only set later, in onLocationEntering.
        sb.bind(ScreenNavigator.class, new DialogManager(activity, loc, sb));
    }

    @Override
    protected View createView(Location loc) {
        Context context = loc.wrapContext(activity);
        Integer background = loc.getBackgroundId(context);
        TypedValue value = new TypedValue();
        // Only an attribute that resolves to a resource reference re-themes the context; a missing
        // or non-reference value keeps the location's context.
        if (background != null && context.getTheme().resolveAttribute(background, value, true)
                && value.type == TypedValue.TYPE_REFERENCE)
            context = new ContextThemeWrapper(context, value.resourceId);
        LayoutInflater inflater = LayoutInflater.from(context);
        View root;
        if (baseLayout != 0) {
            // Inflated against the container for its layout params but not attached here.
            root = inflater.inflate(baseLayout, container, false);
            // The screen's own layout is attached inside the base layout's screenContent group.
            inflater.inflate(loc.getLayoutId(activity), (ViewGroup) root.findViewById(R.id.screenContent), true);
        } else {
            root = inflater.inflate(loc.getLayoutId(activity), container, false);
        }
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Each screen whose layout has a toolbar replaces the action bar. A title id of 0
            // leaves the title as it was.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            int title = loc.getTitleId(activity);
            if (title != 0)
                actionBar.setTitle(title);
            // Up is shown only when the flow has a screen to go back to.
            actionBar.setDisplayHomeAsUpEnabled(getFlow().canGoBack());
        }
        return root;
    }

    @Override
    protected void onLocationEntering(Location loc, Direction direction, MvpPresenter presenter, View view) {
        super.onLocationEntering(loc, direction, presenter, view);
        // Gets the DialogManager bound in configureScope. Its owner must be set before any dialog
        // opens, since open reads it.
        DialogManager manager = (DialogManager) Scope.find(presenter.getContext()).get(ScreenNavigator.class);
        manager.setOwner(presenter);
        dialogManagers.put(presenter, manager);
        dialogs.register(manager);
        // The title shows unless the presenter implements ScreenOptions and returns false from
        // isTitleVisible.
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setDisplayShowTitleEnabled(
                    !(presenter instanceof ScreenOptions) || ((ScreenOptions) presenter).isTitleVisible());
        // Rebuilds the menu so onCreateOptionsMenu uses the entered presenter.
        activity.invalidateOptionsMenu();
        onScreenChanged(loc, direction, presenter, view);
    }

    @Override
    protected void onLocationExiting(Location loc, Direction direction, MvpPresenter presenter, View view) {
        super.onLocationExiting(loc, direction, presenter, view);
        DialogManager manager = dialogManagers.remove(presenter);
        if (manager != null) {
            // Dismisses the leaving screen's dialog without notifying that screen.
            manager.close();
            dialogs.unregister(manager);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MvpPresenter presenter = getPresenter();
        if (presenter == null)
            return;
        // The location's menu resource is inflated first, and a listener presenter may then add to
        // it. 0 means no menu resource.
        int menuId = presenter.getScreenKey().getMenuId(activity);
        if (menuId != 0)
            inflater.inflate(menuId, menu);
        if (presenter instanceof OptionsMenuListener)
            ((OptionsMenuListener) presenter).onCreateOptionsMenu(menu, inflater);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        if (getPresenter() instanceof OptionsMenuListener)
            ((OptionsMenuListener) getPresenter()).onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // False for a presenter that is not a listener, which lets the activity's default handling
        // run.
        return getPresenter() instanceof OptionsMenuListener
                && ((OptionsMenuListener) getPresenter()).onMenuItemSelected(item);
    }

    /**
     * The navigation state and the open dialogs.
     */
    @Override
    public Parcelable saveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("sm:screens", super.saveInstanceState());
        state.putBundle("sm:dialogs", dialogs.saveState());
        return state;
    }

    @Override
    public void restoreInstanceState(Parcelable parcelable, ClassLoader loader) {
        // A null parcelable, as when nothing was saved, changes nothing.
        if (parcelable == null)
            return;
        Bundle state = (Bundle) parcelable;
        // The class loader is set before any read, so the nested parcelables unmarshal with the
        // app's classes.
        state.setClassLoader(loader);
        super.restoreInstanceState(state.getParcelable("sm:screens"), loader);
        dialogs.restoreState(state.getBundle("sm:dialogs"));
    }

    void onActivityPaused() {
        // Every registered presenter is checked, not only the current one.
        for (MvpPresenter presenter : getStore().getRegistered())
            if (presenter instanceof ActivityCallbacks)
                ((ActivityCallbacks) presenter).onActivityPaused();
    }

    void onActivityResumed() {
        for (MvpPresenter presenter : getStore().getRegistered())
            if (presenter instanceof ActivityCallbacks)
                ((ActivityCallbacks) presenter).onActivityResumed();
    }

    /**
     * Closes the dialogs and destroys the current screen's presenter.
     */
    void destroy() {
        // Dialogs of all tracked presenters are closed before the current screen is popped.
        for (DialogManager manager : dialogManagers.values())
            manager.close();
        popLocation(false);
    }
}
