/*
 * A size-bounded map that drops least recently used entries. The LinkedHashMap runs in access
 * order, so reads and writes move an entry to the tail and the head is the next eviction
 * candidate. The bound comes from an IntSupplier that is read on every check, so it can change at
 * runtime. checkOverSize trims before each put when the bound has shrunk, and removeEldestEntry
 * drops one entry after an insertion passes the bound. Both paths report evictions to onEviction,
 * and every create factory wraps the map in a synchronized map.
 */
package shaded.com.k2view.fabric.common;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

public class LRU<K, V> extends LinkedHashMap<K, V> {
    private final transient IntSupplier maxSize;
    private transient Runnable firstSizeExceeded;
    private final transient BiConsumer<K, V> onEviction;


    private LRU(IntSupplier maxSize, Runnable firstSizeExceeded, BiConsumer<K, V> onEviction) {
        // Initial capacity is the bound at construction time, and a negative value makes
        // LinkedHashMap throw; true selects access order.
        super(maxSize.getAsInt(), 0.75f, true);
        this.maxSize = maxSize;
        this.firstSizeExceeded = firstSizeExceeded;
        this.onEviction = onEviction;
    }

    @Override
    public V put(K key, V value) {
        checkOverSize();

        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        checkOverSize();

        super.putAll(m);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        checkOverSize();

        return super.putIfAbsent(key, value);
    }

    /**
     * Trims down to the current bound before an insert, evicting from the head. Example: with 10
     * entries and a bound that now returns 6, four entries go here. The put then brings the size
     * to 7, and removeEldestEntry evicts one more.
     */
    private void checkOverSize() {
        int max = maxSize.getAsInt();
        int size = size();
        int needToRemove = size - max;
        if (needToRemove > 0) {
            Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();
            while (needToRemove-- > 0) {
                Map.Entry<K, V> entry = iterator.next();
                onEviction.accept(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        boolean exceeded = size() > maxSize.getAsInt();
        if (exceeded) {
            // firstSizeExceeded runs only on the first eviction through this path and is then
            // replaced by a no-op; trims by checkOverSize never call it.
            firstSizeExceeded.run();
            firstSizeExceeded = () -> {
            };
            onEviction.accept(eldest.getKey(), eldest.getValue());
        }
        return exceeded;
    }

    public static <K, V> Map<K, V> create(int maxSize) {
        return create(maxSize, () -> {
        });
    }

    public static <K, V> Map<K, V> create(int maxSize, Runnable firstSizeExceeded) {
        return create(() -> maxSize, firstSizeExceeded, (k, v) -> {
        });
    }

    public static <K, V> Map<K, V> create(IntSupplier maxSize, Runnable firstSizeExceeded, BiConsumer<K, V> onEviction) {
        // The wrapper locks every call, including get, which in access order reorders entries.
        return Collections.synchronizedMap(new LRU<>(maxSize, firstSizeExceeded, onEviction));
    }
}
