package shaded.com.k2view.fabric.common.stats;

/**
 * The process's own stats entries. Each constant is the entry of its name, shown in its category
 * with its types, and values shown in its unit. Custom entries may not take these names.
 */
public enum Stats {
    init(StatsCategory.process, "The boot states of this process, one key per state", Unit.count,
            StatsType.count, StatsType.timestamp, StatsType.since),
    customStats(StatsCategory.custom, "User defined statistics", Unit.count, StatsType.values());

    final StatsCategory category;
    final String info;
    final Unit unit;
    final StatsType[] types;

    Stats(StatsCategory category, String info, Unit unit, StatsType... types) {
        this.category = category;
        this.info = info;
        this.unit = unit;
        this.types = types;
    }

    /**
     * Counts one under the key, and on the entry's total.
     */
    public void hit(String key) {
        StatsNode.get(this).hit(key, 1);
    }
}
