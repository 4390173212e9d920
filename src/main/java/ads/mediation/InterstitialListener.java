/*
 * A deprecated callback interface through which a MediationInterstitialAdapter reports load
 * failure, clicks, opening and closing; each call names the adapter that reports it.
 */
package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

import com.google.android.gms.ads.AdError;

@Deprecated
public interface InterstitialListener {

  /**
   * Two load-failure callbacks exist. This int-code form is deprecated; onLoadFailedWithError
   * carries an AdError.
   */
  @Deprecated
  void onLoadFailedWithCode(@RecentlyNonNull MediationInterstitialAdapter adapter, int errorCode);

  void onClicked(@RecentlyNonNull MediationInterstitialAdapter adapter);

  void onOpened(@RecentlyNonNull MediationInterstitialAdapter adapter);

  void onClosed(@RecentlyNonNull MediationInterstitialAdapter adapter);

  /**
   * This is the failure callback that carries an AdError, in place of the bare int code of
   * onLoadFailedWithCode.
   */
  void onLoadFailedWithError(
      @RecentlyNonNull MediationInterstitialAdapter adapter, @RecentlyNonNull AdError error);
}
