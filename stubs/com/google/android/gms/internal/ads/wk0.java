// Stand-in for com.google.android.gms.internal.ads.wk0, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): a click-navigation delegate; zza() gives its settings, whose k allows navigation.
package com.google.android.gms.internal.ads;

public abstract class wk0 {
    public boolean k;

    public abstract void a(String destination, Object extras, int source);

    public wk0 zza() {
        return this;
    }
}
