// Stand-in for com.google.android.gms.ads.MediaContent of the Google Mobile Ads SDK (not served by
// any registry): a type only.
package com.google.android.gms.ads;

public interface MediaContent {
}
