// Stand-in for com.google.android.gms.internal.ads.q50, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): the binder stub of r50; W5 wraps a binder.
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public abstract class q50 {
    public static r50 W5(IBinder binder) {
        return () -> binder;
    }
}
