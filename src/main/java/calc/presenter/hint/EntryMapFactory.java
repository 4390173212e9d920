package calc.presenter.hint;

import java.util.AbstractMap;
import java.util.Map;

public final class EntryMapFactory {

    /**
     * Builds a two-entry map through Map.ofEntries. Raw types leave the key and value types
     * unchecked.
     */
    public static Map entryMap(Object k1, Object v1, Object k2, Object v2) {
        return Map.ofEntries(new Map.Entry[] { new AbstractMap.SimpleEntry(k1, v1),
                new AbstractMap.SimpleEntry(k2, v2)});
    }
}
