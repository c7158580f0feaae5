/*
 * Writes boot progress as "millis STATE info" lines appended to .boot_status under FABRIC_HOME,
 * and reads them back to report status. start() replaces the file with a PID line, then stage,
 * done, error, stopping and stopped append lines. The static main reads the file, takes the last
 * line's state and checks the first line's PID against the PIDs passed as arguments. It prints the
 * result and exits with that state's code.
 */
package shaded.com.k2view.fabric.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.stats.Stats;

class BootState {

    private static final String BOOT_FILE = ".boot_status";
    /**
     * Set by error(). Once set, every later write is skipped, so FAIL stays the last line.
     */
    private boolean fail = false;

    private enum State {
        /**
         * Exit codes returned by main. PID, LOADING and READY all map to 0, which is what isAlive
         * treats as running.
         */
        PID(0), LOADING(0), READY(0), FAIL(1), DEAD(2), STOPPING(3), STOPPED(4), NO_INFO(5);

        private final int exitCode;

        State(int exitCode) {
            this.exitCode = exitCode;
        }
    }

    private static class StateLine {
        final State state;
        final long timestamp;
        final String info;

        private StateLine(State state, long timestamp, String info) {
            this.state = state;
            this.timestamp = timestamp;
            this.info = info;
        }

        /**
         * Splits into at most three fields so the info text may contain spaces. Example: "123
         * LOADING Config" gives timestamp 123, LOADING and "Config". Fewer fields throw.
         */
        StateLine(String l) {
            String[] fields = l.split(" ", 3);
            if (fields.length != 3) throw new RuntimeException("Unexpected line " + l);
            this.timestamp = Long.parseLong(fields[0]);
            this.state = Util.parseEnum(State.class, fields[1]);
            this.info = fields[2];

        }

        /**
         * Timestamp 0, used by synthesized NO_INFO lines, prints the current time instead.
         */
        public String toString() {
            return Time.SIMPLE_LOCAL_FORMAT.apply(timestamp == 0 ? System.currentTimeMillis() : timestamp) + " " +
                    state + " " + info;
        }


    }

    /**
     * The FABRIC_HOME system property is passed first and the environment variable second, and the
     * directory is created when absent. The result is null when neither is set.
     */
    private File file() {
        String dir = Util.def(System.getProperty("FABRIC_HOME"),System.getenv("FABRIC_HOME"));
        if (dir!=null) {
            File fh = new File(dir);
            if (!fh.exists()) {
                if (!fh.mkdirs()) {
                    throw new RuntimeException("Cannot create $FABRIC_HOME dir at" + fh.getAbsolutePath());
                }
            }
            return new File(fh, BOOT_FILE);
        } else {
            return null;
        }

    }

    /**
     * Opens in append mode. Without FABRIC_HOME, lines go to an in-memory buffer that is
     * discarded.
     */
    private PrintStream openPrintStream()  {
        File target = file();
        if (target!=null) {
            try {
                return new PrintStream(new FileOutputStream(target, true));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            return new PrintStream(new ByteArrayOutputStream());
        }
    }

    /**
     * Opening and closing the stream for each line puts every line on disk as it is written. Null
     * info is written as "." so the line still has the three fields StateLine needs.
     */
    private void println(State state, String info) {
        if (fail) {
            return;
        }
        try (PrintStream ps = openPrintStream()) {
            ps.println(String.format("%s %s %s", System.currentTimeMillis(), state, Util.def(info,".")));
        }
        Stats.init.hit(state.toString()+ (info==null ? "" : " " + info));
    }

    void stage(BootSequence sequence) {
        println(State.LOADING, sequence.toString());
    }

    void done() {
        println(State.READY, null);
    }

    public void error(BootSequence seq, Throwable e) {
        println(State.FAIL, "@" + seq + ": " + e.getMessage());
        // Set after the write so the FAIL line itself is recorded.
        fail = true;
    }

    /**
     * Deleting the old file makes the PID line first, which status requires. The PID is the part
     * of the runtime MXBean name before '@'.
     */
    public BootState start() throws IOException {
        File f=file();
        if (f!=null && f.exists() && !f.delete()) {
            throw new IOException("Cannot delete boot status file "+f);
        }
        println(State.PID, ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        return this;
    }

    void stopping() {
        println(State.STOPPING, null);
    }

    void stopped() {
        println(State.STOPPED, null);
    }

    /**
     * Returns a single NO_INFO line when FABRIC_HOME is unset, the file is missing, or reading or
     * parsing fails. A single read must fill the whole buffer.
     */
    private List<StateLine> lines() {

        File statusFile = file();
        if (statusFile==null) {
            return Collections.singletonList(new StateLine(State.NO_INFO, 0, "$FABRIC_HOME undefined"));
        }
        if (!statusFile.exists()) {
            return Collections.singletonList(new StateLine(State.NO_INFO, 0, "File not found "+statusFile.getAbsolutePath()));
        }

        try (FileInputStream input= new FileInputStream(statusFile)) {

            byte[] bytes = new byte[(int) statusFile.length()];
            if (input.read(bytes) != bytes.length) {
                throw new IOException("Could not read entire file " + bytes.length);
            }
            return analyze(new String(bytes));
        } catch (Exception e) {
            return Collections.singletonList(new StateLine(State.NO_INFO, 0, "Can't load .boot_status. " + e.getMessage()));
        }
    }

    private List<StateLine> analyze(String content) {
        // The appended space plus skipping the last piece drops a final line without a newline.
        // Example: "a\nb\n" yields a and b, while "a\nb" yields only a.
        String[] split = (content + " ").split("\n");
        List<StateLine> list = new ArrayList<>();

        for (int i = 0; i < split.length - 1; i++) {
            list.add(new StateLine(split[i].trim()));
        }
        if (list.isEmpty()) {
            list.add(new StateLine(State.NO_INFO, 0, "File empty .boot_status"));
        }
        return list;
    }

    /**
     * Every argument also counts as a live PID for the check in status. A first argument "v"
     * additionally prints every line.
     */
    public static void main(String[] args) {
        StateLine state = status(args.length>0 && Util.eq(args[0],"v"),args);
        System.out.println(String.format("%s %s", state.state, state.info));
        System.exit(state.state.exitCode);
    }

    /**
     * The state comes from the last line. If it is alive, the first line must be PID and its PID
     * must appear in pids, otherwise the state becomes DEAD. Example: lines "PID 4242", "LOADING
     * Config" with args ["17"] give DEAD, exit 2. With ["4242"] they give LOADING Config, exit 0.
     */
    private static StateLine status(boolean verbose, String[] pids) {
        BootState bootState = new BootState();
        List<StateLine> lines = bootState.lines();

        if (verbose) {
            lines.forEach(System.out::println);
        }

        StateLine line0 = lines.get(0);
        StateLine lineN = lines.get(lines.size() - 1);
        State state = lineN.state;
        String info = lineN.info;
        if (isAlive(state)) {
            if (line0.state == State.PID) {
                String pid = line0.info;
                state = lineN.state;

                if (noSuchPid(pid, pids)) {
                    state = State.DEAD;
                    info = String.format("Process id %s cannot be found", pid);
                } else if (state == State.READY) {
                    info = pid;
                }
            } else {
                info = "Unexpected state at first line - expected PID, GOT " + lines.get(0).state;
            }
        }
        return new StateLine(state, 0, info);
    }

    private static boolean isAlive(State state) {
        return state.exitCode == 0 || state == State.STOPPING;
    }

    private static boolean noSuchPid(String pid, String[] args) {
        return !Arrays.asList(args).contains(pid);
    }
}
