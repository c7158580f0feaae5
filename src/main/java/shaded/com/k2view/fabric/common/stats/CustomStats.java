/*
 * Records user-defined statistics under Stats.customStats, one StatsNode per entry name. count
 * adds a value at once, and duration returns a Stopwatch that adds the clock reading when it is
 * closed. reset clears one key, or with a null key the entry total and all its keys.
 */
package shaded.com.k2view.fabric.common.stats;

import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shaded.com.k2view.fabric.common.Time;

public class CustomStats {
    // do not allow user stats to overwrite system stats
    private static volatile Set<String> reservedEntries;

    private CustomStats() {
    }

    public static void count(String entry, String key, long value) {
        hit(entry, key, value);
    }

    public static Stopwatch duration(String entry, String key) {
        LongSupplier clock = Time.stopWatch();
        return () -> hit(entry, key, clock.getAsLong());
    }

    public static void reset(String entry, String key) {
        StatsNode node = StatsNode.getIfExists(entry);
        if (node != null) {
            node.reset(key);
        }
    }

    private static void hit(String entry, String key, long value) {
        // Built lazily from the names of every Stats constant. StatsNode keeps all nodes in one
        // map keyed by entry name, so a custom entry that matched a system name would land on the
        // system node.
        if (reservedEntries == null) {
            reservedEntries = Stream.of(Stats.values()).map(Enum::toString).collect(Collectors.toSet());
        }

        if (reservedEntries.contains(entry)) {
            throw new IllegalArgumentException(entry + " is a reserved keyword");
        }

        StatsNode.get(Stats.customStats, entry).hit(key, value);
    }

    /**
     * Narrows close so it throws nothing, and try-with-resources around duration then needs no
     * catch.
     */
    public interface Stopwatch extends AutoCloseable {
        void close(); // no exceptions
    }
}
