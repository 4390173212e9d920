package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

import h3.a_2;
import app.ads2.f_2;

/**
 * Native adapter callbacks. Loading success is reported in two shapes: an f_2 through onAdLoaded
 * or a NativeAdMapper through onMapperLoaded. Failure arrives with an a_2.
 */
@Deprecated
public interface NativeListener {

  void onCustomEvent(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull f_2 baseAd, @RecentlyNonNull String event);

  void onClicked(@RecentlyNonNull MediationNativeAdapter adapter);

  void onAdLoaded(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull f_2 baseAd);

  void onMapperLoaded(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull NativeAdMapper mapper);

  void onLoadFailed(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull a_2 error);

  void onLeftApplication(@RecentlyNonNull MediationNativeAdapter adapter);

  void onOpened(@RecentlyNonNull MediationNativeAdapter adapter);

  void onClosed(@RecentlyNonNull MediationNativeAdapter adapter);
}
