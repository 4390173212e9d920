package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

import h3.a_2;

@Deprecated
public interface InterstitialListener {

  /**
   * Two load-failure callbacks exist. This int-code form is deprecated; onLoadFailedWithError
   * carries an a_2.
   */
  @Deprecated
  void onLoadFailedWithCode(@RecentlyNonNull MediationInterstitialAdapter adapter, int errorCode);

  void onClicked(@RecentlyNonNull MediationInterstitialAdapter adapter);

  void onOpened(@RecentlyNonNull MediationInterstitialAdapter adapter);

  void onClosed(@RecentlyNonNull MediationInterstitialAdapter adapter);

  void onLoadFailedWithError(
      @RecentlyNonNull MediationInterstitialAdapter adapter, @RecentlyNonNull a_2 error);
}
