/*
 * Parcelable outcome handed to SignInCallbacks.onSignInResult, carrying a status code, a
 * ConnectionResult and a zav. It writes them as fields 1, 2 and 3, which SignInResultCreator reads
 * back, and exposes the two objects through getters while statusCode stays package-visible. The
 * constructor is package-private, so outside app.signin instances come from the parcel through
 * CREATOR.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.ConnectionResult;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zav;

public final class SignInResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    /**
     * Package-private and without a getter, so only code in app.signin reads it.
     */
    final int statusCode;

    private final ConnectionResult connectionResult;
    private final zav authResult;

    SignInResult(int statusCode, ConnectionResult connectionResult, zav authResult) {
        this.statusCode = statusCode;
        this.connectionResult = connectionResult;
        this.authResult = authResult;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, statusCode);
        // Null objects are left out of the parcel because writeNull is false, and the creator
        // restores them as null, so both getters may return null.
        SafeParcelWriter.writeParcelable(out, 2, connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(out, 3, authResult, flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    public final ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public final zav getAuthResult() {
        return authResult;
    }
}
