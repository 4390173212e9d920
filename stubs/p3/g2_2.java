// Stand-in for an internal (obfuscated) utility class of the Google Mobile Ads SDK (not served by
// any registry), under the name the decompiled click handler uses: o(context, userAgent, url) pings
// a URL; no network here.
package p3;

import android.content.Context;

public final class g2_2 {
  public static void o(Context context, String userAgent, String url) {
  }
}
