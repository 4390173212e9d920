// Stand-in for the Google Mobile Ads SDK's mediation ad configuration (MediationAdConfiguration; not
// served by any registry), under the name the decompiled mediation classes give it: only its
// constructor is called.
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

public class AdapterConfig {

  public AdapterConfig(Context context, String adUnitId, Bundle mediationExtras, Bundle targeting,
      boolean isTesting, Location location, int tagForChildProtection,
      int taggedForUnderAgeTreatment, String adString, String watermark) {
  }
}
