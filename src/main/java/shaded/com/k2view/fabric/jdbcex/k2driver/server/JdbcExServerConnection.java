/*
 * Runs one client session. It reads protocol messages until disconnect, dispatches each through a
 * static table of handlers keyed by MessageId, and replies with ack, error or data messages. A
 * hello must come first, because it opens the JDBC connection that the other handlers use.
 * Prepared statements and open result sets are kept in per-session maps, keyed by the uid of the
 * message that created them, and later messages name them by that uid. On disconnect or a fatal
 * failure, the open result sets, the statements and the connection are closed.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.jdbc.JdbcUtil;
import shaded.com.k2view.fabric.common.jdbc.delegates.ResultSetDelegate;
import shaded.com.k2view.fabric.common.jdbc.delegates.StatementDelegate;
import shaded.com.k2view.fabric.jdbcex.common.ConnectionProvider;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Message;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Protocol;

class JdbcExServerConnection {

    private static final int MAX_PREPARED_STATEMENTS = 10000;

    static final Log log = Log.a(JdbcExServerConnection.class);

    /**
     * A handler returns true when the caller should reply with a bare ack carrying the message
     * uid. It returns false when the handler has already sent its own reply.
     */
    interface Action {
        boolean handle(JdbcExServerConnection client, long uid, Object[] params) throws Exception;
    }

    interface ColumnValue {
        Object valueAt(int i) throws SQLException;
    }

    /**
     * Built once and shared by every session. A message id with no entry gets an "Unsupported
     * action" error.
     */
    private final static Map<MessageId, Action> actions = hookActions();

    final Protocol protocol;
    private final ConnectionProvider connections;
    private final Map<Long, PreparedStatement> preparedStatements = new HashMap<>();
    final Map<Long, OpenResultSet> resultSets = new HashMap<>();
    private final AtomicBoolean shuttingDown;
    private Connection connection = null;

    JdbcExServerConnection(Protocol protocol, ConnectionProvider connections, AtomicBoolean shuttingDown) {
        this.protocol = protocol;
        this.connections = connections;
        this.shuttingDown = shuttingDown;
    }

    private static Map<MessageId, Action> hookActions() {
        Map<MessageId, Action> map = new EnumMap<>(MessageId.class);
        map.put(MessageId.hello, (client, uid, params) -> {
            // params[0] is the connection URI and params[1] is an array that Util.map turns into
            // the connection properties.
            client.start(new URI((String) params[0]), Util.map((Object[]) params[1]), uid);
            return false;
        });
        map.put(MessageId.echo, (client, uid, params) -> {
            client.protocol.send(MessageId.echo, uid, params);
            return false;
        });
        map.put(MessageId.autoCommit, (client, uid, params) -> {
            client.connection.setAutoCommit((Boolean) params[0]);
            return true;
        });
        map.put(MessageId.getAutoCommit, (client, uid, params) -> {
            client.protocol.send(MessageId.ack, uid, client.connection.getAutoCommit());
            return false;
        });
        map.put(MessageId.commit, (client, uid, params) -> {
            client.connection.commit();
            return true;
        });
        map.put(MessageId.rollback, (client, uid, params) -> {
            client.connection.rollback();
            return true;
        });
        map.put(MessageId.executeStatement, (client, uid, params) -> {
            client.executeAdHocStatement(uid, (String) params[0], (Long) params[1], (Long) params[2]);
            return false;
        });
        map.put(MessageId.prepareStatement, (client, uid, params) -> {
            client.prepareStatement(uid, params);
            return false;
        });
        map.put(MessageId.closePreparedStatement, (client, uid, params) -> {
            // The prepared statement is stored under the uid of its prepare message, so this
            // message's uid must be that id. A null result from safeClose is treated as not found.
            if (Util.safeClose(client.preparedStatements.remove(uid)) == null) {
                log.warn("closePreparedStatement can't find {}", uid);
            }
            return false;
        });
        map.put(MessageId.executePreparedStatement, (client, uid, params) -> {
            client.executePreparedStatement(uid, (Object[]) params[0], (Long) params[1], (Long) params[2]);
            return false;
        });
        map.put(MessageId.resultSetMoreRows, (client, uid, params) -> {
            OpenResultSet ors = client.resultSets.get(uid);

            // ignore requests for a result set that is already closed
            if (ors != null) {
                ors.moreRows();
            }
            return false;
        });
        map.put(MessageId.closeResultSet, (client, uid, params) -> {
            Util.safeClose(client.resultSets.remove(uid));
            return false;
        });
        map.put(MessageId.metaDataGetter, (client, uid, params) -> {
            client.metaDataGetter(uid, params);
            return false;
        });
        map.put(MessageId.metaDataQuery, (client, uid, params) -> {
            client.metaDataQuery(uid, params);
            return false;
        });
        return map;
    }

    /**
     * The properties map is modified here, so it must be mutable. A non-numeric timeout value
     * throws NumberFormatException before any connection is opened.
     */
    private void start(URI uri, Map<String, String> map, long uid) throws SQLException, IOException {
        String timeout = map.get("timeout");
        if (timeout != null) {
            protocol.setTimeout(Integer.parseInt(timeout));
        }
        map.put("remoteIP", protocol.remoteIP());
        connection = connections.get(new URI[]{uri}, map);
        protocol.send(MessageId.ack, uid);
    }

    private void prepareStatement(long uid, Object[] params) throws SQLException, IOException {
        // The limit counts the statements open in this session only. Closing one with
        // closePreparedStatement frees a slot.
        if (preparedStatements.size() >= MAX_PREPARED_STATEMENTS) {
            throw new SQLException("Too many prepared statements " + MAX_PREPARED_STATEMENTS);
        }
        PreparedStatement ps = connection.prepareStatement((String) params[0]);
        try {
            ResultSetMetaData md = ps.getMetaData();
            ParameterMetaData pmd = ps.getParameterMetaData();
            int cc = colCount(md);
            // The reply carries the parameter count, the column labels and the column types.
            // colCount gives 0 when the statement has no result metadata, so a statement such as
            // an update reports no columns.
            protocol.send(MessageId.ack, uid, pmd.getParameterCount(), array(cc, i -> md.getColumnLabel(i + 1)), array(cc, i -> md.getColumnType(i + 1)));
        } catch (Exception e) {
            // don't leak the statement if its metadata can't be sent
            Util.safeClose(ps);
            throw e;
        }
        // The statement is stored only after its ack has been sent, so a failed reply leaves no
        // entry in the map.
        preparedStatements.put(uid, ps);
    }

    private static int colCount(ResultSetMetaData md) {
        try {
            return md == null ? 0 : md.getColumnCount();
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Any failure that escapes the message loop is sent to the client, and the session then waits
     * for the client to disconnect. A failure is logged only when the server is not shutting down.
     */
    void talk() throws IOException {
        try {
            talkAndCloseJdbc();
        } catch (Throwable e) {
            if (!shuttingDown.get()) {
                log.error(e);
            }
            protocol.send(e);
            protocol.waitForDisconnect();
        }
    }

    private void talkAndCloseJdbc() throws Exception {
        try {
            Message message;
            while ((message = protocol.recv()).messageId != MessageId.disconnect) {
                handleMessage(message);
            }
        } finally {
            // The values are copied first, because OpenResultSet.close removes its own entry from
            // resultSets, and removing while iterating the live map would fail. Result sets are
            // closed before their statements, and the statements before the connection.
            new ArrayList<>(resultSets.values()).forEach(Util::safeClose);
            new ArrayList<>(preparedStatements.values()).forEach(Util::safeClose);
            Util.safeClose(connection);
        }
    }

    private void handleMessage(Message message) throws Exception {
        Action action = actions.get(message.messageId);
        if (action == null) {
            protocol.send(MessageId.error, message.uid, "Unsupported action " + message.messageId);
        } else {
            try {
                // Before hello there is no connection, so the ProtocolException below is rethrown
                // by the catch and ends the session.
                if (connection == null && message.messageId != MessageId.hello) {
                    throw new ProtocolException("First message must be hello");
                }
                boolean sendAck = action.handle(this, message.uid, message.params);
                if (sendAck) {
                    protocol.send(MessageId.ack, message.uid);
                }
            } catch (Exception e) {
                // A failure is fatal when there is no connection or the connection is no longer
                // valid, and the session ends. Otherwise the client receives an error reply and
                // the loop goes on.
                if (connection == null || !connection.isValid(0)) {
                    throw e;
                } else {
                    log.warn(e);
                    protocol.send(MessageId.error, message.uid, message(e));
                }
            }
        }
    }

    /**
     * Supplies readable text for exceptions without a message. For example, an NPE with no message
     * gives "Null pointer exception", and an IllegalStateException with a null message gives
     * "IllegalStateException".
     */
    private String message(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) {
            if (e instanceof NullPointerException) {
                m = "Null pointer exception";
            } else {
                m = e.getClass().getSimpleName();
            }
        }

        return m;
    }

    private void executeAdHocStatement(long uid, String sql, long fetchSize, long maxRows) throws SQLException, IOException {
        // A new statement is created for each ad-hoc query. It is closed here on any failure,
        // because no result set owns it yet.
        Statement statement = connection.createStatement();
        try {
            statement.setMaxRows((int) maxRows);
            // Passing true ties the ad-hoc statement's life to its result set, or ends it once an
            // update count is sent.
            sendResult(statement, statement.execute(sql), uid, fetchSize, true);
        } catch (Exception e) {
            Util.safeClose(statement);
            throw e;
        }
    }

    private void executePreparedStatement(long uid, Object[] params, long fetchSize, long maxRows) throws SQLException, IOException {
        // params[0] is the uid of the earlier prepareStatement message and params[1] holds the
        // bind values. The result set is stored under this message's uid.
        long preparedStatementId = (long) params[0];
        PreparedStatement ps = preparedStatements.get(preparedStatementId);
        if (ps == null) {
            throw new SQLException("Can't find prepared statement " + preparedStatementId);
        }
        ps.setMaxRows((int) maxRows);
        Object[] executionParams = (Object[]) params[1];
        JdbcUtil.bind(ps, executionParams);
        // The statement is kept open after execution, because it stays registered for later
        // executions.
        sendResult(ps, ps.execute(), uid, fetchSize, false);
    }

    /**
     * When there is a result set, the OpenResultSet constructor sends the column header, and
     * moreRows then sends the first batch of rows. When there is none, the reply is an ack with
     * false and the update count.
     */
    private void sendResult(Statement statement, boolean hasResultSet, long uid, long fetchSize, boolean closeStatement) throws SQLException, IOException {
        if (hasResultSet) {
            ResultSet rs = statement.getResultSet();
            if (closeStatement) {
                // The wrapper closes the owning statement after the result set closes, whether the
                // result set is closed by the client, at end of data or at session cleanup.
                rs = new ResultSetDelegate(rs) {
                    @Override
                    public void close() throws SQLException {
                        try {
                            super.close();
                        } finally {
                            Util.safeClose(statement);
                        }
                    }
                };
            }
            OpenResultSet ors = new OpenResultSet(this, uid, rs, fetchSize);
            resultSets.put(uid, ors);
            ors.moreRows();
        } else {
            protocol.send(MessageId.ack, uid, false, statement.getUpdateCount());
            if (closeStatement) {
                Util.safeClose(statement);
            }
        }
    }

    /**
     * params[0] names a DatabaseMetaData method and the remaining entries are its arguments. For
     * example, "getTables" with four arguments gives params.length 5, and the lookup searches for
     * a four-parameter method.
     */
    private void metaDataGetter(long uid, Object[] params) throws Exception {
        Method method = findMethod((String) params[0], params.length - 1);
        normalizeParamTypes(params);
        Object result = invoke(method, connection.getMetaData(), Arrays.copyOfRange(params, 1, params.length));
        protocol.send(MessageId.ack, uid, result);
        return;
    }

    private void metaDataQuery(long uid, Object[] params) throws Exception {
        Method method = findMethod((String) params[0], params.length - 1);
        normalizeParamTypes(params);
        ResultSet result = (ResultSet) invoke(method, connection.getMetaData(), Arrays.copyOfRange(params, 1, params.length));
        if (result == null) {
            throw new SQLException("Result set is null for metadata query " + Arrays.toString(params));
        } else {
            // The delegate wraps null and exists only to give sendResult a statement whose
            // getResultSet returns the metadata result. closeStatement is false, so nothing tries
            // to close it. A fetch size of 0 selects the default batch size in OpenResultSet.
            sendResult(new StatementDelegate(null) {
                @Override
                public ResultSet getResultSet() {
                    return result;
                }
            }, true, uid, 0, false);
        }
    }

    private Object invoke(Method method, Object target, Object... params) throws Exception {
        try {
            // The underlying exception is unwrapped so that its own message reaches the client
            // through message(e). Errors stay wrapped.
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            Throwable targetEx = e.getTargetException();
            if (targetEx instanceof Exception) {
                throw (Exception) (targetEx);
            } else {
                throw e;
            }
        }
    }

    /**
     * Index 0 is the method name and is skipped. Each Long argument becomes an Integer and each
     * array becomes a String[], matching the int and String[] parameters of the metadata methods,
     * for example the types array of getTables.
     */
    private void normalizeParamTypes(Object[] params) {
        for (int i = 1; i < params.length; i++) {
            if (params[i] instanceof Long) {
                params[i] = ((Long) params[i]).intValue();
            }

            if (params[i] instanceof Object[]) {
                params[i] = toStringArray((Object[]) params[i]);
            }
        }
    }

    private String[] toStringArray(Object[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < strings.length; i++) {
            // Null elements stay null instead of becoming the text "null".
            strings[i] = values[i] == null ? null : values[i].toString();
        }
        return strings;
    }

    private static Method findMethod(String methodName, int paramCount) throws NoSuchMethodException {
        for (Method candidate : DatabaseMetaData.class.getMethods()) {
            // Methods are matched on name and parameter count only, and the first match from
            // getMethods is returned.
            if (candidate.getName().equals(methodName) && paramCount == candidate.getParameterCount()) {
                return candidate;
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Indexes are zero-based. Callers add 1 when reading JDBC columns.
     */
    static Object[] array(int size, ColumnValue source) throws SQLException {
        Object[] values = new Object[size];
        for (int i = 0; i < size; i++) {
            values[i] = source.valueAt(i);
        }
        return values;
    }

}
