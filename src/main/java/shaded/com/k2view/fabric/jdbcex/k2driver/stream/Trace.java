/*
 * Tracing base for In and Out. When the FABRIC_JDBC_TRACE system property is "true", trace prints
 * each value with the elapsed time from this instance's stopwatch and the name prefix; arrays are
 * expanded with deepToString.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.stream;

import java.util.Arrays;
import java.util.function.LongSupplier;

import shaded.com.k2view.fabric.common.Time;

class Trace {
    static boolean TRACE = Boolean.getBoolean("FABRIC_JDBC_TRACE");
    LongSupplier stopWatch = Time.stopWatch();
    private final String name;

    Trace(String name) { this.name = name; }

    void trace(Object o) {
        if (TRACE) {
            if (o instanceof Object[]) o = Arrays.deepToString((Object[]) o);
            System.out.println(stopWatch.getAsLong() + " " + name + o);
        }
    }
}
