package strategy;

import calc.presenter.hint.MapFactory;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Builds a one-entry map through MapFactory.
 */
public final class Maps {

    public static <K, V> Map<K, V> of(K k1, V v1) {
        return MapFactory.ofEntries(new AbstractMap.SimpleEntry<>(k1, v1));
    }
}
