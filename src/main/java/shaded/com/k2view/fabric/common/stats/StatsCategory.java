/*
 * Display groups; declaration order sets the order StatsSnapshot prints categories.
 */
package shaded.com.k2view.fabric.common.stats;

enum StatsCategory {
    process,
    actions,
    transactions,
    resources,
    mdb,
    iidFinder,
    custom
}
