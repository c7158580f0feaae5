/*
 * Defines the logging interface used by the package, a console implementation and a test hook.
 * StdLog filters by level and prints an optional prefix with the time, thread, simple class name
 * and level. It substitutes {} placeholders itself. All StdLog output is serialized on Log.class,
 * so messages from different threads and instances do not interleave. logForTesting captures a
 * class's logging in memory.
 */
package shaded.com.k2view.fabric.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.Function;

import sun.misc.Unsafe;

/**
 * Log.a asks the current Provider. Replacing Provider.provider changes what later Log.a calls
 * return and what existing LogProxy instances bind to.
 */
public interface Log {
    static Log a(Class clazz) {
        return Provider.provider.apply(clazz);
    }

    class Provider {
        /**
         * Starts as LogProxy.PROVIDER; LogProxy compares against that reference to detect that
         * another provider was installed.
         */
        static public Function<Class, Log> provider = LogProxy.PROVIDER;
    }

    void error(String message);

    void error(String message, Object arg);

    void error(String message, Object arg1, Object arg2);

    void error(String message, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);

    void warn(String message);

    void warn(String message, Object arg);

    void warn(String message, Object arg1, Object arg2);

    void warn(String message, Object... args);

    void warn(Throwable e);

    void warn(String message, Throwable e);

    void info(String message);

    void info(String message, Object arg);

    void info(String message, Object arg1, Object arg2);

    void info(String message, Object... args);

    boolean isDebugEnabled();

    void debug(String message);

    void debug(String message, Object arg);

    void debug(String message, Object arg1, Object arg2);

    void debug(String message, Object... args);


    /**
     * Writes to a PrintStream. prefix controls the leading timestamp, thread, class and level
     * block. The shorter constructors default prefix to true and out to System.out.
     */
    class StdLog implements Log {
        private final PrintStream out;
        private final Level level;
        private final String className;
        private final boolean prefix;

        public StdLog(PrintStream out, Class clazz, boolean debug, boolean prefix) {
            this.out = out;
            // DEBUG lets every level through, while INFO drops debug calls.
            this.level = debug ? Level.DEBUG : Level.INFO;
            this.className = clazz.getSimpleName();
            this.prefix = prefix;
        }

        public StdLog(PrintStream out, Class clazz, boolean debug) {
            this(out, clazz, debug, true);
        }

        /**
         * Declaration order is severity order: ERROR 0, WARNING 1, INFO 2, DEBUG 3, and out
         * compares these ordinals.
         */
        public enum Level {
            ERROR, WARNING, INFO, DEBUG
        }

        public StdLog(Class clazz, boolean debug) {
            this(System.out, clazz, debug);
        }

        private void out(Level level, String format, Throwable e, Object... args) {
            // A message passes when its ordinal is at or below the threshold: WARNING (1) passes
            // an INFO (2) logger, and DEBUG (3) does not.
            if (level.ordinal() <= this.level.ordinal()) {
                // Holding the Log.class monitor prints each message, stack trace included, as one
                // block across all StdLog instances.
                synchronized (Log.class) {
                    syncOut(level, format, e, args);
                }
            }
        }

        private void syncOut(Level level, String format, Throwable e, Object[] args) {
            if (prefix) {
                out.print(Time.SIMPLE_LOCAL_FORMAT.apply(Time.now()));
                out.print(" <");
                out.print(Thread.currentThread().getName());
                out.print("> ");
                out.print(className);
                out.print(" ");
                out.print(level);
                out.print(": ");
            }
            if (format != null) {
                // With no args the message is printed as is, so a literal "{}" stays in the
                // output.
                if (args.length == 0) {
                    out.print(format);
                } else {
                    // When no Throwable was passed explicitly, a trailing Throwable argument
                    // becomes the exception. For example, warn("load {} failed", 7, ex) prints
                    // "load 7 failed - " and then ex's stack trace. The Throwable also stays in
                    // args for printFormat.
                    if ((e == null) && (args[args.length - 1] instanceof Throwable)) {
                        e = (Throwable) args[args.length - 1];
                    }
                    printFormat(format, args);
                }
                // The dash separates the message from the stack trace only when both are present.
                if (e != null) {
                    out.print(" - ");
                }
            }
            if (e != null) {
                e.printStackTrace(out);
            }
            // printStackTrace ends its last line itself, so this println leaves a blank line after
            // a trace. flush makes each message visible at once.
            out.println();
            out.flush();
        }

