// Stand-in for com.google.android.gms.internal.ads.nx, an internal (obfuscated) class of the Google
// Mobile Ads SDK (not served by any registry): a binder interface.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface nx extends IInterface {
}
