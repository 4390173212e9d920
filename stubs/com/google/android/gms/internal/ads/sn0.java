// Stand-in for com.google.android.gms.internal.ads.sn0, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): the SDK's logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class sn0 {
    public static void e(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
