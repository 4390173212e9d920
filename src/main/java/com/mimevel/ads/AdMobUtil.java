package com.mimevel.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Map;

final class AdMobUtil {
    private static final Logger logger = LoggerFactory.getLogger("AdMobUtil");

    private static boolean initialized = false;

    /**
     * Only enabled statuses are accepted, and others throw. Non-personalized status adds the npa=1
     * extra through the AdMob adapter.
     */
    static h3.f_2 createAdRequest(@NonNull ConsentStatus2 status) {
        if (!status.isEnabled()) {
            throw new IllegalArgumentException();
        }

        h3.f_2.a_2 builder = new h3.f_2.a_2();
        if (status == ConsentStatus2.ENABLED_NON_PERSONALIZED) {
            logger.info("Requesting non-personalized ads");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.b(AdMobAdapter.class, extras);
        }
        return builder.c();
    }

    static void initialize(Context context) {
        // The flag is set right after initialization starts, not when it completes, so repeat
        // calls do nothing.
        if (!initialized) {
            logger.info("Initializing");
            h3.o_2.a(context, status -> logInitializationStatus(status));
            initialized = true;
        }
    }

    private static void logInitializationStatus(m3.b_2 initializationStatus) {
        logger.info("Initialized");
        for (Map.Entry<String, m3.a_2> entry : initializationStatus.a().entrySet()) {
            String key = entry.getKey();
            m3.a_2 status = entry.getValue();
            logger.info("{}: {}, latency: {}, description: \"{}\"", key, status.b(), status.c(), status.a());
        }
    }
}
