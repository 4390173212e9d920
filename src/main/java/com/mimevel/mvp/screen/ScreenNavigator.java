package com.mimevel.mvp.screen;

import app.mvp.Location;

/**
 * Shows dialogs (DialogScreen presenters) over a screen, one at a time.
 */
public interface ScreenNavigator {
    void show(Location dialog);

    /**
     * A dialog is showing.
     */
    boolean isActive();

    /**
     * No dialog is showing, or the one showing is this location.
     */
    boolean canOpen(Location dialog);
}
