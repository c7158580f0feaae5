/*
 * Contract for one boot module: start receives the shared context and parsed params, and stop
 * tears down.
 */
package shaded.com.k2view.fabric.boot;

import java.util.Map;

public interface BootModule {

    public void start(BootContext context, Map<String, String> params) throws Exception;

    public void stop(BootContext context);

}
