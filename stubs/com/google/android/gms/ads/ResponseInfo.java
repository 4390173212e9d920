// Stand-in for com.google.android.gms.ads.ResponseInfo of the Google Mobile Ads SDK (not served by
// any registry): no ad network answers, so there is no adapter and no response id.
package com.google.android.gms.ads;

public final class ResponseInfo {
    public String getMediationAdapterClassName() {
        return null;
    }

    public String getResponseId() {
        return null;
    }
}
