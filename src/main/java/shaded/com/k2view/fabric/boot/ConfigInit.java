/*
 * Loads config.ini from the "path" parameter or from the config directory, and starts
 * Configurator, exposing values in JMX when jmx is "true". The file is registered with
 * FileChangeMonitor so that edits run the Runnable Configurator returned. stop shuts down the
 * monitor before the configurator.
 */
package shaded.com.k2view.fabric.boot;

import java.io.File;
import java.util.Map;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.ini.Configurator;
import shaded.com.k2view.fabric.common.ini.FileChangeMonitor;

public class ConfigInit implements BootModule {

    private static final String CONFIG_INI = "config.ini";

    @Override
    public void start(BootContext context, Map<String, String> params) throws Exception {

        String path = params.get("path");
        File configFile = Util.isEmpty(path) ? Util.configDir().resolve(CONFIG_INI).toFile() : new File(path);

        // A bare "jmx" key parses to "" and so leaves JMX off.
        Runnable onChange = Configurator.start(configFile.getAbsolutePath(), "true".equalsIgnoreCase(params.get("jmx")));
        FileChangeMonitor.start();
        FileChangeMonitor.registerFile(configFile, onChange);
    }

    @Override
    public void stop(BootContext context) {
        FileChangeMonitor.stop();
        Configurator.stop();
    }


}
