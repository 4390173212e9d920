/*
 * Computes the certificate bytes lazily through computeBytes and holds them only by a weak
 * reference, so after garbage collection the next request recomputes them.
 */
package app.playservices;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends CertificateHolder {

    /**
     * A shared reference whose get() returns null, so the first getCertificateBytes call on every
     * instance goes to computeBytes.
     */
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);

    private WeakReference<byte[]> cachedBytes = EMPTY_REF;

    CachedCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getCertificateBytes() {
        // Locking on the instance keeps the read, compute and store steps together, so two threads
        // cannot interleave their check and store of the reference.
        synchronized (this) {
            byte[] bytes = cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<>(bytes);
            }
            return bytes;
        }
    }

    protected abstract byte[] computeBytes();
}
