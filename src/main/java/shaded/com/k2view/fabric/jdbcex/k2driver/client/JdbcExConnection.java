package shaded.com.k2view.fabric.jdbcex.k2driver.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.jdbcex.JdbcServeConfig;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Message;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Protocol;
import shaded.com.k2view.fabric.jdbcex.tcp.SSLConnections;

import static shaded.com.k2view.fabric.jdbcex.k2driver.server.JdbcExServer.RAW_HELLO_PREFIX;
import static shaded.com.k2view.fabric.jdbcex.k2driver.server.JdbcExServer.VERSION;

/**
 * Client side of one driver session. Every request carries a new uid and its replies carry the
 * same uid; replies read while waiting for another uid (rows of other open result sets) are kept
 * until their reader asks for them.
 */
public class JdbcExConnection implements Connection {

    private static final int DEFAULT_PORT = new JdbcServeConfig().PORT;

    /**
     * Package-visible: JdbcExPreparedStatement.close sends on it directly.
     */
    final Protocol protocol;
    private final Socket socket;
    private final AtomicLong uids = new AtomicLong();
    private final Map<Long, Queue<Message>> received = new HashMap<>();
    private volatile boolean closed = false;

    /**
     * Tries the URIs in order and keeps the first that answers with the server's greeting. A host
     * that fails is skipped; if all fail, the last failure is thrown with the earlier ones
     * suppressed in it. The hello then carries the URI and every option.
     */
    public JdbcExConnection(URI[] uris, Map<String, String> options) throws IOException, SQLException {
        Socket connected = null;
        URI at = null;
        IOException failure = null;
        for (URI uri : uris) {
            try {
                connected = connect(uri);
                at = uri;
                break;
            } catch (IOException e) {
                if (failure != null) e.addSuppressed(failure);
                failure = e;
            }
        }
        if (connected == null) throw failure;
        socket = connected;
        protocol = new Protocol(socket, socket.getInputStream(), socket.getOutputStream(), "CL");
        try {
            sendAndAck(MessageId.hello, at.toString(), options.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray());
        } catch (SQLException e) {
            throw Util.catchAndRelease(e, socket::close);
        }
    }

    /**
     * The server writes its greeting before anything else: the prefix, its version, then 1 when the
     * rest of the session runs over TLS.
     */
    private static Socket connect(URI uri) throws IOException {
        String host = uri.getHost();
        int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
        Socket socket = new Socket(host, port);
        try {
            byte[] greeting = new byte[RAW_HELLO_PREFIX.length + 2];
            // Unbuffered, so not a byte past the greeting is read before a TLS wrap.
            new DataInputStream(socket.getInputStream()).readFully(greeting);
            if (!Arrays.equals(Arrays.copyOf(greeting, RAW_HELLO_PREFIX.length), RAW_HELLO_PREFIX) || greeting[RAW_HELLO_PREFIX.length] != VERSION) {
                throw new ProtocolException("Unexpected greeting from " + host + ":" + port);
            }
            return greeting[RAW_HELLO_PREFIX.length + 1] == 1 ? SSLConnections.wrapClient(socket, host, port) : socket;
        } catch (IOException e) {
            throw Util.catchAndRelease(e, socket::close);
        }
    }

    /**
     * Sends a request under a new uid and returns its reply. An error reply becomes an
     * SQLException with the server's text.
     */
    public Message sendAndAck(MessageId messageId, Object... params) throws SQLException {
        long uid = uids.incrementAndGet();
        send(messageId, uid, params);
        Message message = recv(uid);
        if (message.messageId == MessageId.error) {
            throw new SQLException((String) message.params[0]);
        }
        return message;
    }

    /**
     * A broken stream becomes an SQLException whose cause is the IOException.
     */
    void send(MessageId messageId, long uid, Object... params) throws SQLException {
        try {
            protocol.send(messageId, uid, params);
        } catch (IOException e) {
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    /**
     * Returns the next message of uid. Messages of other uids read on the way are queued for their
     * readers. The server's exception arrives as an IOException from the stream and, like a broken
     * stream, becomes an SQLException whose cause it is.
     */
    synchronized Message recv(long uid) throws SQLException {
        Queue<Message> queue = received.get(uid);
        if (queue != null) {
            Message message = queue.remove();
            if (queue.isEmpty()) received.remove(uid);
            return message;
        }
        try {
            for (;;) {
                Message message = protocol.recv();
                if (message.uid == uid) return message;
                received.computeIfAbsent(message.uid, k -> new ArrayDeque<>()).add(message);
            }
        } catch (Exception e) {
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    /**
     * An ad hoc statement has nothing on the server to name, so its uid is 0.
     */
    @Override
    public Statement createStatement() {
        return new JdbcExStatement(this, 0);
    }

    /**
     * The server keeps the prepared statement under the uid of this request.
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        Message message = sendAndAck(MessageId.prepareStatement, sql);
        return new JdbcExPreparedStatement(this, message.uid, (int) (long) message.params[0], (Object[]) message.params[1], (Object[]) message.params[2]);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        sendAndAck(MessageId.autoCommit, autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return (Boolean) sendAndAck(MessageId.getAutoCommit).params[0];
    }

    @Override
    public void commit() throws SQLException {
        sendAndAck(MessageId.commit);
    }

    @Override
    public void rollback() throws SQLException {
        sendAndAck(MessageId.rollback);
    }

    /**
     * The server needs no reply to disconnect; a failure to send it is ignored, as the socket is
     * closed anyway.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            protocol.send(MessageId.disconnect, uids.incrementAndGet());
        } catch (Exception ignore) {
        }
        Util.safeClose(socket);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public DatabaseMetaData getMetaData() {
        return new JdbcExDatabaseMetaData(this);
    }

    /**
     * An echo round trip. The timeout is not applied: the wait is the socket's.
     */
    @Override
    public boolean isValid(int timeout) {
        if (closed) return false;
        try {
            sendAndAck(MessageId.echo);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    /**
     * Catalogs and schemas have no message; as JDBC allows, setting them is ignored and they read
     * as null.
     */
    @Override
    public void setCatalog(String catalog) {
    }

    @Override
    public String getCatalog() {
        return null;
    }

    @Override
    public void setSchema(String schema) {
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    // What follows has no message in the protocol.

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
