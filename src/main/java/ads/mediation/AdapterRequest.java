package ads.mediation;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.AdFormat;

/**
 * Pairs an AdFormat configuration with a request extras Bundle. Both fields are final.
 */
public class AdapterRequest {

  private final AdFormat adConfiguration;
  private final Bundle requestExtras;

  public AdapterRequest(
      @RecentlyNonNull AdFormat adConfiguration, @RecentlyNonNull Bundle requestExtras) {
    this.adConfiguration = adConfiguration;
    this.requestExtras = requestExtras;
  }
}
