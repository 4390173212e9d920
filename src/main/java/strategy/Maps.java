package strategy;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Builds a one-entry map through Map.ofEntries.
 */
public final class Maps {

    public static <K, V> Map<K, V> of(K k1, V v1) {
        return Map.ofEntries(new AbstractMap.SimpleEntry<>(k1, v1));
    }
}
