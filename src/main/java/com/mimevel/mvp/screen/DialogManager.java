/*
 * Keeps at most one dialog open for a screen, because opening one first closes any other. The
 * dialog's presenter is built from a child scope of the screen's scope. setOwner must run before
 * show or restoreState, since open reads owner.getClass(). The open dialog is saved as its
 * location plus its presenter's own bundle, and restoreState reopens it from those.
 */
package com.mimevel.mvp.screen;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.navigation.ParcelUtil;
import app.scope.Scope;
import app.scope.ScopeBuilder;

/**
 * The dialog host of one screen. A dialog's presenter finds the screen's presenter in its scope
 * under "dgm:handler" and "dgm:owner".
 */
class DialogManager implements ScreenNavigator {
    private final AppCompatActivity activity;
    private final Location location;
    private final Scope scope;
    private MvpPresenter owner;
    /**
     * dialogLocation, presenter and dialog are set together in open and cleared together in clear,
     * so a non-null dialog means one is open.
     */
    private Location dialogLocation;
    private DialogScreen presenter;
    private Dialog dialog;

    DialogManager(AppCompatActivity activity, Location location, Scope scope) {
        this.activity = activity;
        this.location = location;
        this.scope = scope;
    }

    void setOwner(MvpPresenter owner) {
        this.owner = owner;
    }

    /**
     * The location of the screen the dialogs belong to.
     */
    Location getLocation() {
        return location;
    }

    @Override
    public void show(Location loc) {
        open(loc, new Bundle());
    }

    @Override
    public boolean isActive() {
        return dialog != null;
    }

    @Override
    public boolean canOpen(Location loc) {
        // With dialog A open, canOpen(A) is true and canOpen(B) is false; with none open, any
        // location may open.
        return dialog == null || loc.equals(dialogLocation);
    }

    private void open(Location loc, Bundle state) {
        // Any current dialog is closed first, so it is torn down without telling the owner.
        close();
        ScopeBuilder sb = new ScopeBuilder(scope);
        sb.bind("dgm:handler", owner.getClass(), owner);
        sb.bind("dgm:owner", owner.getClass(), owner);
        DialogScreen created = (DialogScreen) loc.createPresenter(sb.buildContext());
        created.create(activity, loc, owner, sb, state);
        dialogLocation = loc;
        presenter = created;
        dialog = created.createDialog();
        dialog.setOnDismissListener(d -> {
            // A dialog that close already replaced or cleared no longer matches, so its late
            // dismissal neither destroys anything twice nor reaches the owner.
            if (presenter != created)
                return;
            created.onDialogDismissed(d);
            // The dialog presenter is destroyed before the owner hears of the dismissal.
            clear();
            if (owner instanceof DialogListener)
                ((DialogListener) owner).onDialogDismissed(loc);
        });
        dialog.show();
        created.onDialogShown(dialog);
        if (owner instanceof DialogListener)
            ((DialogListener) owner).onDialogShown(loc);
    }

    /**
     * Dismisses the dialog without telling the screen, as when the screen goes away.
     */
    void close() {
        // The fields are cleared before dismiss, so the dismiss listener sees a changed presenter
        // and skips its callbacks.
        Dialog open = dialog;
        clear();
        if (open != null)
            open.dismiss();
    }

    private void clear() {
        if (presenter != null)
            presenter.destroy();
        presenter = null;
        dialog = null;
        dialogLocation = null;
    }

    /**
     * Null when no dialog is open.
     */
    Bundle saveState() {
        if (presenter == null)
            return null;
        Bundle state = new Bundle();
        presenter.saveState(state);
        Bundle b = new Bundle();
        // The location is stored next to the presenter's bundle, and restoreState reads both keys
        // back.
        b.putParcelable("dgm:location", ParcelUtil.toParcelable(dialogLocation));
        b.putBundle("dgm:state", state);
        return b;
    }

    void restoreState(Bundle b) {
        // A null bundle, as saved with no dialog open, restores nothing; otherwise the dialog
        // reopens with its saved bundle instead of an empty one.
        if (b != null)
            open(ParcelUtil.fromParcelable(b.getParcelable("dgm:location")), b.getBundle("dgm:state"));
    }
}
