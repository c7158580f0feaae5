/*
 * Keeps one StatsNode per entry name in a process-wide map. Each node has a total leaf plus key
 * leaves created on first use, and each leaf is registered with JMX once, when it is created. hit
 * always feeds the total leaf and, for a non-null key, that key's leaf. It keeps total.totalLast
 * as a running sum of the key leaves' last values.
 */
package shaded.com.k2view.fabric.common.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class StatsNode {
    private static final int MAX_LEAVES = 10000;
    private static final ConcurrentMap<String, StatsNode> map = new ConcurrentHashMap<>();

    final StatsLeaf total = new StatsLeaf.Primary(this);
    final ConcurrentMap<String, StatsLeaf> leaves = new ConcurrentHashMap<>();

    final String entry;
    final Stats stats;

    private StatsNode(Stats stats, String entry) {
        this.stats = stats;
        this.entry = entry;
    }

    static StatsNode get(Stats stats) {
        return get(stats, stats.toString());
    }

    /**
     * The map is keyed by entry alone, so the first Stats given for an entry is kept, and later
     * calls with another Stats get that same node.
     */
    static StatsNode get(Stats stats, String entry) {
        return map.computeIfAbsent(entry, name -> {
            StatsNode n = new StatsNode(stats, entry);
            JmxPublisher.register(stats, entry, null, n.total);
            return n;
        });
    }

    static StatsNode getIfExists(String entry) {
        return map.get(entry);
    }

    static List<StatsNode> nodes() {
        return new ArrayList<>(map.values());
    }

    void hit(String key, long value) {
        total.hit(value);
        if (key != null) {
            long was = leaf(key).hit(value);
            // Adds the change in this key's last value. If key a last held 5 and now gets 8,
            // totalLast grows by 3.
            total.totalLast.addAndGet(value - was);
        }
    }

    private StatsLeaf leaf(String key) {
        if (key == null) return total;

        StatsLeaf found = leaves.get(key);
        if (found == null) {
            // Resetting a key leaf, directly or over JMX, takes its last value out of totalLast.
            found = new StatsLeaf() {
                @Override
                long reset() {
                    long was = super.reset();
                    total.totalLast.addAndGet(-was);
                    return was;
                }
            };
            // Past 10000 keys, a new key gets a throwaway leaf that is neither stored nor
            // published.
            if (leaves.size() >= MAX_LEAVES)
                return found;
            // Threads racing on a new key may each build a leaf. Only the first stored one is
            // registered, and the others use it.
            StatsLeaf exist = leaves.putIfAbsent(key, found);
            if (exist == null)
                JmxPublisher.register(stats, entry, key, found);
            else
                found = exist;
        }
        return found;
    }

    void resetLeaves() {
        for (StatsLeaf leaf : leaves.values())
            leaf.reset();
    }

    void reset(String key) {
        leaf(key).reset();
    }
}
