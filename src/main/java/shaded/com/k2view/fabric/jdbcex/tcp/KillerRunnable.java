/*
 * Worker for KillableThreadPoolExecutor that keeps one daemon thread and runs a sequence of jobs
 * on it. After each job it records the time, reports to afterExecute, and blocks on a zero-permit
 * semaphore until execute hands it a new job through releaseLock or requestStop wakes it. A
 * RuntimeException from a job is logged and the worker continues.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import java.util.concurrent.Semaphore;

import shaded.com.k2view.fabric.common.Time;

class KillerRunnable implements Runnable {
    final Thread thread;
    private final KillableThreadPoolExecutor executor;
    private final Semaphore lock;
    Runnable runnable;
    private volatile boolean stopRequested;
    volatile long lastExecuteTime;

    KillerRunnable(Runnable runnable, KillableThreadPoolExecutor executor, String threadName) {
  	  this.runnable=runnable;
  	  this.executor=executor;
  	  lock=new Semaphore(0);
  	  lastExecuteTime=Time.now();
  	  thread=new Thread(this);
  	  thread.setDaemon(true);
  	  thread.setName(threadName);
    }

    void setRunnable(Runnable r) {
        this.runnable=r;
    }

    private void waitForRelease() throws InterruptedException {
  	  // After a stop has been requested, the worker skips waiting so that run's loop can exit
  	  // after the current job.
  	  if (stopRequested) {
  	      return;
        }
  	 //Wait for new job
  	  lock.acquire();
    }

    //For KillableExecutor only
    void releaseLock() {
        if(lock!=null)
            lock.release();
    }

    public void run() {
        try {
            while(!stopRequested) {
                try {
                    // Runs whatever job was last set; the executor sets a new job before releasing
                    // the lock.
                    runnable.run();
                } catch (RuntimeException e) {
                    KillableThreadPoolExecutor.log.error(e);
                } finally {
                    lastExecuteTime=Time.now();
                    executor.afterExecute(this);
                    waitForRelease();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during a requested stop is expected and not logged; the interrupt flag
            // is restored in every case.
            if (!stopRequested) {
                KillableThreadPoolExecutor.log.error(e);
            }
            Thread.currentThread().interrupt();
        }
    }

    //Stop when not executing
    void requestStop() {
        // The flag is set before the release, so a worker blocked in acquire wakes up, sees the
        // flag and leaves its loop. A worker still running its job finishes that job first.
        stopRequested=true;
        releaseLock();
    }
}
