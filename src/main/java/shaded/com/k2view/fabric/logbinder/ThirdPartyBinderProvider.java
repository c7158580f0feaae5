package shaded.com.k2view.fabric.logbinder;

import java.util.function.Function;

import org.slf4j.LoggerFactory;

import shaded.com.k2view.fabric.common.Log;

/**
 * Log type THIRD_PARTY: logs through SLF4J to whatever binding the class path holds.
 */
public class ThirdPartyBinderProvider implements Function<Class, Log> {

    @Override
    public Log apply(Class clazz) {
        return new Slf4jLog(LoggerFactory.getLogger(clazz));
    }
}
