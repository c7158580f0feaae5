/*
 * Stand-in for the platform's Cassandra driver, which is not part of this code base: a boot module that starts
 * and stops doing nothing.
 */
package shaded.com.k2view.cdbms.boot;

public class CassandraClusterStart extends StandInModule {
}
