/*
 * Installs the process-wide log provider chosen by the "type" parameter. STD and STDDEBUG build
 * Log.StdLog with the flag false and true respectively. The other types reflectively load a binder
 * class that must be a Function. This module runs first in the boot order, and stop does nothing.
 */
package shaded.com.k2view.fabric.boot;

import java.util.Map;
import java.util.function.Function;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;

public class LogInit implements BootModule {

    public enum LogType {
        STD(null),
        STDDEBUG(null),
        LOGBACK("shaded.com.k2view.fabric.logbinder.LogbackBinderProvider"),
        THIRD_PARTY("shaded.com.k2view.fabric.logbinder.ThirdPartyBinderProvider");

        private final String className;

        LogType(String className) {
            this.className = className;
        }
    }



    @SuppressWarnings("unchecked")
    @Override
    public void start(BootContext context, Map<String, String> params) throws Exception {

        // A missing type falls back to STD.
        String typeStr = params.get("type") == null ? "STD" : params.get("type");
        LogType type = Util.parseEnum(LogType.class, typeStr);

        switch (type) {
            case STDDEBUG:
                Log.Provider.provider = (loggerClass) -> new Log.StdLog(loggerClass, true);
                break;
            case STD:
                Log.Provider.provider = (loggerClass) -> new Log.StdLog(loggerClass, false);
                break;
            // LOGBACK and THIRD_PARTY need a public no-argument constructor. A load or cast
            // failure propagates and fails the Log stage.
            default:
                Log.Provider.provider = (Function) Class.forName(type.className).getConstructor().newInstance();
        }

    }

    /**
     * The installed provider stays in place after stop.
     */
    @Override
    public void stop(BootContext context) {
    }


}
