/*
 * Static helpers shared across the program: null and empty checks, daemon thread start and join,
 * exception wrapping and suppression, ${name} substitution, stream copying, directory lookup, byte
 * concatenation and a memory summary. Lookups of settings go through env, which prefers a JVM
 * system property over an environment variable; dynamicString and the directory methods depend on
 * it. Every helper that swallows a Throwable calls checkInterrupt, so a caught
 * InterruptedException leaves the thread's interrupt flag set again.
 */
package shaded.com.k2view.fabric.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("WeakerAccess")
public class Util {

    private static final Log log = Log.a(Util.class);
    private static final String CONF_DIR = "FABRIC_CONF";
    private static final String HOME_DIR = "FABRIC_HOME";
    private static final String ROOT_DIR = "ROOTDIR";
    /**
     * Chunk size in bytes (4096) used by drain.
     */
    private static final int DRAIN_BUFFER_SIZE = 4 * 1024;

    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Substitutes only for null; an empty string or zero is kept.
     */
    public static <T> T def(T val, T def) {
        return val == null ? def : val;
    }

    public static Thread thread(Runnable runnable) {
        // Names the thread after the runnable's class; for an anonymous class the simple name is
        // empty.
        return thread(runnable.getClass().getSimpleName(), runnable);
    }

    public static Thread thread(String name, Runnable runnable) {
        // Any Throwable from the task is logged and ends the thread quietly; the daemon flag keeps
        // it from holding the JVM open, and the thread is already running when returned.
        Thread t = new Thread(() -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                log.error(e);
            }
        });
        t.setDaemon(true);
        t.setName(name);
        t.start();
        return t;
    }

    public static boolean join(Thread thread, int timeout) {
        // Waits up to timeout ms (0 waits indefinitely under Thread.join). A thread still alive is
        // reported with its current stack and yields false; an interrupted join is logged by
        // safeExecution and also yields false.
        return Util.<Boolean>safeExecution(() -> {
            thread.join(timeout);
            if (thread.isAlive()) {
                StringBuilder sb = new StringBuilder("Failed to join " + thread.getName());
                for (StackTraceElement frame : thread.getStackTrace()) {
                    sb.append("\n   ").append(frame);
                }
                log.error(sb.toString());
                return false;
            }
            return true;
        }).orElse(false);
    }

    public static <T extends AutoCloseable> T safeClose(T closeable) {
        // Clears the interrupt flag before close so the close is not cut short by a pending
        // interrupt; the finally block restores the flag if it was set.
        boolean isInterrupted = Thread.interrupted();
        try {
            if (closeable != null) closeable.close();
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.warn("Error while trying to safeClose", e);
            checkInterrupt(e);
        } finally {
            if (isInterrupted && !Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
            }
        }
        return closeable;
    }

    /**
     * Catching InterruptedException leaves the interrupt flag cleared, so it is set again here.
     */
    private static void checkInterrupt(Throwable e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Interruption is turned into an unchecked exception with the flag re-set, so callers need no
     * checked handling.
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> map(Object... params) {
        // Reads arguments as key, value pairs in insertion order; a trailing odd argument is
        // ignored, so map("a", 1, "b") gives {a=1}. A repeated key keeps its first position but
        // takes the later value.
        Map<K, V> m = new LinkedHashMap<>();
        for (int i = 0; i < params.length - 1; i += 2) {
            m.put((K) params[i], (V) params[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Enum> T parseEnum(Class<T> enumeration, String value) {
        try {
            // A bad or null name ends up here; the new message lists the valid constants, such as
            // "X is not a valid Color [RED, GREEN]", and does not chain the original exception.
            return (T) Enum.valueOf(enumeration, value);
        } catch (RuntimeException e) {
            throw new RuntimeException(value + " is not a valid " + enumeration.getSimpleName() + " [" + Stream.of(enumeration.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", ")) + "]");
        }
    }

    public static boolean isEmpty(Map m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

    /**
     * Any Throwable, including Errors, leaves as a RuntimeException; one that already is a
     * RuntimeException is rethrown unchanged by wrapCause.
     */
    public static <T> T rte(WrapFunction<T> wrap) {
        try {
            return wrap.f();
        } catch (Throwable e) {
            checkInterrupt(e);
            throw wrapCause(RuntimeException::new, e);
        }
    }

    public static void rte(WrapProcedure wrap) {
        try {
            wrap.f();
        } catch (Throwable e) {
            checkInterrupt(e);
            throw wrapCause(RuntimeException::new, e);
        }
    }

    /**
     * Builds the wrapper with the cause's message, or its toString when the message is null. If
     * the cause is already an instance of the wrapper's class it is returned as is, so an
     * IllegalStateException passes through while an IOException is wrapped.
     */
    public static <E extends Throwable> E wrapCause(BiFunction<String, Throwable, E> newException, Throwable cause) {
        //noinspection unchecked
        E wrap = newException.apply(def(cause.getMessage(), cause.toString()), cause);
        return wrap.getClass().isInstance(cause) ? (E) cause : wrap;
    }

    /**
     * Follows the getCause chain recursively and returns the first throwable of the given type, or
     * null when the chain runs out.
     */
    public static <E extends Throwable> E unwrapCause(Throwable t, Class<E> type) {
        if (t == null)
            return null;
        if (type.isInstance(t))
            return type.cast(t);
        return unwrapCause(t.getCause(), type);
    }

    /**
     * Swallows every Throwable after logging it, so the caller continues.
     */
    public static void safeExecution(WrapProcedure wrap) {
        try {
            wrap.f();
        } catch (Throwable e) {
            log.warn("Got exception: {}", e.getMessage(), e);
            checkInterrupt(e);
        }
    }

    /**
     * A null result makes Optional.of throw inside the try, so it is logged and returns empty like
     * any other failure.
     */
    public static <T> Optional<T> safeExecution(WrapFunction<T> wrap) {
        try {
            return Optional.of(wrap.f());
        } catch (Throwable e) {
            log.warn("Got exception: {}", e.getMessage(), e);
            checkInterrupt(e);
            return Optional.empty();
        }
    }

    /**
     * Runs cleanup while an exception is being handled; a cleanup failure is only logged, and the
     * original exception is always rethrown, which lets callers write throw catchAndRelease(e,
     * ...).
     */
    public static <E extends Throwable> E catchAndRelease(E e, WrapProcedure wrap) throws E {
        try {
            wrap.f();
        } catch (Throwable ee) {
            log.warn("Got exception: {} (while handling exception {})", ee.getMessage(), e.getMessage(), ee);
            checkInterrupt(ee);
        }
        throw e;
    }

    @FunctionalInterface
    public interface WrapProcedure {
        void f() throws Throwable;
    }

    @FunctionalInterface
    public interface WrapFunction<T> {
        T f() throws Throwable;
    }

    /**
     * A string starting with "$" and an identifier character is treated as one whole name:
     * "$HOME/x" asks for "HOME/x". Otherwise only ${...} spans are replaced, and a bare "$x"
     * mid-string stays literal.
     */
    public static String dynamicString(String s, UnaryOperator<String> replaceWith) {
        if (s.length() >= 2 && s.charAt(0) == '$' && Character.isJavaIdentifierPart(s.charAt(1))) {
            return replaceWith.apply(s.substring(1));
        }

        final StringBuilder variable = new StringBuilder();
        final StringBuilder result = new StringBuilder();
        // State 0 is plain text, 1 means a "$" was just seen, and 2 or more counts open braces
        // inside a ${...} span, so nested braces stay in the name.
        int state = 0;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '$':
                    if (state == 0) state = 1;
                    break;
                case '{':
                    if (state > 0) state++;
                    break;
                case '}':
                    // Only the brace that brings the count back to 1 closes the span; for
                    // "a${B}c", at this point result is "a${B" and variable is "{B".
                    if (state >= 2 && --state == 1) {
                        state = 0;
                        // Drops the "$" and the collected "{name" from the output (1 + 2
                        // characters for "a${B", leaving "a") before appending the replacement.
                        result.setLength(result.length() - 1 - variable.length());
                        String v = variable.toString().substring(1);
                        result.append(replaceWith.apply(v));
                        variable.setLength(0);
                        continue;
                    }
                    break;
                default:
                    if (state == 1) state = 0;
                    break;
            }
            result.append(c);
            if (state >= 2) {
                variable.append(c);
            }
        }
        return result.toString();
    }

    public static String dynamicString(String s) {
        // Names with no system property or environment value become empty strings.
        return dynamicString(s, name -> def(env(name), ""));
    }

    public static String env(String key) {
        return def(System.getProperty(key), System.getenv(key));
    }

    /**
     * Copies until read reports no more bytes and returns the total copied; the input is always
     * closed, the output never.
     */
    public static int drain(InputStream in, OutputStream out) throws IOException {
        try {
            int s = 0;
            byte[] buff = new byte[DRAIN_BUFFER_SIZE];
            int r;
            while ((r = in.read(buff)) > 0) {
                out.write(buff, 0, r);
                s += r;
            }
            return s;
        } finally {
            Util.safeClose(in);
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            drain(in, baos);
            return baos.toByteArray();
        }
    }

    public static String toString(InputStream in) throws IOException {
        // Decodes with the platform default charset.
        return new String(toByteArray(in));
    }

    public static Path configDir() {
        // FABRIC_CONF wins; otherwise falls back to FABRIC_HOME/config, which throws
        // IllegalArgumentException when FABRIC_HOME is also unset.
        return Optional.ofNullable(Util.env(CONF_DIR)).map(value -> Paths.get(value)).orElseGet(() ->
                homeDir().resolve("config"));
    }

    public static Path homeDir() {
        return Optional.ofNullable(Util.env(HOME_DIR))
                .map(value -> Paths.get(value))
                .orElseThrow(()->new IllegalArgumentException("Path not defined. Use Environment variable or Jvm argument " + HOME_DIR));
    }

    public static Path rootDir() {
        String rootDirEnv = Util.env(ROOT_DIR);
        if (rootDirEnv == null) {
            // Without ROOTDIR, the parent of the working directory is used.
            return Paths.get(System.getProperty("user.dir")).getParent();
        }

        return Paths.get(rootDirEnv);
    }

    // Utility function to concatenate multiple byte arrays
    public static byte[] concatArrays(byte[]... arrays) {
        // Two passes: first sums lengths, then copies; null arrays are skipped, and no arguments
        // yield an empty array.
        int length = 0;
        for (byte[] array : arrays) {
            if (array != null)
                length += array.length;
        }

        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
        }
        return result;
    }

    public static String memory() {
        Runtime rt = Runtime.getRuntime();
        double megs = 1024 * 1024;
        // Converts bytes to whole megabytes by rounding; "used" is the allocated heap minus its
        // free part.
        long total = Math.round(rt.totalMemory() / megs), used = Math.round((rt.totalMemory() - rt.freeMemory()) / megs), max = Math.round(rt.maxMemory() / megs);
        return String.format("MB used: %d allocated: %d max: %d", used, total, max);
    }

}
