package app.connection;

import android.os.Bundle;

/**
 * Passes each callback unchanged to the wrapped delegate.
 */
final class ConnectionCallbacksForwarder implements c_2.a_2 {
    final e4.d_2 delegate;

    @Override
    public final void D(int cause) {
        delegate.D(cause);
    }

    @Override
    public final void q0(Bundle bundle) {
        delegate.q0(bundle);
    }

    ConnectionCallbacksForwarder(e4.d_2 delegate) {
        this.delegate = delegate;
    }
}
