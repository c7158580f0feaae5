/*
 * Checks that LogInit rebinds Log.a, first to the LOGBACK type and then to the THIRD_PARTY type.
 * Console text is captured by swapping System.out, and SLF4J events are captured by a ListAppender
 * on the logback root logger. Log.Provider.provider and System.out are saved first and restored in
 * finally, because both are process-wide and other tests share them.
 */
package shaded.com.k2view.fabric.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import shaded.com.k2view.fabric.common.Log;

class LogInitTest {

    @Test
    void logbackAndThirdPartyTypesLogThroughSlf4j() throws Exception {
        Function<Class, Log> previous = Log.Provider.provider;
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            // The stream is swapped before LogInit starts and has autoflush on, so the info line
            // is already in the buffer when the assertion reads it.
            System.setOut(new PrintStream(console, true));
            new LogInit().start(null, Map.of("type", "LOGBACK"));
            Log.a(LogInitTest.class).info("via {}", "logback");
            assertTrue(console.toString().contains("INFO") && console.toString().contains("LogInitTest -- via logback"), console.toString());

            ListAppender<ILoggingEvent> events = new ListAppender<>();
            // A ListAppender records nothing until it is started. Attaching it to the root logger
            // catches events from any class logger that reaches root.
            events.start();
            ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(events);
            new LogInit().start(null, Map.of("type", "THIRD_PARTY"));
            Log.a(LogInitTest.class).warn(new IllegalStateException("via slf4j"));
            // A warn given only a throwable shows up with the exception's message as its text. The
            // logger name is the class passed to Log.a, which ThirdPartyBinderProvider hands to
            // LoggerFactory.getLogger.
            assertEquals("via slf4j", events.list.get(0).getFormattedMessage());
            assertEquals(LogInitTest.class.getName(), events.list.get(0).getLoggerName());
        } finally {
            System.setOut(out);
            Log.Provider.provider = previous;
        }
    }
}
