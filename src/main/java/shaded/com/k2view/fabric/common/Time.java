/*
 * Supplies a process-wide clock, zone handles, and pattern-based parsers and formatters that work
 * in epoch milliseconds, plus stopwatches for measuring elapsed time. now() and stopWatch() read
 * one replaceable supplier, so a test clock set through setNowSupplier affects both. Static fields
 * initialize in textual order, so LOCAL captures the JVM's original default zone before the static
 * block may switch the whole process default to UTC. The SIMPLE_* parsers and formatters are built
 * last, after that switch.
 */
package shaded.com.k2view.fabric.common;

import java.io.Serializable;
import java.time.Instant;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;
import java.util.function.ToLongFunction;

@SuppressWarnings("WeakerAccess")
public class Time {
    /**
     * Values are milliseconds; DAY is 86,400,000, which still fits in an int.
     */
    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * SECOND;
    public static final int HOUR = 60 * MINUTE;
    public static final int DAY = 24 * HOUR;

    private static final String SIMPLE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private Time() {
        // hides from public use
    }

    /**
     * Mutable shared state read by now() and by every stopwatch created through stopWatch().
     */
    private static LongSupplier nowSupplier = System::currentTimeMillis;

    /**
     * Takes effect for all later now() calls, including stopwatches already created, which keep
     * their start value but then read the new supplier.
     */
    public static void setNowSupplier(LongSupplier nowSupplier) {
        Time.nowSupplier = nowSupplier;
    }

    @SuppressWarnings("TypeMayBeWeakened")
    public static long now() {
        return nowSupplier.getAsLong();
    }

    public static class Zone implements Serializable {
        private final ZoneId zoneId;

        private Zone(ZoneId zid) {
            this.zoneId = zid;
        }

        public static final String LOCAL_ID = "Local";

        public static Zone of(String zone) {
            // "local" in any letter case returns the shared LOCAL instance; any other text goes to
            // ZoneId.of, which throws on an unknown id.
            return LOCAL_ID.equalsIgnoreCase(zone) ? LOCAL : new Zone(ZoneId.of(zone));
        }

        @Override
        public String toString() {
            // LOCAL prints the system zone id here, not the word "Local".
            return zoneId.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Zone zone = (Zone) o;
            return Util.eq(zoneId, zone.zoneId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(zoneId);
        }

        public ZoneId zoneId() {
            return zoneId;
        }

        public TimeZone timezone() {
            return TimeZone.getTimeZone(zoneId);
        }
    }

    /**
     * Cheap parser. The results can be either an instant, or day, month or year granularity
     */
    @SuppressWarnings("ConstantConditions")
    public static ToLongFunction<String> parser(String format, Zone zone) {
        // The zone lets patterns without an offset still resolve to an instant; it also fixes the
        // zone of formatted output.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(format).withZone(zone.zoneId);

        return (String date) -> {
            TemporalAccessor p = dtf.parse(date);
            // Checks run from finest to coarsest: a date with time gives an exact instant;
            // otherwise the result is the start of the day, month or year in epoch days times DAY,
            // which is midnight UTC regardless of zone. For example, "1970-01-02" with pattern
            // yyyy-MM-dd gives 86,400,000.
            if (p.isSupported(ChronoField.INSTANT_SECONDS))
                return p.query(Instant::from).toEpochMilli();
            if (p.isSupported(ChronoField.EPOCH_DAY))
                return p.getLong(ChronoField.EPOCH_DAY) * DAY;
            if (p.isSupported(ChronoField.MONTH_OF_YEAR)) {
                // A pattern with month but no day, such as yyyy-MM, lands on day 1 of that month.
                YearMonth ym = p.query(YearMonth::from);
                return ym.atDay(1).toEpochDay() * DAY;
            }
            // Only a year is left, so the result is 1 January of that year; a parse lacking a year
            // fails here.
            Year year = p.query(Year::from);
            return year.atDay(1).toEpochDay() * DAY;
        };
    }

    public static LongFunction<String> formatter(String format, Zone zone) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(format).withZone(zone.zoneId);

        return (long timestamp) -> dtf.format(Instant.ofEpochMilli(timestamp));
    }

    /**
     * Measures through now(), so a replaced clock supplier also drives it.
     */
    public static LongSupplier stopWatch() {
        long start = now();
        return new LongSupplier() {
            @Override
            public long getAsLong() {
                return now() - start;
            }

            @Override
            public String toString() {
                return Long.toString(getAsLong());
            }
        };
    }

    /**
     * Uses System.nanoTime rather than the replaceable supplier, so it is unaffected by
     * setNowSupplier.
     */
    public static LongSupplier stopWatchNano() {
        long start = System.nanoTime();
        return new LongSupplier() {
            @Override
            public long getAsLong() {
                return System.nanoTime() - start;
            }

            @Override
            public String toString() {
                long l = getAsLong();
                // Splits nanoseconds into whole milliseconds and a six-digit fraction: 1,234,567
                // becomes "1.234567ms".
                return l / 1_000_000 + "." + String.format("%06d", l % 1_000_000) + "ms";
            }
        };
    }

    /**
     * Must be assigned before the static block below, or it would capture UTC instead of the
     * machine's zone.
     */
    public final static Zone LOCAL = new Zone(ZoneId.systemDefault());
    public final static Zone UTC = Zone.of("UTC");

    static {
        // Unless FABRIC_LOCAL_TIMEZONE (system property first, then environment) is "true", the
        // JVM-wide default TimeZone becomes UTC, which changes every other default-zone date
        // handling in the process.
        if (!"true".equalsIgnoreCase(Util.env("FABRIC_LOCAL_TIMEZONE")))
            TimeZone.setDefault(UTC.timezone());
    }

    public final static LongFunction<String> SIMPLE_UTC_FORMAT = formatter(SIMPLE_DATETIME_FORMAT, Time.UTC);
    public final static LongFunction<String> SIMPLE_LOCAL_FORMAT = formatter(SIMPLE_DATETIME_FORMAT, Time.LOCAL);
    public final static ToLongFunction<String> SIMPLE_UTC_PARSE = parser(SIMPLE_DATETIME_FORMAT, Time.UTC);
    public final static ToLongFunction<String> SIMPLE_LOCAL_PARSE = parser(SIMPLE_DATETIME_FORMAT, Time.LOCAL);
}
