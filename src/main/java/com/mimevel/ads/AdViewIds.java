/*
 * Holds three fixed layout constants; AdScreens uses the interstitial and native ones as a
 * location's layout and background.
 */
package com.mimevel.ads;

public final class AdViewIds {
    public static final int bannerLayout = 2131558428;

    public static final int interstitialLayout = 2131558430;

    public static final int nativeLayout = 2131558431;
}
