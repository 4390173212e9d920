/*
 * Supplies no-interstitial behavior: nothing is ever requested or ready, and showInterstitial runs
 * a non-null callback at once.
 */
package com.mimevel.ads;

public final class AdControllerDefaults {

  public static void showInterstitial(AdController ref, Runnable callback) {
    if (callback != null) {
      callback.run();
    }
  }

  public static boolean isInterstitialReady(AdController ref) {
    return false;
  }

  public static boolean requestInterstitial(AdController ref) {
    return false;
  }
}
