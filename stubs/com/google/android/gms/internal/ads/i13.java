// Stand-in for com.google.android.gms.internal.ads.i13, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): a latency listener.
package com.google.android.gms.internal.ads;

public interface i13 {
    void a(int event, long startMillis, String key);

    void b(int event, long startMillis);
}
