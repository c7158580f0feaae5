/*
 * Exposes a JDBC connection as an IO session. statement() runs SQL text passed as its single
 * argument, and prepareStatement() binds arguments to a precompiled command. Both wrap the outcome
 * either as a row-iterable result or as an update count. Transactions map onto the connection's
 * auto-commit flag, and commit and rollback switch it back on afterwards. The connection is either
 * opened from a JDBC URL and parameter properties or supplied by the caller, and close, abort and
 * the result wrappers all act on it directly.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.AbstractIoSession;
import shaded.com.k2view.fabric.common.io.IoCommand;
import shaded.com.k2view.fabric.common.io.IoSession;
import shaded.com.k2view.fabric.common.jdbc.JdbcUtil;

public class IoJdbc extends AbstractIoSession {
    private final Connection connection;

    IoJdbc(String identifier, Map<String, Object> params) throws Exception {
        this.connection = connect(identifier, params);
    }

    public IoJdbc(Connection connection) {
        this.connection = connection;
    }

    public Connection connection() {
        return connection;
    }

    /**
     * Every entry of the parameter map is passed to the driver as a connection property, with no
     * filtering.
     */
    protected Connection connect(String identifier, Map<String, Object> params) throws Exception {
        Properties properties = new Properties();
        if (params != null) {
            properties.putAll(params);
        }
        return DriverManager.getConnection(identifier, properties);
    }

    @Override
    public IoCommand.Statement statement() throws Exception {
        return new JdbcStatement<>(connection.createStatement());
    }

    @Override
    public IoCommand.Statement prepareStatement(String command) throws Exception {
        return new JdbcStatement<PreparedStatement>(connection.prepareStatement(command)) {
            @Override
            public IoCommand.Result execute(Object... params) throws Exception {
                JdbcUtil.bind(statement, params);
                return result(statement.execute());
            }
        };
    }

    @Override
    public void beginTransaction() throws Exception {
        // Turning auto-commit off starts a transaction that lasts until commit or rollback.
        connection.setAutoCommit(false);
    }

    @Override
    public boolean isTransactional() {
        return true;
    }

    @Override
    public void commit() throws Exception {
        // Auto-commit is restored after the transaction ends, so later statements commit
        // individually again; if commit throws, auto-commit stays off.
        connection.commit();
        connection.setAutoCommit(true);
    }

    @Override
    public void rollback() throws Exception {
        connection.rollback();
        connection.setAutoCommit(true);
    }

    @Override
    public void close() throws Exception {
        connection.close();
        super.close();
    }

    @Override
    public void abort() throws Exception {
        // The executor runs the abort work on the calling thread.
        connection.abort(Runnable::run);
    }

    @Override
    public IoSession.IoSessionCompartment compartment() {
        return IoSession.IoSessionCompartment.SHARED;
    }

    private class JdbcStatement<T extends java.sql.Statement> implements IoCommand.Statement {
        final T statement;

        private JdbcStatement(T statement) {
            this.statement = statement;
        }

        @Override
        public IoCommand.Result execute(Object... params) throws Exception {
            // The plain statement takes exactly one argument, the SQL text, and any other count is
            // rejected before reaching the driver.
            if (params.length != 1) {
                throw new IllegalArgumentException("A Statement needs a single parameter with the command syntax");
            }
            return result(statement.execute(String.valueOf(params[0])));
        }

        /**
         * execute returns true for a query, which gets the row-iterable wrapper; otherwise the
         * update count becomes an IoSimpleResultSet.
         */
        IoCommand.Result result(boolean isResultSet) throws SQLException {
            return isResultSet ? new JdbcResultSet(statement.getResultSet()) : new IoSimpleResultSet(statement.getUpdateCount());
        }

        @Override
        public void close() throws Exception {
            statement.close();
        }
    }

    private class JdbcResultSet implements IoCommand.Result {
        private final ResultSet resultSet;

        JdbcResultSet(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        @Override
        public int rowsAffected() {
            // A query result reports -1, leaving the row count to iteration.
            return -1;
        }

        @Override
        public void close() throws Exception {
            resultSet.close();
        }

        @Override
        public String[] labels() throws Exception {
            ResultSetMetaData md = resultSet.getMetaData();
            String[] cn = new String[md.getColumnCount()];
            for (int i = 0; i < cn.length; i++) {
                // JDBC columns are numbered from 1, so array slot i reads column i + 1.
                cn[i] = md.getColumnLabel(i + 1);
            }
            return cn;
        }

        @Override
        public Type[] types() throws Exception {
            ResultSetMetaData md = resultSet.getMetaData();
            Type[] ct = new Type[md.getColumnCount()];
            for (int i = 0; i < ct.length; i++) {
                ct[i] = JdbcUtil.javaTypeByTypeID(md.getColumnType(i + 1));
            }
            return ct;
        }

        @Override
        public Iterator<IoCommand.Row> iterator() {
            // Each call builds a new iterator over the same ResultSet, sharing its cursor, so it
            // continues from wherever an earlier iteration stopped.
            return Util.rte(() -> new IoJdbcResultSetIterator(resultSet));
        }
    }

}
