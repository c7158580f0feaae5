/*
 * Accumulates count, total, last value and last-hit time for one stat key, and answers reads by
 * StatsType. Primary is a node's total leaf, and its reset also resets every key leaf of that
 * node.
 */
package shaded.com.k2view.fabric.common.stats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class StatsLeaf {
    private AtomicLong count = new AtomicLong();
    private AtomicLong total = new AtomicLong();

    private AtomicLong last = new AtomicLong();
    AtomicLong totalLast = new AtomicLong();
    private volatile long timestamp = 0;

    /**
     * hit and reset share the read lock, so they can run at the same time. average takes the
     * exclusive write lock, so no update lands between reading count and total.
     */
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();

    long hit(long value) {
        rwl.readLock().lock();
        try {
            count.incrementAndGet();
            total.addAndGet(value);
        } finally {
            rwl.readLock().unlock();
        }
        timestamp = System.currentTimeMillis();
        // Returns the previous last value so StatsNode can shift totalLast by the difference.
        return last.getAndSet(value);
    }

    private long average() {
        rwl.writeLock().lock();
        try {
            long c = count.get();
            // Integer division guarded against zero: count 3 with total 10 gives 3, and no hits
            // gives 0.
            return c == 0 ? 0 : (total.get() / c);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    long value(String attribute) {
        return value(StatsType.valueOf(attribute));
    }

    long value(StatsType type) {
        switch (type) {
            case average:
                return average();
            case count:
                return count.get();
            case last:
                return last.get();
            case totalLast:
                return totalLast.get();
            case timestamp:
                return timestamp;
            case since:
                // -1 marks a leaf that was never hit or was just reset. Unit.duration renders it
                // as empty.
                return timestamp == 0 ? -1 : System.currentTimeMillis() - timestamp;
            case total:
                return total.get();
            default:
                return 0;
        }
    }

    long reset() {
        rwl.readLock().lock();
        try {
            count.set(0);
            total.set(0);
        } finally {
            rwl.readLock().unlock();
        }
        timestamp = 0;
        totalLast.set(0);
        return last.getAndSet(0);
    }

    static class Primary extends StatsLeaf {
        final StatsNode parent;

        Primary(StatsNode parent) {
            this.parent = parent;
        }

        @Override
        long reset() {
            parent.resetLeaves();
            return super.reset();
        }
    }
}
