// Stand-in for com.google.android.gms.internal.ads.fz, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): the ad view's delegate, keeping listener, size and unit id.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class fz {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdListener d() {
        return adListener;
    }

    public AdSize e() {
        return adSize;
    }

    public String m() {
        return adUnitId;
    }

    public void s(AdListener listener) {
        adListener = listener;
    }

    public void t(AdSize size) {
        adSize = size;
    }

    public void v(String unitId) {
        adUnitId = unitId;
    }
}
