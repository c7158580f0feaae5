package shaded.com.k2view.fabric.jdbcex.tcp;

/**
 * Allow to implement internal cancellation method to stop a runnable gracefully without killing the thread
 */
interface CancellableRunnable extends Runnable {
    /**
     * Called by the pool from another thread during terminate and shutdownNow. It should make run
     * return without relying on an interrupt.
     */
    void cancel();
}
