/*
 * Helpers for mapping numeric ids to values and lower-casing strings with a small cache.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.Locale;

@SuppressWarnings("unused")
public class Common {

    /**
     * Returns values[parsed], rejecting negative or too-large ids with InvalidObjectException.
     */
    public static <T> T enumFor(T[] values, long parsed) throws IOException {
        if (parsed < 0 || parsed >= values.length) throw new InvalidObjectException("Invalid id " + parsed + " for " + values[0].getClass().getSimpleName());
        return values[(int) parsed];
    }

    private static final String[][] TO_LOWER_CACHE = new String[2048][];

    public static String toLowerCase(String s) {
        if (s.length() > 64) return s.toLowerCase(Locale.ENGLISH);
        // Strings of up to 64 characters use a 2048-slot table indexed by the low 11 bits of their
        // hash; each slot keeps one string and its lower-case form, and a different string landing
        // in the same slot replaces it.
        int index = s.hashCode() & 2047;
        String[] cache = TO_LOWER_CACHE[index];
        if (cache != null && cache[0].equals(s)) return cache[1];
        String lc = s.toLowerCase(Locale.ENGLISH);
        cache = new String[]{s, lc};
        TO_LOWER_CACHE[index] = cache;
        return lc;
    }

}
