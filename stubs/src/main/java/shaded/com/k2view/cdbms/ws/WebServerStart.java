/*
 * Stand-in for the platform's web server, which is not part of this code base: a boot module that starts
 * and stops doing nothing.
 */
package shaded.com.k2view.cdbms.ws;

import shaded.com.k2view.cdbms.boot.StandInModule;

public class WebServerStart extends StandInModule {
}
