/*
 * A Log that forwards every call to a delegate chosen lazily. While Log.Provider.provider is still
 * this class's PROVIDER, calls go to a private StdLog on System.out at INFO level. On the first
 * call after another provider is installed, the proxy fetches that provider's logger for its class
 * and keeps it from then on. Loggers obtained before a provider is installed therefore still
 * switch over later.
 */
package shaded.com.k2view.fabric.common;

import java.util.function.Function;
import java.util.function.Supplier;

public class LogProxy implements Log {

    /**
     * Default provider; the delegate check compares Log.Provider.provider against this exact
     * reference.
     */
    static final Function<Class, Log> PROVIDER = LogProxy::new;

    /**
     * Not final, because it is replaced by a constant supplier once the proxy binds.
     */
    private Supplier<Log> log;

    LogProxy(Class clazz) {
        StdLog stdLog = new StdLog(clazz, false);

        // Uses the standard log until another provider is installed, then binds to it once
        this.log = () -> {
            // The comparison is by reference, so any other function object counts as installed.
            // The check repeats on every call until it succeeds.
            if (Provider.provider != PROVIDER)
            {
                Log l = Log.a(clazz);
                // From here on, later provider changes, even a reset to PROVIDER, no longer affect
                // this proxy.
                this.log = () -> l;
                return l;
            } else {
                return stdLog;
            }
        };
    }


    private Log logger() {
        // Every forwarding method goes through here, so any call, isDebugEnabled included, can
        // trigger the one-time binding.
        return this.log.get();
    }

    @Override
    public void error(String message) {
        logger().error(message);
    }

    @Override
    public void error(String message, Object arg) {
        logger().error(message, arg);
    }

    @Override
    public void error(String message, Object arg1, Object arg2) {
        logger().error(message, arg1, arg2);
    }

    @Override
    public void error(String message, Object... args) {
        logger().error(message, args);
    }

    @Override
    public void error(Throwable e) {
        logger().error(e);
    }

    @Override
    public void error(String message, Throwable e) {
        logger().error(message, e);
    }

    @Override
    public void warn(String message) {
        logger().warn(message);
    }

    @Override
    public void warn(String message, Object arg) {
        logger().warn(message, arg);
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        logger().warn(message, arg1, arg2);
    }

    @Override
    public void warn(String message, Object... args) {
        logger().warn(message, args);
    }

    @Override
    public void warn(Throwable e) {
        logger().warn(e);
    }

    @Override
    public void warn(String message, Throwable e) {
        logger().warn(message, e);
    }

    @Override
    public void info(String message) {
        logger().info(message);
    }

    @Override
    public void info(String message, Object arg) {
        logger().info(message, arg);
    }

    @Override
    public void info(String message, Object arg1, Object arg2) {
        logger().info(message, arg1, arg2);
    }

    @Override
    public void info(String message, Object... args) {
        logger().info(message, args);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger().isDebugEnabled();
    }

    @Override
    public void debug(String message) {
        logger().debug(message);
    }

    @Override
    public void debug(String message, Object arg) {
        logger().debug(message, arg);
    }

    @Override
    public void debug(String message, Object arg1, Object arg2) {
        logger().debug(message, arg1, arg2);
    }

    @Override
    public void debug(String message, Object... args) {
        logger().debug(message, args);
    }
}
