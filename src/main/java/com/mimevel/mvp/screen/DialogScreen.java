/*
 * A presenter shown as a Dialog instead of a bound view: subclasses supply createDialog and may
 * override the empty shown and dismissed hooks, while the two view-binding callbacks are sealed
 * and throw UnsupportedOperationException if called.
 */
package com.mimevel.mvp.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;

public abstract class DialogScreen extends MvpPresenter {
    protected void onDialogShown(Dialog dialog) {}

    protected void onDialogDismissed(DialogInterface dialog) {}

    public abstract Dialog createDialog();

    @Override
    protected final void onBindView(ViewBinder bv, Bundle restoredState) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void onBeforeDetach(ViewBinder bv) {
        throw new UnsupportedOperationException();
    }
}
