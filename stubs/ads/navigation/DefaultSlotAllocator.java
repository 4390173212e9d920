// Stand-in for the Google Mobile Ads SDK's internal latency-reporting owner (not served by any
// registry), under the name the decompiled navigation classes give it: getLatencyReporter(owner)
// with e(event, millis, key) and d(event, millis) is what is called; nothing is reported.
package ads.navigation;

final class DefaultSlotAllocator {

  static DefaultSlotAllocator getLatencyReporter(DefaultSlotAllocator owner) {
    return owner;
  }

  void e(int event, long elapsedMillis, String key) {
  }

  void d(int event, long elapsedMillis) {
  }
}
