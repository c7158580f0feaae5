/*
 * Tracks output streams opened during a transaction so that commit can close them and rollback can
 * close them and run a per-stream cleanup. manage hands back a wrapper whose close drops the
 * stream from tracking, so the caller needs to route each stream through manage after
 * beginTransaction. Commit and rollback both end the transaction and forget every tracked stream.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.IoTransaction;

public class TxOutputStreams implements IoTransaction {
    private final Map<Long, ManagedOutputStream> streams = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();
    private boolean inTx = false;

    private class ManagedOutputStream {
        private final OutputStream out;
        private final RollbackCleanup rollbackCleanup;

        private ManagedOutputStream(OutputStream out, RollbackCleanup rollbackCleanup) {
            this.out = out;
            this.rollbackCleanup = rollbackCleanup;
        }
    }

    interface RollbackCleanup {
        void clean() throws Exception;
    }

    OutputStream manage(OutputStream out, RollbackCleanup rollbackCleanup) {
        // Outside a transaction the stream is returned untracked, and no cleanup will ever run for
        // it.
        if (!inTx) {
            return out;
        }

        long id = nextId.getAndIncrement();
        streams.put(id, new ManagedOutputStream(out, rollbackCleanup));
        return new FilterOutputStream(out) {
            @Override
            public void close() throws IOException {
                // Removing the entry on close means commit and rollback skip streams the caller
                // has already closed, and rollback runs no cleanup for them.
                streams.remove(id);
                super.close();
            }
        };

    }

    public boolean isTransactional() {
        return true;
    }

    public void beginTransaction() {
        inTx = true;
    }

    public void commit() {
        try {
            // Closes only streams still open; errors are handled per stream by safeClose, so one
            // failure does not stop the rest.
            streams.forEach((id, out) -> Util.safeClose(out.out));
        } finally {
            inTx = false;
            streams.clear();
        }
    }

    public void rollback() {
        try {
            streams.forEach((id, out) -> {
                Util.safeClose(out.out);
                // Each stream is closed before its cleanup runs, and each cleanup's failure is
                // contained by safeExecution.
                Util.safeExecution(out.rollbackCleanup::clean);
            });
        } finally {
            inTx = false;
            streams.clear();
        }
    }
}
