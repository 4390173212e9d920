/*
 * Handles a settings response: when isSuccessful is true it passes the appSettingsJson string to
 * the runtime, and every path that does not throw returns bb3.i(null).
 */
package ads.navigation;

import com.google.android.gms.internal.ads.bb3;
import com.google.android.gms.internal.ads.ha3;
import com.google.android.gms.internal.ads.mb3;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsLoader implements ha3 {

  /** Shared instance. */
  public static final SettingsLoader INSTANCE = new SettingsLoader();

  private SettingsLoader() {}

  @Override
  public final mb3 c(Object obj) throws JSONException {
    JSONObject json = (JSONObject) obj;
    if (json.optBoolean("isSuccessful", false)) {
      // getString throws JSONException if the key is missing, so a successful response without
      // settings fails instead of returning.
      final String settings = json.getString("appSettingsJson");
      AdServices.getRuntime().h().z(settings);
    }
    return bb3.i(null);
  }
}
