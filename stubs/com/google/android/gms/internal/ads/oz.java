// Stand-in for com.google.android.gms.internal.ads.oz, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): a query-info holder.
package com.google.android.gms.internal.ads;

public interface oz {
    String a();
}
