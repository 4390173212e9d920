package com.mimevel.mvp.screen;

import app.mvp.Location;

/**
 * Implemented by a screen's presenter to hear about the dialogs shown over it.
 */
public interface DialogListener {
    void onDialogShown(Location dialog);

    void onDialogDismissed(Location dialog);
}
