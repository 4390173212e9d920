package app.connection;

/**
 * Passes each failure result unchanged to the wrapped delegate.
 */
final class ConnectionFailedForwarder implements c_2.b_2 {
    final e4.j_2 delegate;

    @Override
    public final void T(c4.b_2 result) {
        delegate.T(result);
    }

    ConnectionFailedForwarder(e4.j_2 delegate) {
        this.delegate = delegate;
    }
}
