// Stand-in for com.google.android.gms.ads.mediation.MediationBannerAdapter of the Google Mobile Ads SDK (not served by
// any registry): a type only.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdapter {
}