        /**
         * Replaces each "{}" with the next argument, left to right, and uses primed to remember a
         * pending '{'. Placeholders beyond the arguments print literally and unused arguments are
         * dropped, so "a{}b{}c" with [1] gives "a1b{}c".
         */
        private void printFormat(String format, Object[] args) {
            boolean primed = false;
            int cursor = 0;
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                if (primed) {
                    primed = false;
                    if (c == '}') {
                        if (cursor < args.length) {
                            out.print(args[cursor++]);
                        } else {
                            out.print("{}");
                        }
                        continue;
                    } else {
                        // A pending '{' not followed by '}' is printed before the current
                        // character is handled, so "{{}" with [x] gives "{x".
                        out.print('{');
                    }
                }
                if (c == '{') {
                    primed = true;
                } else {
                    out.print(c);
                }
            }
            // A format ending in '{' still prints that brace.
            if (primed) {
                out.print('{');
            }
        }

        @Override
        public void error(String message) {
            out(Level.ERROR, message, null);
        }

        @Override
        public void error(String message, Object arg) {
            out(Level.ERROR, message, null, arg);
        }

        @Override
        public void error(String message, Object arg1, Object arg2) {
            out(Level.ERROR, message, null, arg1, arg2);
        }

        @Override
        public void error(String message, Object... args) {
            // The array is passed on as the varargs array itself, so its elements fill the
            // placeholders one by one.
            out(Level.ERROR, message, null, args);
        }

        @Override
        public void error(Throwable e) {
            // A null format prints only the prefix and the stack trace, with no dash.
            out(Level.ERROR, null, e);
        }

        @Override
        public void error(String message, Throwable e) {
            out(Level.ERROR, message, e);
        }

        @Override
        public void warn(String message) {
            out(Level.WARNING, message, null);
        }

        @Override
        public void warn(String message, Object arg) {
            out(Level.WARNING, message, null, arg);
        }

        @Override
        public void warn(String message, Object arg1, Object arg2) {
            out(Level.WARNING, message, null, arg1, arg2);
        }

        @Override
        public void warn(String message, Object... args) {
            out(Level.WARNING, message, null, args);
        }

        @Override
        public void warn(Throwable e) {
            out(Level.WARNING, null, e);
        }

        @Override
        public void warn(String message, Throwable e) {
            out(Level.WARNING, message, e);
        }

        @Override
        public void info(String message) {
            out(Level.INFO, message, null);
        }

        @Override
        public void info(String message, Object arg) {
            out(Level.INFO, message, null, arg);
        }

        @Override
        public void info(String message, Object arg1, Object arg2) {
            out(Level.INFO, message, null, arg1, arg2);
        }


        @Override
        public void info(String message, Object... args) {
            out(Level.INFO, message, null, args);
        }

        @Override
        public boolean isDebugEnabled() {
            // True only for loggers built with debug set.
            return level == Level.DEBUG;
        }

        @Override
        public void debug(String message) {
            out(Level.DEBUG, message, null);
        }

        @Override
        public void debug(String message, Object arg) {
            out(Level.DEBUG, message, null, arg);
        }

        @Override
        public void debug(String message, Object arg1, Object arg2) {
            out(Level.DEBUG, message, null, arg1, arg2);
        }

        @Override
        public void debug(String message, Object... args) {
            out(Level.DEBUG, message, null, args);
        }
    }

    interface LogForTesting {
        void reset();
    }

    /**
     * Swaps clazz's static field named log for an INFO-level StdLog writing into memory, writing
     * the final field through sun.misc.Unsafe. toString returns the captured text, and reset
     * restores the previous logger. The swap is static, so it affects every thread logging through
     * that class.
     */
    static LogForTesting logForTesting(Class clazz) {
        return Util.rte(() -> {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The class must declare a static field named log; otherwise getDeclaredField throws
            // NoSuchFieldException.
            Field f = clazz.getDeclaredField("log");
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            // Writing through the static base and offset works even on a final field, which
            // Field.set refuses for static finals.
            Object base = unsafe.staticFieldBase(f);
            long offset = unsafe.staticFieldOffset(f);
            f.setAccessible(true);
            // The current logger is read before the swap so that reset can put it back.
            Log l = (Log) f.get(null);
            // The replacement has debug off and the default prefix, so debug calls are not
            // captured.
            unsafe.putObjectVolatile(base, offset, new Log.StdLog(new PrintStream(baos), clazz, false));
            return new Log.LogForTesting() {
                @Override
                public void reset() {
                    Util.rte(() -> {
                        unsafe.putObjectVolatile(base, offset, l);
                    });
                }

                @Override
                public String toString() {
                    // Decodes the captured bytes with the platform default charset.
                    return baos.toString();
                }
            };
        });
    }
}
