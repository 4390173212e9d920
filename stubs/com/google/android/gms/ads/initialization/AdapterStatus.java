// Stand-in for com.google.android.gms.ads.initialization.AdapterStatus of the Google Mobile Ads SDK
// (not served by any registry).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    String getDescription();

    State getInitializationState();

    int getLatency();
}
