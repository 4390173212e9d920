/*
 * Parcelable result of a sign-in step holding a result code, an error code and an optional
 * resolution Intent, written as fields 1, 2 and 3 and read back by SignInResponseCreator. Its
 * status comes from errorCode alone, and SignInCallbacksStub handles transaction 3 with its
 * CREATOR.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.api.Result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class SignInResponse extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int resultCode;
    private int errorCode;
    private Intent resolution;

    public SignInResponse() {
        // Defaults to resultCode 2, errorCode 0 and no resolution, so getStatus reports
        // RESULT_SUCCESS.
        this(2, 0, null);
    }

    SignInResponse(int resultCode, int errorCode, Intent resolution) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    @Override
    public final Status getStatus() {
        // resultCode and resolution are ignored here: errorCode 0 gives RESULT_SUCCESS, while any
        // other value, e.g. 4, gives RESULT_CANCELED.
        if (errorCode == 0) {
            return Status.RESULT_SUCCESS;
        } else {
            return Status.RESULT_CANCELED;
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, resultCode);
        SafeParcelWriter.writeInt(out, 2, errorCode);
        // A null resolution is omitted rather than written, and the creator then keeps its null
        // default.
        SafeParcelWriter.writeParcelable(out, 3, resolution, flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
