// Stand-in for com.google.android.gms.internal.ads.r50, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): a binder interface.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface r50 extends IInterface {
}
