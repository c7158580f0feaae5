/*
 * Stand-in for the platform's jobs system, which is not part of this code base: a boot module that starts
 * and stops doing nothing.
 */
package shaded.com.k2view.cdbms.jobs;

import shaded.com.k2view.cdbms.boot.StandInModule;

public class JobsSystemStart extends StandInModule {
}
