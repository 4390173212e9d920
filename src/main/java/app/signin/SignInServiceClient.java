/*
 * Client-side proxy for the ISignInService binder: signIn takes a parcel from zaa(), adds the
 * request and then the callbacks through zac.zac and zac.zad, and sends it as transaction 12.
 */
package app.signin;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceClient extends zaa {
    /**
     * Package-private, so only app.signin code wraps a binder with it.
     */
    SignInServiceClient(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel args = zaa();
        zac.zac(args, request);
        zac.zad(args, callbacks);
        zac(12, args);
    }
}
