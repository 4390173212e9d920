package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class SignInResponse extends g4.a_2 implements d4.j_2 {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int resultCode;
    private int errorCode;
    private Intent resolution;

    /**
     * Defaults to resultCode 2, errorCode 0 and no resolution.
     */
    public SignInResponse() {
        this(2, 0, null);
    }

    SignInResponse(int resultCode, int errorCode, Intent resolution) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    @Override
    public final Status a() {
        // Only errorCode decides the status; resultCode and resolution are not consulted.
        if (errorCode == 0) {
            return Status.k;
        } else {
            return Status.o;
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids 1-3 must match those read by SignInResponseCreator. The start value from the
        // first call is passed to the last.
        int start = g4.c_2.a(out);
        g4.c_2.h(out, 1, resultCode);
        g4.c_2.h(out, 2, errorCode);
        g4.c_2.l(out, 3, resolution, flags, false);
        g4.c_2.b(out, start);
    }
}
