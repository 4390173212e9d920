/*
 * Works like ErrorDialogFragment but on the androidx DialogFragment and FragmentManager. It shows
 * a caller-supplied Dialog and relays cancellation to an optional listener held on the fragment.
 */
package app.playservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener onCancelListener = null;
    private Dialog defaultDialog;

    public static SupportErrorDialogFragment newInstance(@RecentlyNonNull Dialog dialog, DialogInterface.OnCancelListener onCancelListener) {
        SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
        Dialog localDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Clears any listeners already on the dialog. A null onCancelListener leaves the field
        // null, so onCancel then forwards nothing.
        localDialog.setOnCancelListener(null);
        localDialog.setOnDismissListener(null);
        fragment.dialog = localDialog;
        if (onCancelListener != null) {
            fragment.onCancelListener = onCancelListener;
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog localDialog = this.dialog;
        // If no dialog was stored, for example after construction without newInstance, the
        // fragment stops showing a dialog. It returns an empty AlertDialog that it builds once and
        // reuses.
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
    public void show(@RecentlyNonNull FragmentManager fragmentManager, String tag) {
        // Passes the call unchanged to the androidx show.
        super.show(fragmentManager, tag);
    }

    @Override
    public void onCancel(@RecentlyNonNull DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener2 = this.onCancelListener;
        if (onCancelListener2 != null) {
            onCancelListener2.onCancel(dialogInterface);
        }
    }
}
