package util.sequence;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class SequenceCollectionsKt extends SequenceCollectionsKtBase {
  /**
   * Adds all elements of the sequence to the given destination and returns the destination.
   */
  public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
    Intrinsics.checkNotNullParameter(sequence, "<this>");
    Intrinsics.checkNotNullParameter(destination, "destination");
    for (Iterator<? extends T> iterator = sequence.iterator(); iterator.hasNext(); ) {
      T item = iterator.next();
      destination.add(item);
    }
    return destination;
  }

  /**
   * Returns a list containing all elements of the sequence.
   *
   * The operation is terminal.
   */
  public static <T> List<T> toList(Sequence<? extends T> sequence) {
    Intrinsics.checkNotNullParameter(sequence, "<this>");
    return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
  }

  /**
   * Returns a mutable list filled with all elements of the sequence.
   *
   * The operation is terminal.
   */
  public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
    Intrinsics.checkNotNullParameter(sequence, "<this>");
    return (List<T>) toCollection(sequence, new ArrayList<T>());
  }

}
