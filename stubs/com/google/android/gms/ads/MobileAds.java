// Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (not served by any
// registry): initialization contacts nothing and reports no adapters; mute and volume are only kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    private static boolean appMuted;
    private static float appVolume = 1.0f;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onInitializationComplete(Collections::emptyMap));
        }
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static boolean isAppMuted() {
        return appMuted;
    }

    public static float getAppVolume() {
        return appVolume;
    }
}
