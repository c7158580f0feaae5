/*
 * Base session that rejects every command, stream, transaction and messaging call with
 * UnsupportedOperationException, so a subclass overrides only what its backend supports. It
 * reports itself non-transactional and closes as a no-op, which lets callers check isTransactional
 * before calling beginTransaction.
 */
package shaded.com.k2view.fabric.common.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class AbstractIoSession implements IoSession {

    @Override
    public Statement statement() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Statement prepareStatement(String command) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream read(Map<String, Object> params) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream write(Map<String, Object> params) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTransactional() throws Exception {
        // Returning false here matches beginTransaction, commit and rollback, which all throw
        // unless a subclass overrides them together.
        return false;
    }

    @Override
    public void beginTransaction() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void commit() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rollback() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Left empty so subclasses that hold no resources need not override it.
     */
    @Override
    public void close() throws Exception {
    }

    @Override
    public IoMessagePublisher publisher(Map<String, Object> args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IoMessageSubscriber subscriber(Map<String, Object> args) {
        throw new UnsupportedOperationException();
    }
}
