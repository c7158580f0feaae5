/*
 * Adapts the Log interface to an SLF4J Logger by forwarding each call to the SLF4J method of the
 * same level with the same arguments. The logger is fixed at construction and is the only state.
 * Messages with arguments use SLF4J's {} placeholders, which are filled from the arguments in
 * order.
 */
package shaded.com.k2view.fabric.logbinder;

import org.slf4j.Logger;

import shaded.com.k2view.fabric.common.Log;

/**
 * A Log that writes through an SLF4J logger. Throwables given alone are logged with their message.
 */
class Slf4jLog implements Log {
    private final Logger logger;

    Slf4jLog(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(String message, Object arg) {
        logger.error(message, arg);
    }

    @Override
    public void error(String message, Object arg1, Object arg2) {
        logger.error(message, arg1, arg2);
    }

    @Override
    public void error(String message, Object... args) {
        // The Object[] is passed as SLF4J's varargs array, so its elements fill the placeholders
        // one by one.
        logger.error(message, args);
    }

    @Override
    public void error(Throwable e) {
        // The throwable's own message becomes the log text, and the throwable is also passed, so
        // its stack trace is logged with it.
        logger.error(e.getMessage(), e);
    }

    @Override
    public void error(String message, Throwable e) {
        logger.error(message, e);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void warn(String message, Object arg) {
        logger.warn(message, arg);
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        logger.warn(message, arg1, arg2);
    }

    @Override
    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    @Override
    public void warn(Throwable e) {
        // This is the same as error(Throwable), at warn level.
        logger.warn(e.getMessage(), e);
    }

    @Override
    public void warn(String message, Throwable e) {
        logger.warn(message, e);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void info(String message, Object arg) {
        logger.info(message, arg);
    }

    @Override
    public void info(String message, Object arg1, Object arg2) {
        logger.info(message, arg1, arg2);
    }

    @Override
    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    @Override
    public boolean isDebugEnabled() {
        // Lets callers skip building costly debug arguments when debug output is off.
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(String message) {
        logger.debug(message);
    }

    @Override
    public void debug(String message, Object arg) {
        logger.debug(message, arg);
    }

    @Override
    public void debug(String message, Object arg1, Object arg2) {
        logger.debug(message, arg1, arg2);
    }

    @Override
    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }
}
