/*
 * Converts start timestamps into elapsed milliseconds and passes them to the owning allocator's
 * latency reporter.
 */
package ads.navigation;

import com.google.android.gms.internal.ads.i13;

final class EventForwarder implements i13 {

  final DefaultSlotAllocator owner;

  EventForwarder(DefaultSlotAllocator allocator) {
    owner = allocator;
  }

  @Override
  public final void a(int i, long j, String key) {
    // j must be a System.currentTimeMillis value, or the computed difference is meaningless.
    DefaultSlotAllocator.getLatencyReporter(owner).e(i, System.currentTimeMillis() - j, key);
  }

  @Override
  public final void b(int i, long j) {
    DefaultSlotAllocator.getLatencyReporter(owner).d(i, System.currentTimeMillis() - j);
  }
}
