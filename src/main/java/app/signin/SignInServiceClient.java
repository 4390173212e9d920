package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceClient extends o4.a_2 {
    SignInServiceClient(IBinder binder) {
        // The descriptor must match the remote service's interface token.
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel args = D();
        o4.c_2.b(args, request);
        o4.c_2.c(args, callbacks);
        // Transaction code 12. The request goes before the callbacks, and the remote side must
        // read them in that order.
        T(12, args);
    }
}
