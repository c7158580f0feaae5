/*
 * Runs SQL over the connection and keeps at most one current result, either an open
 * JdbcExResultSet or an update count. Every execute path goes through myExecute. It clears the
 * prior result with getMoreResults, then sends the message id and params along with the fetch size
 * and max rows. It reads the ack to decide which kind of result to keep. executeQuery and
 * executeUpdate add a check that the kind matches what they promise. close reuses the same cleanup
 * and then blocks further executions, and JDBC features with no protocol message throw
 * SQLFeatureNotSupportedException.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.client;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Message;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;

/**
 * Ad hoc statement: each execution sends its sql. JdbcExPreparedStatement overrides the message
 * and its params, and shares the rest.
 */
public class JdbcExStatement implements Statement {

    final JdbcExConnection jdbcExConnection;
    final long uid;
    /**
     * 0 lets the server choose its default.
     */
    private int fetchSize = 0;
    /**
     * 0 means no limit.
     */
    private int maxRows = 0;
    /**
     * These two fields describe the current result: a non-null resultSet with updateCount -1, or a
     * null resultSet with a count. When resultSet is null and the count is -1, there is no result.
     */
    private JdbcExResultSet resultSet = null;
    private int updateCount = -1;
    private boolean closed = false;

    JdbcExStatement(JdbcExConnection jdbcExConnection, long uid) {
        this.jdbcExConnection = jdbcExConnection;
        this.uid = uid;
    }

    /**
     * Closes the previous result, then sends the execution. The ack is either (true, fetch size,
     * labels, types), which opens a result set under the ack's uid, or (false, update count).
     */
    boolean myExecute(Object... params) throws SQLException {
        // Once close has set the flag, every later execution is refused here, before anything is
        // sent.
        if (closed) throw new SQLException("Statement is closed");
        // Clearing first closes a result set left by an earlier execution before the new one
        // replaces it, so a stale update count never survives into the next result.
        getMoreResults();
        // fetchSize and maxRows are read at send time, so setFetchSize and setMaxRows only affect
        // executions that start after the call.
        Message message = jdbcExConnection.sendAndAck(myExecuteMessageId(), params(params), fetchSize, maxRows);
        if ((Boolean) message.params[0]) {
            // The ack carries labels at params[2], types at params[3] and the fetch size at
            // params[1] as a Long. The ack's uid, not this statement's, is handed to the result
            // set.
            resultSet = new JdbcExResultSet(jdbcExConnection, this, message.uid, (Object[]) message.params[2], (Object[]) message.params[3], (int) (long) message.params[1]);
            return true;
        }
        // The cast unboxes the Long and narrows it to int. A count above Integer.MAX_VALUE wraps,
        // so 2^31 becomes -2147483648.
        updateCount = (int) (long) message.params[1];
        return false;
    }

    /**
     * Here params[0] is the sql.
     */
    Object params(Object[] params) {
        // Entries after params[0] are ignored, so execute(sql) sends just the string.
        return params[0];
    }

    protected MessageId myExecuteMessageId() {
        return MessageId.executeStatement;
    }

    ResultSet myExecuteQuery(Object[] params) throws SQLException {
        // When the ack reports an update count instead, that count stays recorded in updateCount
        // even though this throws.
        if (!myExecute(params)) throw new SQLException("The statement did not return a result set");
        return resultSet;
    }

    int myExecuteUpdate(Object[] params) throws SQLException {
        if (myExecute(params)) {
            // Closes the result set the caller will never receive before throwing. Afterwards
            // getResultSet returns null and getUpdateCount returns -1.
            getMoreResults();
            throw new SQLException("The statement returned a result set");
        }
        return updateCount;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return myExecute(new Object[]{sql});
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        return myExecuteQuery(new Object[]{sql});
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return myExecuteUpdate(new Object[]{sql});
    }

    @Override
    public ResultSet getResultSet() {
        // Returns the set opened by the last execution that produced rows. It is null after an
        // update, after getMoreResults and after close.
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        // Returns -1 when the current result is a result set or when there is no result, following
        // the JDBC convention.
        return updateCount;
    }

    /**
     * An execution has a single result, so this closes it and reports that no other follows.
     */
    @Override
    public boolean getMoreResults() {
        // This is the cleanup shared by myExecute, myExecuteUpdate and close. Resetting both
        // fields afterwards is what leaves the statement with no current result.
        Util.safeClose(resultSet);
        resultSet = null;
        updateCount = -1;
        return false;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Only negative counts are rejected; 0 is accepted.
        if (rows < 0) throw new SQLException("Invalid fetch size " + rows);
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        // Only negative limits are rejected; 0 is accepted.
        if (max < 0) throw new SQLException("Invalid max rows " + max);
        maxRows = max;
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public Connection getConnection() {
        return jdbcExConnection;
    }

    @Override
    public void close() {
        // The open result set is closed before the flag is set. Calling close again only repeats
        // the cleanup.
        getMoreResults();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public int getFetchDirection() {
        // These three values are fixed, and setFetchDirection below is unsupported, so the
        // direction cannot be changed.
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are collected, so this returns null and clearWarnings has nothing to clear.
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
    public void setFetchDirection(int direction) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isPoolable() {
        // This getter reports false while its setter throws, so callers reading the flag still get
        // an answer; isCloseOnCompletion below does the same.
        return false;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCloseOnCompletion() {
        return false;
    }
}
