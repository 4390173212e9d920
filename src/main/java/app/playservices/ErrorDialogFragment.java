/*
 * Shows a caller-supplied Dialog inside a framework DialogFragment and passes cancellation on to
 * an optional listener. newInstance stores the dialog and the listener, onCreateDialog hands the
 * dialog to the framework, and onCancel relays the cancel event.
 */
package app.playservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener onCancelListener = null;
    private Dialog defaultDialog;

    public static ErrorDialogFragment newInstance(@RecentlyNonNull Dialog dialog, DialogInterface.OnCancelListener onCancelListener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Dialog localDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Listeners already set on the dialog are cleared. The caller's cancel listener is kept on
        // the fragment instead and is reached through onCancel.
        localDialog.setOnCancelListener(null);
        localDialog.setOnDismissListener(null);
        fragment.dialog = localDialog;
        if (onCancelListener != null) {
            fragment.onCancelListener = onCancelListener;
        }
        return fragment;
    }

    @Override
    public void onCancel(@RecentlyNonNull DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener2 = this.onCancelListener;
        if (onCancelListener2 != null) {
            onCancelListener2.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog localDialog = this.dialog;
        // If no dialog was stored, as when the fragment was built without newInstance, dialog
        // display is turned off. One empty AlertDialog is then created lazily and reused on later
        // calls.
        if (localDialog == null) {
            setShowsDialog(false);
            if (this.defaultDialog == null) {
                this.defaultDialog = new AlertDialog.Builder(getActivity()).create();
            }
            localDialog = defaultDialog;
        }
        return localDialog;
    }

    @Override
    public void show(@RecentlyNonNull FragmentManager fragmentManager, String str) {
        super.show(fragmentManager, str);
    }
}
