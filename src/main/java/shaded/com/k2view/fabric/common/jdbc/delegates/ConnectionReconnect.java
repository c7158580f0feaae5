/*
 * Wraps a JDBC connection obtained from a ConnectionProvider so that statement execution can
 * outlive a dropped connection. Statements and prepared statements created through it are wrapped,
 * and their execute calls run through retry. When a call fails and the connection no longer
 * reports itself valid, retry swaps in a fresh connection, recreates the statement on it and runs
 * the call once more. onReconnect runs after each swap.
 */
package shaded.com.k2view.fabric.common.jdbc.delegates;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import shaded.com.k2view.fabric.common.Util;

public class ConnectionReconnect extends ConnectionDelegate {
    private final ConnectionProvider connectionProvider;
    private final Runnable onReconnect;

    public ConnectionReconnect(ConnectionProvider connectionProvider, Runnable onReconnect) throws SQLException {
        super(connectionProvider.connect());
        this.connectionProvider = connectionProvider;
        this.onReconnect = onReconnect;
    }

    /**
     * Opens the new connection before closing the old one, so a failed connect throws with the
     * current connection still in place. The delegate field is replaced before onReconnect runs.
     */
    private Connection reconnect() throws SQLException {
        Connection newConnection = connectionProvider.connect();
        Util.safeClose(delegate);
        delegate = newConnection;
        onReconnect.run();
        return delegate;
    }

    @Override
    public Statement createStatement() throws SQLException {
        return new StatementReconnect(super.createStatement());
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new PreparedStatementReconnect(sql, super.prepareStatement(sql));
    }

    /**
     * A call is retried at most once, and only when isValid(0) reports the connection dead, where
     * 0 means no timeout in JDBC; an error on a live connection is rethrown as is. If reconnecting
     * or recreating the statement throws anything, the original SQLException is rethrown instead.
     * A failure of the second attempt propagates.
     */
    private <T> T retry(Attempt<T> attempt, ReviveStatement revive) throws SQLException {
        try {
            return attempt.call();
        } catch (SQLException e) {
            if (!isValid(0)) {
                try {
                    revive.revive(reconnect());
                } catch (Throwable ignore) {
                    throw e;
                }
            } else {
                throw e;
            }
            return attempt.call();
        }
    }

    public interface ConnectionProvider {
        Connection connect() throws SQLException;
    }

    private interface Attempt<T> {
        T call() throws SQLException;
    }

    private interface ReviveStatement {
        void revive(Connection currentConnection) throws SQLException;
    }

    private class StatementReconnect extends StatementDelegate {
        private StatementReconnect(Statement statement) {
            super(statement);
        }

        @Override
        public boolean execute(String sql) throws SQLException {
            return retryS(() -> super.execute(sql));
        }

        @Override
        public ResultSet executeQuery(String sql) throws SQLException {
            return retryS(() -> super.executeQuery(sql));
        }

        @Override
        public int executeUpdate(String sql) throws SQLException {
            return retryS(() -> super.executeUpdate(sql));
        }

        private <T> T retryS(Attempt<T> attempt) throws SQLException {
            // delegate here is the statement wrapper's own inherited field, so the retried call
            // runs on a statement created on the new connection.
            return retry(attempt, c -> delegate = c.createStatement());
        }
    }

    private class PreparedStatementReconnect extends PreparedStatementDelegate {
        private final String sql;

        private PreparedStatementReconnect(String sql, PreparedStatement preparedStatement) {
            super(preparedStatement);
            this.sql = sql;
        }

        @Override
        public boolean execute() throws SQLException {
            return retryS(super::execute);
        }

        @Override
        public ResultSet executeQuery() throws SQLException {
            return retryS(super::executeQuery);
        }

        @Override
        public int executeUpdate() throws SQLException {
            return retryS(super::executeUpdate);
        }

        private <T> T retryS(Attempt<T> attempt) throws SQLException {
            // Re-prepares from the kept SQL text on the new connection.
            return retry(attempt, c -> delegate = c.prepareStatement(sql));
        }
    }
}
