/*
 * Callbacks for creating, preparing and handling selections of an Android options menu.
 */
package com.mimevel.mvp.screen;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public interface OptionsMenuListener {
    void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater);

    void onPrepareOptionsMenu(Menu menu);

    boolean onMenuItemSelected(MenuItem menuItem);
}
