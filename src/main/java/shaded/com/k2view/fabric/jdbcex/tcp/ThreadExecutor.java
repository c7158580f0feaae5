/*
 * Runs tasks on threads, returning false from execute when a task is refused, and shuts those
 * threads down with terminate.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

interface ThreadExecutor {
    boolean execute(Runnable command) throws InterruptedException;

    void terminate(int timeout) throws InterruptedException;
}
