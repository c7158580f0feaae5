/*
 * Runs each submitted task on its own new thread, up to limit live threads at a time, and refuses
 * tasks beyond that or after terminate. Finished threads are pruned from the list on each
 * submission, and terminate sets the list to null, which closes the executor to new work.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.common.Util;

public class SimpleThreadExecutor implements ThreadExecutor {

    private final int limit;
    private final String name;
    private volatile List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static, so the numeric suffix is unique across all instances in the JVM, giving names such
     * as name-0 and name-1.
     */
    private static AtomicInteger nextName = new AtomicInteger();

    public SimpleThreadExecutor(String name, int limit) {
        this.name = name;
        this.limit = limit;
    }

    @Override
    public synchronized boolean execute(Runnable command) {
        List<Thread> current = threads;
        if (current != null) {
            current.removeIf(t -> !t.isAlive());
        }
        // With limit 2 and two live threads, a third task gets false until one of them finishes
        // and is pruned.
        if (current != null && current.size() < limit) {
            current.add(Util.thread(name + "-" + nextName.getAndIncrement(), command));
            return true;
        }
        return false;
    }

    @Override
    public void terminate(int timeout) throws InterruptedException {
        List<Thread> current = threads;
        threads = null;
        // give it a little time to finish
        Util.sleep(Time.SECOND);
        for (Thread t : current) {
            t.interrupt();
        }
        for (Thread t : current) {
            t.join(timeout);
        }
    }
}
