/*
 * An AdapterConfig subclass that also holds an r30 value: the constructor forwards its first ten
 * arguments to the superclass and keeps the last one in a final field.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.internal.ads.r30;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NativeAdapterConfig extends AdapterConfig {

  private final r30 nativeOptions;

  public NativeAdapterConfig(
      final Context context,
      final String adUnitId,
      final Bundle mediationExtras,
      final Bundle targeting,
      final boolean isTesting,
      final Location location,
      final int tagForChildProtection,
      final int taggedForUnderAgeTreatment,
      final String adString,
      final String watermark,
      final r30 options) {
    super(context, adUnitId, mediationExtras, targeting, isTesting, location,
        tagForChildProtection, taggedForUnderAgeTreatment, adString, watermark);
    // Set after super, because Java requires the superclass constructor to run first.
    nativeOptions = options;
  }
}
