/*
 * Keeps the bundle from onCreate until a subclass registers its ScreenManager, then hands the
 * manager its saved screens. Screen state sits under one key of the activity's bundle. Each
 * forwarded callback first checks for a registered manager, so before registration the activity
 * keeps AppCompatActivity's own behaviour.
 */
package com.mimevel.mvp.screen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity showing its screens through a {@link ScreenManager}: forwards Back, Up, the options
 * menu, pause/resume and the saved state to it.
 */
public abstract class ScreenActivity extends AppCompatActivity {
    private static final String KEY_SCREENS = "sa:screens";
    private ScreenManager screenManager;
    /**
     * Consumed and cleared by registerScreenManager.
     */
    private Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    /**
     * Restores the manager's saved screens, if any.
     */
    protected void registerScreenManager(ScreenManager manager) {
        screenManager = manager;
        if (savedState != null)
            manager.restoreInstanceState(savedState.getParcelable(KEY_SCREENS), getClassLoader());
        // Cleared so that registering again does not restore the same state twice.
        savedState = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (screenManager != null)
            outState.putParcelable(KEY_SCREENS, screenManager.saveInstanceState());
    }

    @Override
    public void onBackPressed() {
        // Until a manager is registered, Back keeps the platform behaviour.
        if (screenManager == null || !screenManager.canGoBack())
            super.onBackPressed();
    }

    /**
     * Up goes to the parent screen, or else acts as Back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (screenManager == null || !screenManager.canGoForward())
            onBackPressed();
        // Always true, so Up counts as handled whether the manager or onBackPressed took it.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (screenManager != null)
            screenManager.onCreateOptionsMenu(menu, getMenuInflater());
        // True keeps the menu shown even when the screen added no items.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (screenManager != null)
            screenManager.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item the screen does not handle falls through to AppCompatActivity's handling.
        return (screenManager != null && screenManager.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (screenManager != null)
            screenManager.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screenManager != null)
            screenManager.onActivityResumed();
    }

    @Override
    protected void onDestroy() {
        // The manager is destroyed before super.onDestroy, so dialogs close and the screen is
        // popped while the activity is still alive.
        if (screenManager != null)
            screenManager.destroy();
        super.onDestroy();
    }
}
