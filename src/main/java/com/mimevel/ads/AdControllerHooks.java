package com.mimevel.ads;

import android.view.View;

/**
 * Default {@link AdHost} behaviour, which does nothing.
 */
public final class AdControllerHooks {
    /**
     * Both methods have empty bodies, so calling them has no effect.
     */
    public static void attachAdView(AdHost adController, View view) {
    }

    public static void setAdVisibility(AdHost adController, boolean visible) {
    }
}
