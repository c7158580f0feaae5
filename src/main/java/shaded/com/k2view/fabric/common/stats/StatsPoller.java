/*
 * Calls the registered Poller callbacks every fifteen seconds from run. The one instance is
 * created on the first getInstance call, and its constructor passes it to Util.thread to execute
 * run.
 */
package shaded.com.k2view.fabric.common.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shaded.com.k2view.fabric.common.Util;

public class StatsPoller implements Runnable {

    private static StatsPoller instance;
    private final List<Poller> pollersList = Collections.synchronizedList(new ArrayList<>());
    private static final int SLEEP_INTERVAL = 15000;  // fifteen seconds

    private StatsPoller() {
        Util.thread(this);
    }

    public static synchronized StatsPoller getInstance() {
        if (instance == null) {
            instance = new StatsPoller();
        }
        return instance;
    }

    public void add(Poller poller) {
        pollersList.add(poller);
    }

    public void remove(Poller poller) {
        pollersList.remove(poller);
    }

    public void run() {
        while (true) {
            // Iterating a synchronized list needs its lock. Holding the lock for the whole pass
            // makes add and remove wait until the pass ends. An exception from one poller is
            // dropped so the rest still run.
            synchronized (pollersList) {
                for (Poller poller : pollersList)
                    try {
                        poller.poll();
                    } catch (Exception ignore) {
                        // no logging
                    }
            }
            Util.sleep(SLEEP_INTERVAL);
        }
    }

    @FunctionalInterface
    public interface Poller {
        void poll();
    }
}
