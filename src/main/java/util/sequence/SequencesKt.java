package util.sequence;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.Iterator;

class SequencesKt extends SequencesKtBase {

  /**
   * Creates a sequence that returns all elements from this iterator. The sequence can be iterated only once.
   */
  public static <T> Sequence<T> asSequence(final Iterator<? extends T> iterator) {
    Intrinsics.checkNotNullParameter(iterator, "<this>");
    return constrainOnce(new Sequence<T>() {
      @Override
      public Iterator<T> iterator() {
        return (Iterator<T>) iterator;
      }
    });
  }

  /**
   * Returns a sequence which allows only one-time iteration. It throws IllegalStateException on any later iteration attempt.
   */
  public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
    // A sequence that is already a OnceSequence is returned as is rather than wrapped twice.
    Intrinsics.checkNotNullParameter(sequence, "<this>");
    return (sequence instanceof OnceSequence ? (Sequence<T>) (sequence) : new OnceSequence<T>(sequence));
  }

}
