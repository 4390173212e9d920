// Stand-in for com.google.android.gms.internal.ads.bb3, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): the futures helper; i(value) is an immediate future.
package com.google.android.gms.internal.ads;

public final class bb3 {
    public static <V> mb3<V> i(V value) {
        return new mb3<V>() {
        };
    }
}
