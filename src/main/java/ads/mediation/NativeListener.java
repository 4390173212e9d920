package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

import app.ads2.NativeCustomTemplateAd;

import com.google.android.gms.ads.AdError;

/**
 * Native adapter callbacks. Loading success is reported in two shapes: a NativeCustomTemplateAd through onAdLoaded
 * or a NativeAdMapper through onMapperLoaded. Failure arrives with an AdError.
 */
@Deprecated
public interface NativeListener {

  void onCustomEvent(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull NativeCustomTemplateAd baseAd, @RecentlyNonNull String event);

  void onClicked(@RecentlyNonNull MediationNativeAdapter adapter);

  void onAdLoaded(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull NativeCustomTemplateAd baseAd);

  void onMapperLoaded(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull NativeAdMapper mapper);

  void onLoadFailed(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull AdError error);

  void onLeftApplication(@RecentlyNonNull MediationNativeAdapter adapter);

  void onOpened(@RecentlyNonNull MediationNativeAdapter adapter);

  void onClosed(@RecentlyNonNull MediationNativeAdapter adapter);
}
