// Stand-in for com.google.android.gms.internal.ads.ha3, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): an async function over futures.
package com.google.android.gms.internal.ads;

public interface ha3 {
    mb3 c(Object input) throws Exception;
}
