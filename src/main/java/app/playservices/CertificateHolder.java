package app.playservices;

import android.os.RemoteException;
import android.util.Log;

import app.connection.CertificateInfo;
import app.connection.CertificateQuery;
import app.connection.Preconditions;

import app.wrapper.IObjectWrapper;
import app.wrapper.ObjectWrappers;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Identity is the certificate bytes: hashCode and getHash return the hash of the 25-byte
 * constructor array, and equals compares full bytes against any CertificateQuery.
 */
abstract class CertificateHolder extends CertificateInfo {

    private final int bytesHash;

    protected CertificateHolder(byte[] bytes) {
        // Any array not exactly 25 bytes long is rejected; a null array throws
        // NullPointerException.
        Preconditions.checkArgument(bytes.length == 25);
        bytesHash = Arrays.hashCode(bytes);
    }

    /**
     * Latin-1 maps each char 0–255 to one byte, so the byte count equals the string length.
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
        if (other == null || !(other instanceof CertificateQuery)) {
            return false;
        }

        try {
            CertificateQuery cert = (CertificateQuery) other;
            // The cheap hash comparison runs first, so the remote unwrap only happens on a hash
            // match.
            if (cert.getHash() != bytesHash) {
                return false;
            }
            IObjectWrapper wrapped = cert.getCertificate();
            if (wrapped == null) {
                return false;
            }
            byte[] bytes = (byte[]) ObjectWrappers.unwrap(wrapped);
            return Arrays.equals(getCertificateBytes(), bytes);
        } catch (RemoteException ex) {
            // A remote failure counts as not equal instead of propagating to the caller.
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
    public final int getHash() {
        return bytesHash;
    }

    @Override
    public final IObjectWrapper getCertificate() {
        byte[] bytes = getCertificateBytes();
        return ObjectWrappers.wrap(bytes);
    }
}
