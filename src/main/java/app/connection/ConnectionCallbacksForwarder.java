/*
 * Adapts a ConnectionCallbacks object to the BaseGmsClient connection-callback interface, passing
 * each connected and suspended event, with its bundle or cause code, unchanged to the wrapped
 * delegate.
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;

final class ConnectionCallbacksForwarder implements BaseGmsClient.BaseConnectionCallbacks {
    final ConnectionCallbacks delegate;

    @Override
    public final void onConnectionSuspended(int cause) {
        delegate.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        delegate.onConnected(bundle);
    }

    ConnectionCallbacksForwarder(ConnectionCallbacks delegate) {
        this.delegate = delegate;
    }
}
