/*
 * Thread pool that reuses worker threads and can cancel or interrupt them. A fair semaphore of
 * maximumPoolSize permits limits concurrent jobs: execute takes a permit, then either hands the
 * job to an idle KillerRunnable or starts a new one. When a job ends, the worker calls
 * afterExecute, which moves it from executingThreadsMap to idleThreadsQueue and returns the
 * permit. A background cleaner stops workers that have been idle too long while the pool is above
 * minCorePoolSize. Shutdown marks every worker through requestStop, then cancels, interrupts and
 * waits.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.common.Util;

class KillableThreadPoolExecutor implements ThreadExecutor {
    static final Log log = Log.a(KillableThreadPoolExecutor.class);
    private static final long DEFAULT_KEEPALIVE_TIME = 5 * 60 * 1000;
    private final String poolName;
    private final Map<KillerRunnable, Thread> executingThreadsMap;
    private final Thread idleCleaner;
    private final int executeWaitForThread;
    private volatile int minCorePoolSize;
    private volatile int maximumPoolSize;
    private final ConcurrentLinkedQueue<KillerRunnable> idleThreadsQueue;
    private long keepAliveTime;
    private final Semaphore poolSize;
    private AtomicBoolean stopRequested=new AtomicBoolean(false);

    /**
     * Static, so thread-name numbers are shared by every pool in the process.
     */
    private static final AtomicInteger nextThread = new AtomicInteger();

    KillableThreadPoolExecutor(String poolName, int minCorePoolSize, int maximumPoolSize, final long keepAliveTimeMilli) {
        this(poolName, minCorePoolSize, maximumPoolSize, keepAliveTimeMilli, 0);
    }

    KillableThreadPoolExecutor(String poolName, int minCorePoolSize, int maximumPoolSize, final long keepAliveTimeMilli, int executeWaitForThread) {
        this.poolName=poolName;
        setMinCorePoolSize(minCorePoolSize);
        // The map keeps the mapping from each running worker to its thread until afterExecute
        // removes it.
        executingThreadsMap=new ConcurrentHashMap<>(minCorePoolSize);
        this.maximumPoolSize=maximumPoolSize;
        idleThreadsQueue=new ConcurrentLinkedQueue<>();
        poolSize=new Semaphore(maximumPoolSize,true);
        keepAliveTime=keepAliveTimeMilli;
        idleCleaner=startIdleCleaner();
        this.executeWaitForThread = executeWaitForThread;
    }

    private Thread startIdleCleaner() {
        return Util.thread(poolName + " idle cleaner", () -> {
            try {
                while(!stopRequested.get()) {
                    // Sleeps half the keep-alive time but at least 5000 ms: the default 300000
                    // gives 150000, and a keep-alive of 4000 gives 5000. The inner loop keeps
                    // cleaning until cleanIdle returns false.
                    Thread.sleep(Math.max(keepAliveTime/2, 5000)); //No less than 5 seconds
                    while(cleanIdle());
                }
            }catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        });
    }

    //Return true if something was cleaned
    private boolean cleanIdle() {
        if(idleThreadsQueue.isEmpty())
            return false;
        // Counts the threads above the core size, e.g. 3 executing + 4 idle - min 5 = 2. At zero
        // or below, nothing is removed.
        int extraSize=executingThreadsMap.size()+idleThreadsQueue.size()-getMinCorePoolSize();
        if(extraSize<=0)
            return false;

        KillerRunnable r=idleThreadsQueue.poll();
        if(r==null)
            return true;
        // An expired worker stays out of the queue and is stopped, and true lets the cleaner loop
        // try the next one. A worker that has not expired goes back to the tail, and false ends
        // this cleaning round.
        if((Time.now()-r.lastExecuteTime)>=keepAliveTime) {
            r.requestStop(); // let the expired worker thread exit
            return true;
        } else {
            idleThreadsQueue.add(r);
            return false;
        }
    }

    KillableThreadPoolExecutor(String poolName, int minCorePoolSize, int maximumPoolSize) {
        this(poolName, minCorePoolSize, maximumPoolSize, DEFAULT_KEEPALIVE_TIME);
    }

    private KillerRunnable getIdleThread() {
        return idleThreadsQueue.poll();
    }

    @Override public boolean execute(Runnable  command) throws InterruptedException {
        if(stopRequested.get()) {
            throw new IllegalStateException("Thread Pool was already stopped, execute is not valid");
        }


        // Waits up to executeWaitForThread ms for a permit; with the default of 0, it fails at
        // once when maximumPoolSize jobs are running. The permit is returned only by afterExecute.
        if(!poolSize.tryAcquire(executeWaitForThread, TimeUnit.MILLISECONDS)) {
            return false;
        }

        KillerRunnable killerRunnable=getIdleThread();
        if(killerRunnable==null) {
            killerRunnable=new KillerRunnable(command, this, poolName + "-" + nextThread.getAndIncrement());
            // The worker is registered before its thread starts, so the remove in afterExecute
            // cannot run before this put.
            executingThreadsMap.put(killerRunnable, killerRunnable.thread);
            killerRunnable.thread.start();
        } else {
            // The job must be set before the lock is released, or the woken worker would run its
            // previous job again.
            killerRunnable.setRunnable(command);
            executingThreadsMap.put(killerRunnable, killerRunnable.thread);
            killerRunnable.releaseLock();
        }
        return true;
    }

    @Override
    public void terminate(int timeout) throws InterruptedException {
        try {
            requestStop();
            // Running workers are first marked to stop and asked to cancel. After the first wait,
            // every remaining worker is interrupted and waited for again, this time with stuck
            // threads logged. Only InterruptedException is rethrown; other failures are logged.
            cancelOrInterruptRunningThreads(true); // the threads that supports cancellation, will be given time to cancel and only then interrupted.
            awaitTerminationInternal(timeout, false);
            cancelOrInterruptRunningThreads(false); // kill all threads, independently of the threads that supports cancellation
            awaitTerminationInternal(timeout, true);
        } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void cancelOrInterruptRunningThreads(boolean giveTimeForCancel) {
        Set<KillerRunnable> keySet = executingThreadsMap.keySet();
        // With giveTimeForCancel, cancellable jobs are only asked to cancel, while other jobs are
        // interrupted at once. Without it, cancellable jobs are asked again and also interrupted.
        for (KillerRunnable r : keySet) {
            if(r.runnable instanceof CancellableRunnable) {
                ((CancellableRunnable) r.runnable).cancel();
                if(!giveTimeForCancel) {
                    r.thread.interrupt();
                }
            } else {
                r.thread.interrupt();
            }
        }
    }

    //Called by KillerRunnable when finish executing
    void afterExecute(KillerRunnable r) {
        // The permit is released last, so an execute call that gets it can already find this
        // worker in the idle queue.
        try {
            executingThreadsMap.remove(r);
            idleThreadsQueue.add(r);
            poolSize.release();
        } catch (Exception e) {
            log.error(e);
        }
    }

    public int shutdownNow() {
        // The returned key set is a live view of the executing map, so workers that finish during
        // the loops drop out of it and move to the idle queue.
        Set<KillerRunnable> keySet = requestStop();
        for (KillerRunnable r : keySet) {
            if(r.runnable instanceof CancellableRunnable) {
                ((CancellableRunnable) r.runnable).cancel();
            }
            r.thread.interrupt();
        }

        //Now wait for them
        for (KillerRunnable r : keySet) {
            try {
                r.requestStop();
                if(r.thread.isAlive()) {
                    r.thread.join();
                }
            } catch (InterruptedException e) {
                log.error(e);
                Thread.currentThread().interrupt();
            }
        }

        //Idle threads are sleeping
        for (KillerRunnable r : idleThreadsQueue) {
            try {
                r.requestStop();
                r.thread.join();
            } catch (InterruptedException e) {
                log.error(e);
                Thread.currentThread().interrupt();
            }
        }
        idleThreadsQueue.clear();

        return getActiveCount();
    }

    public Set<KillerRunnable> requestStop() {
        stopRequested.set(true);

        // Gives the cleaner up to 500 ms to notice the flag, then interrupts its sleep; it exits
        // through its InterruptedException handler.
        if(idleCleaner != null && idleCleaner.isAlive()) {
            try {
                idleCleaner.join(500);
                idleCleaner.interrupt();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error(e);
            }
        }
        //Mark running and idle workers to exit once their current job ends
        Set<KillerRunnable> keySet = executingThreadsMap.keySet();
        for (KillerRunnable r : keySet) {
            r.requestStop();
        }
        for (KillerRunnable r : idleThreadsQueue) {
            r.requestStop();
        }
        return executingThreadsMap.keySet();
    }

    int awaitTermination(int milli) throws InterruptedException {
        return awaitTerminationInternal(milli, true);
    }

    int awaitTerminationInternal(int milli, boolean forced) throws InterruptedException {
        long start = Time.now();
        boolean threadsAreRunning=true;
        // Polls every 100 ms until no executing thread is alive or milli has passed; it sleeps
        // once even when every thread is already done. With milli 0 the loop is skipped and
        // threadsAreRunning stays true, so a forced call checks each executing thread.
        while (threadsAreRunning && (Time.now() - start) < milli) { //Obviously will exit as soon as all threads exited
            threadsAreRunning=false;
            for (Thread r : executingThreadsMap.values()) {
                if(r.isAlive()) {
                    threadsAreRunning = true;
                    break;
                }
            }
            Thread.sleep(100); //wait threads to die
        }

        // Only forced calls log the stack of each stuck thread and any idle thread still alive.
        if(forced) {
            if (threadsAreRunning) {
                for (Thread r : executingThreadsMap.values()) {
                    if(r.isAlive()) {
                        StringBuilder sb= new StringBuilder();
                        StackTraceElement[] stack = r.getStackTrace();
                        for (StackTraceElement frame : stack) {
                            sb.append("\n   ").append(frame.toString());
                        }

                        log.error("Cannot terminate thread {} who is in {}", r.getName(), sb);
                    }
                }
            }
            //Report idle threads that are still alive
            for (KillerRunnable r : idleThreadsQueue) {
                if(r.thread.isAlive()) {
                    log.error("Idle thread still alive after join");
                }
            }
        }

        // Returns the number of entries left in executingThreadsMap; an entry stays there until
        // its worker calls afterExecute.
        return getActiveCount();
    }

    void setKeepAliveTime(long milliseconds) {
        keepAliveTime = milliseconds;
    }

    int getActiveCount() {
        return executingThreadsMap.size();
    }

    int getIdleCount() {
        return idleThreadsQueue.size();
    }

    public int getPoolSize() {
        // Permits currently held, e.g. maximum 10 with 7 available gives 3.
        return getMaximumPoolSize() - poolSize.availablePermits();
    }

    public int getMinCorePoolSize() {
        return minCorePoolSize;
    }

    public void setMinCorePoolSize(int minCorePoolSize) {
        this.minCorePoolSize = minCorePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }
}
