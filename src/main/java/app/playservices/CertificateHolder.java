/*
 * Base for certificates compared by content. The constructor checks that the array is 25 bytes
 * long and keeps only its hash; subclasses supply the bytes themselves through
 * getCertificateBytes. equals first compares the other side's zzc value with that hash, and only
 * on a match unwraps that side's bytes from zzd for a full comparison. zzd here wraps this
 * object's own bytes the same way.
 */
package app.playservices;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzy;
import com.google.android.gms.common.internal.zzz;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Identity is the certificate bytes: hashCode and zzc return the hash of the 25-byte
 * constructor array, and equals compares full bytes against any zzz certificate.
 */
abstract class CertificateHolder extends zzy {

    private final int bytesHash;

    protected CertificateHolder(byte[] bytes) {
        // A length other than 25 throws IllegalArgumentException before any hash is taken.
        Preconditions.checkArgument(bytes.length == 25);
        bytesHash = Arrays.hashCode(bytes);
    }

    /**
     * ISO-8859-1 is a charset every Java platform must support, so the catch turns an exception
     * that cannot happen in practice into an AssertionError instead of a checked exception.
     */
    protected static byte[] toLatin1Bytes(String string) {
        try {
            return string.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof zzz)) {
            return false;
        }

        try {
            zzz cert = (zzz) other;
            // Equal content gives equal hashes, so a hash mismatch rejects the other object
            // without unwrapping its bytes.
            if (cert.zzc() != bytesHash) {
                return false;
            }
            IObjectWrapper wrapped = cert.zzd();
            // A null wrapper from the other side counts as not equal rather than failing on
            // unwrap.
            if (wrapped == null) {
                return false;
            }
            byte[] bytes = (byte[]) ObjectWrapper.unwrap(wrapped);
            return Arrays.equals(getCertificateBytes(), bytes);
        } catch (RemoteException ex) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", ex);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return bytesHash;
    }

    abstract byte[] getCertificateBytes();

    @Override
    public final int zzc() {
        return bytesHash;
    }

    @Override
    public final IObjectWrapper zzd() {
        byte[] bytes = getCertificateBytes();
        return ObjectWrapper.wrap(bytes);
    }
}
