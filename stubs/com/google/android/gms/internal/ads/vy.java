// Stand-in for com.google.android.gms.internal.ads.vy, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): a type only.
package com.google.android.gms.internal.ads;

public interface vy {
}
