/*
 * Stand-in: the base of the plain stand-ins for the platform's boot modules that are not part of
 * this code base. Each starts and stops doing nothing, so that Boot runs with them listed.
 */
package shaded.com.k2view.cdbms.boot;

import java.util.Map;

import shaded.com.k2view.fabric.boot.BootContext;
import shaded.com.k2view.fabric.boot.BootModule;

public abstract class StandInModule implements BootModule {

    @Override
    public void start(BootContext context, Map<String, String> params) {
    }

    @Override
    public void stop(BootContext context) {
    }
}
