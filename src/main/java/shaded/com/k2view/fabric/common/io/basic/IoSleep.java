package shaded.com.k2view.fabric.common.io.basic;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.AbstractIoSession;
import shaded.com.k2view.fabric.common.io.IoCommand;

/**
 * IoSleep implements a session that support a "sleep" invocation, sleeping the invoking thread for the specified milliseconds.<p/>
 * The session also support the abort mechanism for interruption of a time spent sleeping.
 */
public class IoSleep extends AbstractIoSession {
    /**
     * After abort() this latch stays at zero. Together with the flag, every later sleep returns at
     * once.
     */
    private AtomicReference<CountDownLatch> latch = new AtomicReference<>(new CountDownLatch(1));
    private AtomicBoolean aborted = new AtomicBoolean(false);

    @Override
    public void abort() {
        aborted.set(true);
        latch.get().countDown();
    }

    @Override
    public IoCommand.Statement statement() {
        // The first argument must be a Number, read as milliseconds. Anything else throws
        // ClassCastException.
        return args -> sleep(((Number) args[0]).longValue());
    }

    private IoCommand.Result sleep(long millis) {
        try {
            // Returns 1 only if the full time elapsed. It returns 0 if the session was aborted
            // before or during the wait. The aborted flag is never reset.
            if (!aborted.get() && !latch.get().await(millis, TimeUnit.MILLISECONDS)) {
                latch.set(new CountDownLatch(1));
                return IoSimpleResultSet.ONE_ROW_AFFECTED;
            }

            return IoSimpleResultSet.ZERO_ROWS_AFFECTED;
        } catch (InterruptedException e) {
            // Restores the interrupt status before rethrowing, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw Util.wrapCause(RuntimeException::new, e);
        }
    }
}
