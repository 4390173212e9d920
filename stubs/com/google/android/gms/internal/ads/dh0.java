// Stand-in for com.google.android.gms.internal.ads.dh0, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): the query-info generator of the ad format's signals; it generates nothing here.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;

public final class dh0 {
    public dh0(Context context, AdFormat format, Object request) {
    }

    public void b(Object listener) {
    }
}
