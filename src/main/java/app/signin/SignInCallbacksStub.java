/*
 * Receives binder transactions on the ISignInCallbacks descriptor and turns them into callback
 * calls. zaa switches on the transaction code: code 8 passes the value obtained with
 * SignInResult.CREATOR to onSignInResult, codes 3, 4, 6, 7 and 9 give no callback, and any other
 * code returns false. Handled codes write an empty no-exception reply.
 */
package app.signin;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {
    public SignInCallbacksStub() {
        // Subclasses inherit this fixed descriptor; only onSignInResult is left for them to
        // supply.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int code, Parcel in, Parcel out, int flags) {
        // Calls other than 8 are read from the parcel and ignored.
        switch (code) {
            case 3 -> {
                zac.zab(in, ConnectionResult.CREATOR);
                zac.zab(in, SignInResponse.CREATOR);
            }
            case 4 -> zac.zab(in, Status.CREATOR);
            case 6 -> zac.zab(in, Status.CREATOR);
            case 7 -> {
                zac.zab(in, Status.CREATOR);
                zac.zab(in, GoogleSignInAccount.CREATOR);
            }
            case 8 -> onSignInResult(zac.zab(in, SignInResult.CREATOR));
            case 9 -> zac.zab(in, ScopesResponse.CREATOR);
            default -> {
                // Returning false skips writeNoException, so the reply parcel stays untouched for
                // unknown codes.
                return false;
            }
        }

        out.writeNoException();
        return true;
    }

}
