package shaded.com.k2view.fabric.logbinder;

import java.util.function.Function;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;

/**
 * Log type LOGBACK: logs through a logback logger context of its own, configured as logback
 * configures itself (logback.xml, else its default console layout).
 */
public class LogbackBinderProvider implements Function<Class, Log> {
    private final LoggerContext context = new LoggerContext();

    public LogbackBinderProvider() {
        context.setMDCAdapter(new LogbackMDCAdapter());
        Util.rte(() -> new ContextInitializer(context).autoConfig());
        context.start();
    }

    @Override
    public Log apply(Class clazz) {
        return new Slf4jLog(context.getLogger(clazz));
    }
}
