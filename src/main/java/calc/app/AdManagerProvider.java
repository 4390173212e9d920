/*
 * Hands callers the ad consent manager from the library's getInstance, keyed with a token that is
 * decoded from a byte table once, when the class loads.
 */
package calc.app;

import android.content.Context;

import ads.consent.AdConsentManager;

import com.mimevel.util.TokenDecoder;

public class AdManagerProvider {

    private static final byte[] encodedBytes = {93, -95, 11, 72, 43, -41, 126, 73, -91, 124, -40, -96, -56, 42, -81, -30, 117, -126, -51, -123, 3, -50, -22};
    /**
     * This runs during class initialization, so a decoding error appears on the first use of this
     * class.
     */
    private static final String decoded = TokenDecoder.decodeToken(encodedBytes);

    public static AdConsentManager getAdManager(Context context) {
        return AdConsentManager.getInstance(context, decoded);
    }
}
