// Stand-in for com.google.android.gms.internal.ads.vh0, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): the click fallback-URL configuration.
package com.google.android.gms.internal.ads;

import java.util.List;

public final class vh0 {
    public final boolean f;
    public final List<String> g;

    public vh0(boolean enabled, List<String> fallbackUrls) {
        f = enabled;
        g = fallbackUrls;
    }
}
