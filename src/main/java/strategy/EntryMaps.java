/*
 * Builds an unmodifiable one-entry map; Map.ofEntries throws on a null key or value.
 */
package strategy;

import java.util.AbstractMap;
import java.util.Map;

public final class EntryMaps {

    public static <K, V> Map<K, V> of(K k, V v) {
        return Map.ofEntries(new AbstractMap.SimpleEntry<>(k, v));
    }
}
