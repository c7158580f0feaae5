/*
 * Drives custom statistics through their public calls and reads them back through the platform
 * MBean server, using the object name and attribute that the JMX listing gives for each stat line.
 * A settable clock makes the measured duration exact. A second test checks that group and key
 * names are HTML-escaped in the HTML snapshot.
 */
package shaded.com.k2view.fabric.common.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import shaded.com.k2view.fabric.common.Time;

class CustomStatsTest {

    // reads the attribute through the key that asJmx hands out for the line
    private static Object jmx(String line) throws Exception {
        // MULTILINE lets ^ and $ match at each line of the listing; group 1 is the object name and
        // group 2 the attribute.
        Matcher m = Pattern.compile("^fabric/" + line + ", jmx\\[\"([^\"]+)\",\"([^\"]+)\"]$", Pattern.MULTILINE)
                .matcher(StatsSnapshot.asJmx());
        assertTrue(m.find(), line);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        return mbs.getAttribute(new ObjectName(m.group(1)), m.group(2));
    }

    @Test
    void durationCountAndResetReachTheJmxBeans() throws Exception {
        AtomicLong now = new AtomicLong(1000);
        Time.setNowSupplier(now::get);
        try (CustomStats.Stopwatch ignored = CustomStats.duration("cfgStats", "d")) {
            now.addAndGet(40);
        } finally {
            // Restored in finally so a failure inside the stopwatch cannot leave later code on the
            // fake clock.
            Time.setNowSupplier(System::currentTimeMillis);
        }
        CustomStats.count("cfgStats", "k", 3);
        CustomStats.count("cfgStats", "k", 6);
        assertEquals(40L, jmx("custom cfgStats d last"));
        assertEquals(2L, jmx("custom cfgStats k count"));
        // Counts of 3 and 6 give 9 over 2 samples, reported as the whole number 4.
        assertEquals(4L, jmx("custom cfgStats k average"));
        // The group count of 3 is the one duration sample plus the two counts of k.
        assertEquals(3L, jmx("custom cfgStats count"));

        // totalLast 46 is the last duration 40 plus the last count 6 of k; resetting k leaves 40.
        assertEquals(46L, jmx("custom cfgStats totalLast"));
        CustomStats.reset("cfgStats", "k");
        assertEquals(0L, jmx("custom cfgStats k count"));
        assertEquals(40L, jmx("custom cfgStats totalLast"));
        assertEquals(1L, jmx("custom cfgStats d count"));
        // A null key resets the whole group, the duration included.
        CustomStats.reset("cfgStats", null);
        assertEquals(0L, jmx("custom cfgStats d count"));
        assertEquals(0L, jmx("custom cfgStats count"));

        // the printed name is the one registered, though the key holds a space and a colon
        CustomStats.count("cfgStats", "k 1:x", 7);
        assertEquals(1L, jmx("custom cfgStats k 1:x count"));
    }

    @Test
    void htmlEscapesNames() {
        CustomStats.count("cfg<b>&'\"", "<k>", 1);
        String html = StatsSnapshot.asHtml();
        assertTrue(html.contains("<div class=\"stats\"><div>cfg&lt;b&gt;&amp;&#39;&quot;</div>"), html);
        assertTrue(html.contains("<div class=\"stats-leaf\"><div>&lt;k&gt;</div></div>"), html);
        assertTrue(!html.contains("<b>") && !html.contains("<k>"), html);
    }
}
