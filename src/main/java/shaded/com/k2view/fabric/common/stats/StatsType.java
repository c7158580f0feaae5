/*
 * Kinds of value a leaf reports. The constant names are also the JMX attribute names, parsed back
 * by StatsLeaf.value(String), so renaming one changes the published attribute.
 */
package shaded.com.k2view.fabric.common.stats;

enum StatsType {
    count("The number of times this event has occured"),
    total("The accumulated total of this event value"),
    last("The last value for this event"),
    average("The average of this event value since the process was launched"),
    timestamp("The time, in miliseconds since 1970-1-1 00:00 UTC, this event last occured"),
    since("Time in miliseconds since the event last occured"),
    totalLast("The total of the last value of all sub nodes");

    final String info;

    StatsType(String info) {
        this.info = info;
    }
}
