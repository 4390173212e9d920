// Stand-in for com.google.android.gms.ads.LoadAdError of the Google Mobile Ads SDK (not served by
// any registry).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
