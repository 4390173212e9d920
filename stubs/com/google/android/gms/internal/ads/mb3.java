// Stand-in for com.google.android.gms.internal.ads.mb3, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): a listenable future.
package com.google.android.gms.internal.ads;

public interface mb3<V> {
}
