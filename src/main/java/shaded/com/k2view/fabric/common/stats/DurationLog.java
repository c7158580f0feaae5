/*
 * Writes a warning when a measured duration reaches a threshold set per Stats constant. The single
 * instance parses the fabricdb DURATION_LOG_THRESHOLD setting when the class loads.
 * DurationLogConfig.afterReload passes in each reloaded value, and updateConfig replaces all
 * thresholds each time. logIfNeeded is the check made for each measurement.
 */
package shaded.com.k2view.fabric.common.stats;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.ini.Configurator;
import shaded.com.k2view.fabric.common.ini.Settings;

class DurationLog {
    private static Log log = Log.a(DurationLog.class);

    static final DurationLog instance = new DurationLog();

    @Settings.section("fabricdb")
    public static class DurationLogConfig extends Settings {
        @Settings.description("Threshold for logging duration statistics in milliseconds. 0 means turned off.\n" +
                "ALL is the default for all statistics, individual duration stats can be set with comma as a delimiter.\n" +
                "Example: ALL:60000,webserviceCalls:1000,mdbWriteLockDuration:5000")
        private String DURATION_LOG_THRESHOLD = "ALL:0";

        @Override
        protected void afterReload(Set<String> updatedFields) {
            instance.updateConfig(DURATION_LOG_THRESHOLD);
        }
    }

    private AtomicLong defaultThreshold = new AtomicLong();
    private Map<Stats, Long> statsThreshold = new ConcurrentHashMap<>();

    private DurationLog() {
        updateConfig(Configurator.load(DurationLogConfig.class).DURATION_LOG_THRESHOLD);
    }

    /**
     * Parses comma-separated name:millis pairs. For example "ALL:60000,webserviceCalls:1000" sets
     * the default to 60000 and webserviceCalls to 1000. Names not in the string fall back to the
     * default, which stays 0 (off) when ALL is absent.
     */
    void updateConfig(String durationLogThreshold) {
        defaultThreshold.set(0);
        statsThreshold.clear();

        for (String entry : durationLogThreshold.split(",")) {
            String[] kv = entry.split(":", 2);
            try {
                String k = kv[0].trim();
                long v = Long.parseLong(kv[1]);
                if (Util.eq(k, "ALL")) {
                    defaultThreshold.set(v);
                } else {
                    statsThreshold.put(Util.parseEnum(Stats.class, kv[0].trim()), v);
                }
            } catch (Exception e) {
                log.error(entry + "\n" + e, e);
            }
        }

        log.info("Logging duration threshold default={}, overrides: {}", defaultThreshold, statsThreshold);
    }

    void logIfNeeded(Stats stats, String key, long millis) {
        Long override = statsThreshold.get(stats);
        // An override wins even when it is 0. So "ALL:5000,X:0" turns off logging only for X, and
        // every other stat keeps the 5000 ms default.
        long threshold = override == null ? defaultThreshold.get() : override;

        if (threshold > 0) {
            // The comparison is inclusive: with threshold 1000, a duration of exactly 1000 ms is
            // logged.
            if (millis >= threshold)
                log.warn("Duration threshold - {} {} {}ms ", stats, key == null ? "" : key, millis);
        }
    }
}
