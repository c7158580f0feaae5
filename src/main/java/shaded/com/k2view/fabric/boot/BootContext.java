/*
 * Starts boot modules in BootSequence declaration order and offers them a shared key/value store.
 * Each module that started is pushed on a stack, so teardown stops modules in reverse order. start
 * must run before waitForStop. waitForStop blocks until stop() releases the semaphore, or until
 * JVM shutdown runs the same teardown through a hook. The stopping flag makes sure the teardown
 * body runs once.
 */
package shaded.com.k2view.fabric.boot;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;

public class BootContext {

    /**
     * Plain HashMap, through which modules pass objects to later modules via get and set.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Used as a stack, and a module is pushed only after its start returns. A module whose start
     * threw is therefore never stopped.
     */
    private final Deque<Started> started = new ArrayDeque<>();
    /**
     * Zero permits, so acquire in waitForStop blocks until stop() is called.
     */
    private final Semaphore waitForStop = new Semaphore(0);
    /**
     * getAndSet lets only the first caller, either the main thread or the shutdown hook, run the
     * teardown.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object o) {
        values.put(key, o);
    }

    public void stop() {
        waitForStop.release();
    }

    /**
     * An exception from one module's stop is logged and the remaining modules are still stopped.
     */
    private void stopSequence(BootState bootState) {
        if (stopping.getAndSet(true)) {
            return;
        }
        bootState.stopping();
        while (!started.isEmpty()) {
            Started entry = started.pop();
            info("Stopping " + entry.sequence + "...");
            try {
                entry.module.stop(this);
            } catch (Exception e) {
                error(e);
            }
        }
        bootState.stopped();
        info("Stopped.");
    }

    /**
     * Iterates the enum rather than the map, so the modules file cannot change the order.
     * Mandatory sequences start even when absent from that file. On the first failure the error is
     * logged, already-started modules are stopped, and false is returned.
     */
    boolean start(Map<BootSequence, Map<String, String>> modules, BootState bootState) {
        try {
            for (BootSequence sequence : BootSequence.values()) {
                Map<String, String> params = modules.get(sequence);
                if (sequence.mandatory || params != null) {
                    bootState.stage(sequence);
                    start(sequence, params == null ? Collections.emptyMap() : params, bootState);
                }
            }
            info("Boot sequence complete.");
            bootState.done();
            return true;
        } catch (Throwable e) {
            error(e);
            stopSequence(bootState);
            return false;
        }
    }

    /**
     * Records the FAIL line in the status file before rethrowing to the loop above.
     */
    private void start(BootSequence sequence, Map<String, String> params, BootState bootState) throws Exception {
        try {
            start(sequence, params);
        } catch (Throwable e) {
            bootState.error(sequence, e);
            throw e;
        }
    }

    /**
     * Log is reported after its start because LogInit is what installs the log provider. Each
     * module class needs a public no-argument constructor.
     */
    private void start(BootSequence sequence, Map<String, String> params) throws Exception {
        boolean reportPost = (sequence == BootSequence.Log);

        Runnable report = () -> info("Starting " + sequence + " " + describe(params) + " ...");
        if (!reportPost) report.run();

        @SuppressWarnings("unchecked")
                Class<BootModule> moduleClass = (Class<BootModule>) Class.forName(sequence.clazz);
        Constructor<BootModule> ctor = moduleClass.getConstructor();
        BootModule bootModule = ctor.newInstance();
        bootModule.start(this, params);
        started.push(new Started(sequence, bootModule));

        if (reportPost) {
            String pid = Util.env("PROCID");
            if (!Util.isEmpty(pid)) {
                info("Boot sequence init PID: {}...", pid);
            }
            report.run();
        }
    }

    /**
     * Joins the entries as "k=v" with ", ", and keys with empty values appear alone. Example:
     * {jmx="", path=a} gives "jmx, path=a".
     */
    private String describe(Map<String, String> params) {
        return params.entrySet().stream().map(this::describe).collect(Collectors.joining(", "));
    }

    private String describe(Map.Entry<String, String> entry) {
        String v = entry.getValue();
        if (v == null || "".equals(v)) {
            return entry.getKey();
        }
        return entry.getKey() + "=" + entry.getValue();
    }

    private void error(Throwable e) {
        Log.a(Boot.class).error(e);
    }

    private void info(String s, Object... args) {
        Log.a(Boot.class).info(s, args);
    }

    /**
     * After stop() releases the semaphore, the teardown runs on this thread. When the shutdown
     * hook later fires it finds stopping already set and returns.
     */
    void waitForStop(BootState bootState) throws InterruptedException {
        Thread t = new Thread(() -> stopSequence(bootState));
        t.setName("ShutdownHook");
        Runtime.getRuntime().addShutdownHook(t);
        waitForStop.acquire();
        stopSequence(bootState);
    }

    private class Started {
        private final BootSequence sequence;
        private final BootModule module;

        private Started(BootSequence sequence, BootModule module) {
            this.sequence = sequence;
            this.module = module;
        }
    }
}
