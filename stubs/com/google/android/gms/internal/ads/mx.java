// Stand-in for com.google.android.gms.internal.ads.mx, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): the binder stub of nx; W5 wraps a binder.
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public abstract class mx {
    public static nx W5(IBinder binder) {
        return () -> binder;
    }
}
