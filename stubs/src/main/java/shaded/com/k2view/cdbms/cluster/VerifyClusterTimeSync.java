/*
 * Stand-in for the platform's cluster time check, which is not part of this code base: a boot module that starts
 * and stops doing nothing.
 */
package shaded.com.k2view.cdbms.cluster;

import shaded.com.k2view.cdbms.boot.StandInModule;

public class VerifyClusterTimeSync extends StandInModule {
}
