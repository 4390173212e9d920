/*
 * Turns the base64 string resource gplk into an RSA public key from its X.509 encoding. The key is
 * built on the first request and kept in a static field for later calls.
 */
package calc.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Base642;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

class LicenseKeyLoader {

    private static final Logger LOG = LoggerFactory.getLogger("GPLK");

    private static PublicKey publicKey;

    static PublicKey getPublicKey(Context context) {
        // A failed build throws before the assignment and leaves publicKey null, so the next call
        // tries again.
        if (publicKey == null) {
            publicKey = generatePublicKey(context);
        }

        return publicKey;
    }

    private static PublicKey generatePublicKey(Context context) {
        try {
            byte[] pk = Base642.decode(context.getString(R.string.gplk));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePublic(new X509EncodedKeySpec(pk));
        } catch (Exception e) {
            LOG.error("Error generating pk", e);
            throw new IllegalStateException(e);
        }
    }
}
