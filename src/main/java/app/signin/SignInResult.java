package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.h0_2;

public final class SignInResult extends g4.a_2 {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    /**
     * Field ids 1-3 must match those read by SignInResultCreator.
     */
    final int statusCode;

    private final c4.b_2 connectionResult;
    private final h0_2 authResult;

    SignInResult(int statusCode, c4.b_2 connectionResult, h0_2 authResult) {
        this.statusCode = statusCode;
        this.connectionResult = connectionResult;
        this.authResult = authResult;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = g4.c_2.a(out);
        g4.c_2.h(out, 1, statusCode);
        g4.c_2.l(out, 2, connectionResult, flags, false);
        g4.c_2.l(out, 3, authResult, flags, false);
        g4.c_2.b(out, start);
    }

    /**
     * May be null when field 2 was absent from the parcel.
     */
    public final c4.b_2 getConnectionResult() {
        return connectionResult;
    }

    /**
     * May be null when field 3 was absent from the parcel.
     */
    public final h0_2 getAuthResult() {
        return authResult;
    }
}
