// Stand-in for the Google Mobile Ads SDK's internal service registry (not served by any registry),
// under the name the decompiled navigation classes give it: getUtil() and getRuntime().h().z(json)
// (store the app settings) are the members called; nothing is kept.
package ads.navigation;

final class AdServices {

  static Object getUtil() {
    return null;
  }

  static AdServices getRuntime() {
    return new AdServices();
  }

  AdServices h() {
    return this;
  }

  void z(String appSettingsJson) {
  }
}
