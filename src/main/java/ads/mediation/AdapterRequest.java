package ads.mediation;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import h3.b_2;

/**
 * Pairs a b_2 configuration with a request extras Bundle. Both fields are final.
 */
public class AdapterRequest {

  private final b_2 adConfiguration;
  private final Bundle requestExtras;

  public AdapterRequest(
      @RecentlyNonNull b_2 adConfiguration, @RecentlyNonNull Bundle requestExtras) {
    this.adConfiguration = adConfiguration;
    this.requestExtras = requestExtras;
  }
}
