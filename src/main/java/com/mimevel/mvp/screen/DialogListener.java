package com.mimevel.mvp.screen;

import app.mvp.Location2;

/**
 * Implemented by a screen's presenter to hear about the dialogs shown over it.
 */
public interface DialogListener {
    void onDialogShown(Location2 dialog);

    void onDialogDismissed(Location2 dialog);
}
