package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends o4.b_2 implements SignInCallbacks {
    public SignInCallbacksStub() {
        // This descriptor must match the caller's interface token exactly.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean r0(int code, Parcel in, Parcel out, int flags) {
        // Calls other than 8 are read from the parcel and ignored.
        switch (code) {
            // Arguments are still read in the order the sender wrote them, even when the values
            // are dropped.
            case 3 -> {
                o4.c_2.a(in, c4.b_2.CREATOR);
                o4.c_2.a(in, SignInResponse.CREATOR);
            }
            case 4 -> o4.c_2.a(in, Status.CREATOR);
            case 6 -> o4.c_2.a(in, Status.CREATOR);
            case 7 -> {
                o4.c_2.a(in, Status.CREATOR);
                o4.c_2.a(in, GoogleSignInAccount.CREATOR);
            }
            case 8 -> onSignInResult(o4.c_2.a(in, SignInResult.CREATOR));
            case 9 -> o4.c_2.a(in, ScopesResponse.CREATOR);
            default -> {
                // Returning false reports the transaction code as unhandled.
                return false;
            }
        }

        // Written for every handled code, including ignored ones, so the caller's reply reads as
        // success.
        out.writeNoException();
        return true;
    }

}
