/*
 * Stand-in for the platform's logical unit types, which is not part of this code base: a boot module that starts
 * and stops doing nothing.
 */
package shaded.com.k2view.cdbms.boot;

public class LUTypesStart extends StandInModule {
}
