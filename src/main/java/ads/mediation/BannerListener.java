/*
 * A deprecated callback interface through which a MediationBannerAdapter reports clicks, leaving
 * the app, loading, load failure, closing and named events; every method takes the reporting
 * adapter as its first argument.
 */
package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

import com.google.android.gms.ads.AdError;

@Deprecated
public interface BannerListener {

  void onClicked(@RecentlyNonNull MediationBannerAdapter banner);

  void onLeftApplication(@RecentlyNonNull MediationBannerAdapter banner);

  void onLoaded(@RecentlyNonNull MediationBannerAdapter banner);

  /**
   * Failure arrives as an AdError, not as an int code.
   */
  void onLoadFailed(
      @RecentlyNonNull MediationBannerAdapter banner, @RecentlyNonNull AdError error);

  void onClosed(@RecentlyNonNull MediationBannerAdapter banner);

  /**
   * event and msg are free strings, and this interface defines no set of values for them.
   */
  void onEvent(
      @RecentlyNonNull MediationBannerAdapter adapter,
      @RecentlyNonNull String event,
      @RecentlyNonNull String msg);
}
