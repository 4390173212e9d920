package util.sequence;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a sequence so that it can be iterated only once.
 *
 * The first call to iterator() hands out the wrapped sequence's iterator; every later call throws IllegalStateException.
 */
public final class OnceSequence<T> implements Sequence<T> {

  /**
   * Cleared to null by the first iterator() call, which is how a second call is detected.
   */
  private final AtomicReference<Sequence<T>> sequence;

  public OnceSequence(Sequence<? extends T> sequence) {
    Intrinsics.checkNotNullParameter(sequence, "sequence");
    this.sequence = new AtomicReference<>((Sequence<T>) sequence);
  }

  @Override
  public Iterator<T> iterator() {
    // getAndSet makes exactly one caller win, even when threads race; every later caller sees
    // null.
    Sequence<T> seq = sequence.getAndSet(null);
    if (seq == null) {
      throw new IllegalStateException("This sequence can be consumed only once.");
    }
    return seq.iterator();
  }

}
