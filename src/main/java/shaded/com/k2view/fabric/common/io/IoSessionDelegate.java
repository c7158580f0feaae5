/*
 * Wraps another session so a subclass can override selected calls while the rest pass through.
 * Every IoSession method, defaults included, is forwarded, so the wrapper takes on the wrapped
 * session's compartment, transaction and close behaviour.
 */
package shaded.com.k2view.fabric.common.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Forwards every call to the wrapped session.
 */
public class IoSessionDelegate implements IoSession {

    private final IoSession session;

    public IoSessionDelegate(IoSession session) {
        this.session = session;
    }

    @Override
    public void close() throws Exception {
        session.close();
    }

    @Override
    public void abort() throws Exception {
        session.abort();
    }

    /**
     * Forwarding matters here because IoSession's default would otherwise report NOT_SHARED
     * whatever the wrapped session says.
     */
    @Override
    public IoSessionCompartment compartment() {
        return session.compartment();
    }

    /**
     * Asks the wrapped session instead of returning it, so a chain of delegates resolves to the
     * innermost session whose unwrap returns itself.
     */
    @Override
    public IoSession unwrap() {
        return session.unwrap();
    }

    @Override
    public Statement statement() throws Exception {
        return session.statement();
    }

    @Override
    public Statement prepareStatement(String command) throws Exception {
        return session.prepareStatement(command);
    }

    @Override
    public boolean isTransactional() throws Exception {
        return session.isTransactional();
    }

    @Override
    public void beginTransaction() throws Exception {
        session.beginTransaction();
    }

    @Override
    public void commit() throws Exception {
        session.commit();
    }

    @Override
    public void rollback() throws Exception {
        session.rollback();
    }

    @Override
    public InputStream read(Map<String, Object> params) throws Exception {
        return session.read(params);
    }

    @Override
    public OutputStream write(Map<String, Object> params) throws Exception {
        return session.write(params);
    }

    @Override
    public IoMessagePublisher publisher(Map<String, Object> args) {
        return session.publisher(args);
    }

    @Override
    public IoMessageSubscriber subscriber(Map<String, Object> args) {
        return session.subscriber(args);
    }
}
