/*
 * Extends AdapterConfig with one final AdSize: the constructor forwards ten of its eleven
 * arguments to the superclass, then stores the AdSize.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.AdSize;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Adds an AdSize value to AdapterConfig. The argument named adSize is stored in mediationExtras, apart
 * from mediationExtrasBundle, which goes to the superclass.
 */
@ParametersAreNonnullByDefault
public class ExtrasAdapterConfig extends AdapterConfig {

  /**
   * Assigned once in the constructor and never changed after that.
   */
  private final AdSize mediationExtras;

  public ExtrasAdapterConfig(
      @RecentlyNonNull final Context context,
      @RecentlyNonNull final String adUnitId,
      @RecentlyNonNull final Bundle mediationExtrasBundle,
      @RecentlyNonNull final Bundle targeting,
      final boolean isTesting,
      final Location location,
      final int tagForChildProtection,
      final int taggedForUnderAgeTreatment,
      @RecentlyNonNull final String adString,
      final AdSize adSize,
      @RecentlyNonNull final String watermark) {
    super(context, adUnitId, mediationExtrasBundle, targeting, isTesting, location,
        tagForChildProtection, taggedForUnderAgeTreatment, adString, watermark);
    // Java requires the super call first, so the field is set only after the superclass is built.
    mediationExtras = adSize;
  }
}
