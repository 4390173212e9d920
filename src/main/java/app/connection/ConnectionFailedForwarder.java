/*
 * Adapts an OnConnectionFailedListener to the BaseGmsClient failure-listener interface by handing
 * each ConnectionResult unchanged to the wrapped delegate, which is fixed at construction.
 */
package app.connection;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;

final class ConnectionFailedForwarder implements BaseGmsClient.BaseOnConnectionFailedListener {
    final OnConnectionFailedListener delegate;

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        delegate.onConnectionFailed(result);
    }

    ConnectionFailedForwarder(OnConnectionFailedListener delegate) {
        this.delegate = delegate;
    }
}
