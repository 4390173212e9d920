/*
 * Checks whether a package's single signing certificate matches known entries in SignatureCatalog,
 * and keeps a lazily created shared instance. verifySignature compares the signature with the
 * candidate holders, and isGooglePackageValid chooses which candidates to use.
 */
package app.playservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import app.connection.Preconditions;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

@CheckReturnValue
public class GoogleSignatureVerifier {
    @Nullable
    private static GoogleSignatureVerifier instance;
    private final Context context;

    public GoogleSignatureVerifier(@RecentlyNonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @RecentlyNonNull
    public static GoogleSignatureVerifier getInstance(@RecentlyNonNull Context context) {
        Preconditions.checkNotNull(context);
        synchronized (GoogleSignatureVerifier.class) {
            // The instance is created under the class lock, so ProviderInstaller.install runs only
            // on a call that finds no instance yet.
            if (instance == null) {
                ProviderInstaller.install(context);
                instance = new GoogleSignatureVerifier(context);
            }
        }
        return instance;
    }

    @Nullable
    final static CertificateHolder verifySignature(PackageInfo pkg, CertificateHolder... holders) {
        final Signature[] signatures = pkg.signatures;
        if (signatures == null) {
            return null;
        } else if (signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }

        final Position position = new Position(pkg.signatures[0].toByteArray());
        // Returns the first holder, in argument order, that equals the wrapped signature bytes.
        for (int offset = 0; offset < holders.length; offset++) {
            if (holders[offset].equals(position)) {
                return holders[offset];
            }
        }

        return null;
    }

    public static final boolean isGooglePackageValid(@RecentlyNonNull PackageInfo pkg, boolean flag) {
        if (pkg == null || pkg.signatures == null) {
            return false;
        }

        // When flag is true every catalog entry is a candidate; otherwise only the first entry is.
        final CertificateHolder holder = flag
            ? verifySignature(pkg, SignatureCatalog.allSignatures)
            : verifySignature(pkg, SignatureCatalog.allSignatures[0]);

        return (holder != null);
    }
}
