/*
 * Formats a long for StatsSnapshot's HTML view according to what the stat measures.
 */
package shaded.com.k2view.fabric.common.stats;

import java.text.SimpleDateFormat;

import shaded.com.k2view.fabric.common.Time;

abstract class Unit {
    abstract String toString(long value);
    static Unit bytes = new Unit() {
        String toString(long value) {
            // Below 100000 it shows bytes, below 10000000 units of 1024 labelled KB, and above
            // that units of 1048576 labelled MB. So 150000 gives "146 KB" and 20000000 gives "19
            // MB".
            if (value < 100 * 1000)
                return value + " B";
            else if (value < 10 * 1000 * 1000)
                return value / 1024 + " KB";
            else
                return value / (1024 * 1024) + " MB";
        }
    };

    static Unit duration = new Unit() {
        String toString(long ms) {
            // A negative value, such as since on a never-hit leaf, prints as empty. Otherwise it
            // prints hours:minutes:seconds.millis.
            return ms < 0 ? "" : String.format("%d:%02d:%02d.%03d",
                    ms / Time.HOUR,
                    ms % Time.HOUR / Time.MINUTE,
                    ms % Time.MINUTE / Time.SECOND,
                    ms % Time.SECOND
            );
        }
    };

    static Unit time = new Unit() {
        String toString(long value) {
            // A timestamp of 0 means the leaf was never hit or was reset, and it prints as empty.
            return value == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz").format(value);
        }
    };

    static Unit count = new Unit() {
        String toString(long value) {
            return Long.toString(value);
        }
    };
}
