/*
 * Stand-in for the platform's session provider, which is not part of this code base: a boot module that starts
 * and stops doing nothing.
 */
package shaded.com.k2view.fabric.session;

import shaded.com.k2view.cdbms.boot.StandInModule;

public class FabricBoot extends StandInModule {
}
