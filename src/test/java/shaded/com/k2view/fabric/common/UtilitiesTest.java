/*
 * Unit tests for shared helpers: JSON reading and writing features, zone-aware time parsing and
 * formatting, an LRU map with eviction callbacks, variable substitution in strings, cluster
 * keyspace naming, and the plain-stream logger and its test capture. Most cases build their own
 * objects. The system property set for substitution is cleared in finally, and the test-capture
 * case checks that Util's static log field is back in place afterwards.
 */
package shaded.com.k2view.fabric.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void jsonReadsIntegersAsLongAndAppliesFeatures() {
        // Whole JSON numbers come back as Long, fractions as Double, and arrays as lists that keep
        // their nulls. ONLY_DOUBLES turns the 3 into 3.0.
        Map<String, Object> m = Json.get().fromJson("{\"i\":3,\"d\":3.5,\"l\":[1,null]}");
        assertEquals(3L, m.get("i"));
        assertEquals(3.5, m.get("d"));
        assertEquals(Arrays.asList(1L, null), m.get("l"));
        assertEquals(3.0, Json.get(Json.Feature.ONLY_DOUBLES).<Map<String, Object>>fromJson("{\"i\":3}").get("i"));

        Map<String, Object> nulls = Util.map("a", null);
        // Without SERIALIZE_NULLS a null map value is left out, giving "{}". Without HTML_ESCAPE a
        // "<" stays literal. NaN is refused unless SUPPORT_DOUBLE_NAN is on, in which case it is
        // written as null.
        assertEquals("{}", Json.get().toJson(nulls));
        assertEquals("{\"a\":null}", Json.get(Json.Feature.SERIALIZE_NULLS).toJson(nulls));
        assertEquals("\"<\"", Json.get().toJson("<"));
        assertEquals("\"\\u003c\"", Json.get(Json.Feature.HTML_ESCAPE).toJson("<"));
        assertThrows(IllegalArgumentException.class, () -> Json.get().toJson(Double.NaN));
        assertEquals("[null,1.5]", Json.get(Json.Feature.SUPPORT_DOUBLE_NAN).toJson(Arrays.asList(Double.NaN, 1.5)));

        // Dates are UTC text by default, with seconds, millis and offset optional on reading.
        assertEquals("\"1970-01-01 00:00:01.000\"", Json.get().toJson(new Date(1000)));
        // "00:01" with no seconds reads as one minute after the epoch, 60,000 ms.
        // "01:00:00.000+0100" is 01:00 at one hour east of UTC, which is 0 ms.
        assertEquals(60_000L, Json.get().fromJson("\"1970-01-01 00:01\"", Date.class).getTime());
        assertEquals(0L, Json.get().fromJson("\"1970-01-01 01:00:00.000+0100\"", Date.class).getTime());
        assertNotEquals("\"1970-01-01 00:00:01.000\"", Json.get(Json.Feature.LOCAL_DATE).toJson(new Date(1000)));
    }

    @Test
    void timeParsesEachGranularityAndFormatsInItsZone() {
        Time.Zone tokyo = Time.Zone.of("Asia/Tokyo");
        // Tokyo is UTC+9, so 09:00 local time on 1970-01-01 is epoch 0. Coarser patterns take the
        // start of the period, so "1970-01-03" is 2 days, "1970-02" is 31 days and "1971" is 365
        // days in Tokyo terms, each taken as a Time.DAY multiple.
        assertEquals(0L, Time.parser("yyyy-MM-dd HH:mm", tokyo).applyAsLong("1970-01-01 09:00"));
        assertEquals(2L * Time.DAY, Time.parser("yyyy-MM-dd", tokyo).applyAsLong("1970-01-03"));
        assertEquals(31L * Time.DAY, Time.parser("yyyy-MM", tokyo).applyAsLong("1970-02"));
        assertEquals(365L * Time.DAY, Time.parser("yyyy", tokyo).applyAsLong("1971"));
        // SIMPLE_UTC_PARSE needs a time part, so a date alone fails to parse.
        assertThrows(DateTimeParseException.class, () -> Time.SIMPLE_UTC_PARSE.applyAsLong("1970-01-01"));

        assertEquals("1970-01-01 09:00", Time.formatter("yyyy-MM-dd HH:mm", tokyo).apply(0));
        // Formatting 1234 ms and parsing the text back gives 1234, so the simple UTC format keeps
        // milliseconds.
        assertEquals(1234L, Time.SIMPLE_UTC_PARSE.applyAsLong(Time.SIMPLE_UTC_FORMAT.apply(1234)));
        // "LOCAL" returns the shared Time.LOCAL instance, and an unknown zone id throws.
        assertSame(Time.LOCAL, Time.Zone.of("LOCAL"));
        assertThrows(RuntimeException.class, () -> Time.Zone.of("No/Such_Zone"));
    }

    @Test
    void lruEvictsLeastRecentlyUsedAndCallsBack() {
        AtomicInteger firstExceeded = new AtomicInteger();
        AtomicInteger max = new AtomicInteger(2);
        List<String> evicted = new ArrayList<>();
        // The maximum is read through a supplier, so setting max later takes effect on the next
        // insert. The second callback runs once across the evictions seen before the limit is
        // lowered. The third callback gets each evicted key and value.
        Map<String, Integer> lru = LRU.create(max::get, firstExceeded::incrementAndGet, (k, v) -> evicted.add(k + v));
        lru.put("a", 1);
        lru.put("b", 2);
        // Reading "a" makes it the most recent, so with a maximum of 2, inserting "c" evicts "b"
        // and inserting "d" evicts "a".
        lru.get("a");
        lru.put("c", 3);
        lru.put("d", 4);
        assertEquals(Arrays.asList("b2", "a1"), evicted);
        assertEquals(1, firstExceeded.get());

        // A lowered maximum trims the eldest before the next insert.
        max.set(1);
        // With the maximum at 1, inserting "e" evicts "c" and then "d", oldest first, leaving only
        // "e".
        lru.put("e", 5);
        assertEquals(Arrays.asList("b2", "a1", "c3", "d4"), evicted);
        assertEquals(Arrays.asList("e"), new ArrayList<>(lru.keySet()));
    }

    @Test
    void dynamicStringReplacesReferences() {
        // "$A" ends at "/", and "${...}" counts nested braces, so "a{b}" is one name. Both "$b"
        // and an unclosed "${C" are kept exactly as written.
        assertEquals("[A/b]", Util.dynamicString("$A/b", v -> "[" + v + "]"));
        assertEquals("x[A]y[B]", Util.dynamicString("x${A}y${B}", v -> "[" + v + "]"));
        assertEquals("[a{b}]", Util.dynamicString("${a{b}}", v -> "[" + v + "]"));
        assertEquals("a$b ${C", Util.dynamicString("a$b ${C", v -> "[" + v + "]"));

        System.setProperty("UTILITIES_TEST_VAR", "v");
        try {
            // The one-argument form looks names up in system properties, and an unset name becomes
            // empty text.
            assertEquals("v-", Util.dynamicString("${UTILITIES_TEST_VAR}-${UTILITIES_TEST_UNSET}"));
        } finally {
            System.clearProperty("UTILITIES_TEST_VAR");
        }
    }

    @Test
    void clusterInitSuffixesKeyspacesAndRefusesSpecialCharacters() {
        // The id is lowercased and appended after an underscore to both keyspace names. A
        // hyphenated id or an empty one throws, and the failed calls leave the "prod_1" suffix in
        // place.
        ClusterUtil.init("Prod_1");
        assertEquals("k2auth_prod_1", ClusterUtil.getAuthKeyspace());
        assertThrows(RuntimeException.class, () -> ClusterUtil.init("bad-id"));
        assertThrows(RuntimeException.class, () -> ClusterUtil.init(""));
        assertEquals("k2system_prod_1", ClusterUtil.getCdbmsKeyspace());
    }

    @Test
    void stdLogFormatsLevelsArgsAndThrowables() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With these arguments, each line ends its prefix with the thread name in angle brackets,
        // then the simple class name and the level. Debug lines are not written.
        Log log = new Log.StdLog(new PrintStream(bytes), UtilitiesTest.class, false);
        // The one argument fills only the first "{}". The second "{}" and the unclosed "{" stay
        // literal.
        log.info("a {} b {} c { d", 1);
        log.debug("dropped");
        String line = bytes.toString();
        assertTrue(line.endsWith(" <" + Thread.currentThread().getName() + "> UtilitiesTest INFO: a 1 b {} c { d" + System.lineSeparator()), line);

        bytes.reset();
        // With these arguments, lines hold only the message, and debug lines are written.
        Log plain = new Log.StdLog(new PrintStream(bytes), UtilitiesTest.class, true, false);
        plain.debug("{}");
        // A throwable passed as the last argument both fills a "{}" and is appended after " - ",
        // with its stack trace on the following lines.
        plain.warn("x {} {}", 1, new IllegalStateException("boom"));
        plain.info("open {} {", 1);
        String text = bytes.toString();
        String[] lines = text.split(System.lineSeparator());
        assertEquals("{}", lines[0]);
        assertEquals("x 1 java.lang.IllegalStateException: boom - java.lang.IllegalStateException: boom", lines[1]);
        assertTrue(lines[2].trim().startsWith("at "), lines[2]);
        assertTrue(text.endsWith(System.lineSeparator() + "open 1 {" + System.lineSeparator()), text);
    }

    @Test
    void logForTestingCapturesAClassLogAndResets() throws Exception {
        // Reads Util's private static log field so the test can check that reset puts the original
        // logger back after logForTesting swapped it.
        Field f = Util.class.getDeclaredField("log");
        f.setAccessible(true);
        Object before = f.get(null);
        Log.LogForTesting captured = Log.logForTesting(Util.class);
        // safeExecution catches the exception and logs it as a warning through Util's log, which
        // is the captured one while the swap is in place.
        Util.safeExecution(() -> {
            throw new IllegalStateException("swapped");
        });
        captured.reset();
        assertTrue(captured.toString().contains(" Util WARNING: Got exception: swapped"), captured.toString());
        assertSame(before, f.get(null));
    }

    @Test
    void intIteratorEndsWithoutCallingPastTheLimit() {
        AtomicInteger calls = new AtomicInteger();
        // The function is called with indexes 0 up to limit minus 1. hasNext at the end does not
        // call it, so exactly 2 calls are made.
        Iterator<Integer> it = new IntIterator<>(i -> {
            calls.incrementAndGet();
            return i;
        }, 2);
        assertEquals(0, it.next());
        assertEquals(1, it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        assertEquals(2, calls.get());

        Iterator<String> array = new ArrayIterator<>(new String[]{"x"});
        assertEquals("x", array.next());
        assertThrows(NoSuchElementException.class, array::next);
    }
}
