/*
 * Wraps the Google Mobile Ads SDK for this package. It builds an AdRequest from a consent status
 * and runs SDK initialization at most once per process, logging each adapter's state when the SDK
 * reports completion. createAdRequest accepts only statuses whose isEnabled() is true and throws
 * otherwise, so callers check first, as MasterAdController.loadRewardedAds does.
 */
package com.mimevel.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Map;

final class AdMobUtil {
    private static final Logger logger = LoggerFactory.getLogger("AdMobUtil");

    /**
     * Set right after MobileAds.initialize is called, not when its callback fires, so later calls
     * return at once even while initialization is still running.
     */
    private static boolean initialized = false;

    static AdRequest createAdRequest(@NonNull ConsentStatus2 status) {
        if (!status.isEnabled()) {
            throw new IllegalArgumentException();
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        // The AdMob adapter reads npa set to "1" as a request for non-personalized ads; other
        // enabled statuses send no extras.
        if (status == ConsentStatus2.ENABLED_NON_PERSONALIZED) {
            logger.info("Requesting non-personalized ads");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    static void initialize(Context context) {
        if (!initialized) {
            logger.info("Initializing");
            MobileAds.initialize(context, status -> logInitializationStatus(status));
            initialized = true;
        }
    }

    private static void logInitializationStatus(InitializationStatus initializationStatus) {
        logger.info("Initialized");
        for (Map.Entry<String, AdapterStatus> entry : initializationStatus.getAdapterStatusMap().entrySet()) {
            String key = entry.getKey();
            AdapterStatus status = entry.getValue();
            logger.info("{}: {}, latency: {}, description: \"{}\"", key, status.getInitializationState(), status.getLatency(), status.getDescription());
        }
    }
}
