/*
 * Checks the text snapshot: custom counts appear per key and as a group TOTAL, a boot hit appears
 * under process, process lines come before custom ones, and a custom group named init is refused.
 */
package shaded.com.k2view.fabric.common.stats;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StatsSnapshotTest {

    @Test
    void customAndBootStatsInSnapshot() {
        CustomStats.count("snapshotTest", "k", 5);
        CustomStats.count("snapshotTest", "k", 8);
        Stats.init.hit("LOADING snapshotTest");
        String s = StatsSnapshot.asString();

        assertTrue(s.contains("custom > snapshotTest > TOTAL > count=2\n"), s);
        // total is 5 + 8 = 13, while totalLast and the key's last keep only the latest count, 8.
        assertTrue(s.contains("custom > snapshotTest > TOTAL > total=13\n"), s);
        assertTrue(s.contains("custom > snapshotTest > TOTAL > totalLast=8\n"), s);
        assertTrue(s.contains("custom > snapshotTest > k > last=8\n"), s);
        assertTrue(s.contains("process > init > LOADING snapshotTest > count=1\n"), s);
        // process comes before custom
        assertTrue(s.indexOf("process > init") < s.indexOf("custom > snapshotTest"), s);

        assertThrows(IllegalArgumentException.class, () -> CustomStats.count("init", null, 1));
    }
}
