/*
 * A subclass of AdapterConfig that adds no fields or methods; its constructor hands all ten
 * arguments to the superclass in the order they are declared.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class BannerAdapterConfig extends AdapterConfig {

  public BannerAdapterConfig(
      @RecentlyNonNull final Context context,
      @RecentlyNonNull final String adUnitId,
      @RecentlyNonNull final Bundle mediationExtras,
      @RecentlyNonNull final Bundle targeting,
      final boolean isTesting,
      final Location location,
      final int tagForChildProtection,
      final int taggedForUnderAgeTreatment,
      final String adString,
      @RecentlyNonNull final String watermark) {
    // The argument order here must match the superclass constructor exactly.
    super(context, adUnitId, mediationExtras, targeting, isTesting, location,
        tagForChildProtection, taggedForUnderAgeTreatment, adString, watermark);
  }
}
