package shaded.com.k2view.fabric.common;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map over a key map, which gives each key its position. Keys come in the key map's
 * order, and the value of a key is the one at its position, read through columnAt on each access.
 * Writes throw UnsupportedOperationException.
 */
public abstract class VirtualMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, Integer> keys;

    protected VirtualMap(Map<K, Integer> keys) {
        this.keys = keys;
    }

    protected abstract V columnAt(int i);

    /**
     * Maps each key to its position, in order. A repeated key keeps its first position, as a
     * JDBC lookup by label finds the first column of that name; later positions still count.
     */
    public static <K> Map<K, Integer> keyMap(Iterable<K> keys) {
        Map<K, Integer> map = new LinkedHashMap<>();
        int i = 0;
        for (K key : keys) {
            map.putIfAbsent(key, i++);
        }
        return map;
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return keys.containsKey(key);
    }

    @Override
    public V get(Object key) {
        Integer i = keys.get(key);
        return i == null ? null : columnAt(i);
    }

    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(keys.keySet());
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                Iterator<Entry<K, Integer>> it = keys.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        Entry<K, Integer> e = it.next();
                        return new SimpleImmutableEntry<>(e.getKey(), columnAt(e.getValue()));
                    }
                };
            }

            @Override
            public int size() {
                return keys.size();
            }
        };
    }

    /**
     * Values come from an array, position i holding the value of the key at i.
     */
    public static class Row<K, V> extends VirtualMap<K, V> {
        private final V[] values;

        public Row(V[] values, Map<K, Integer> keys) {
            super(keys);
            this.values = values;
        }

        @Override
        protected V columnAt(int i) {
            return values[i];
        }
    }

    /**
     * Values are computed by the subclass at each read.
     */
    public abstract static class VirtualRow<K, V> extends VirtualMap<K, V> {
        protected VirtualRow(Map<K, Integer> keys) {
            super(keys);
        }
    }
}
