/*
 * Streams one server-side result set to the client in batches controlled by the client. The
 * constructor sends a header with the fetch size, the column labels and the column types. Each
 * moreRows call, first from sendResult and later on resultSetMoreRows messages, approves fetchSize
 * more rows and sends rows until that allowance is used or the data ends. At the end, or on a read
 * failure, it sends resultSetDone or resultSetInterrupted and closes itself, which removes it from
 * the connection's map.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.server;

import java.io.IOException;
import java.sql.Clob;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;

/**
 * Maintain open ResultSet in the server.
 */
class OpenResultSet implements AutoCloseable {
    private static Log log = Log.a(OpenResultSet.class);

    private final static long DEFAULT_FETCH_SIZE = 1000L;

    private final JdbcExServerConnection sc;
    private final long uid;
    private final ResultSet resultSet;
    private final long fetchSize;
    private int columnCount;
    private int rowsApproved = 0;
    private int rowsFetched = 0;
    private boolean sentClosed = false;
    private Object[] columnTypes;

    OpenResultSet(JdbcExServerConnection sc, long uid, ResultSet resultSet, long fetchSize) throws IOException, SQLException {
        this.sc = sc;
        this.uid = uid;
        this.resultSet = resultSet;
        // A fetch size of zero or less becomes 1000.
        this.fetchSize = fetchSize <= 0 ? DEFAULT_FETCH_SIZE : fetchSize;
        ack();
    }

    private void ack() throws SQLException, IOException {
        try {
            ResultSetMetaData md = resultSet.getMetaData();
            columnCount = md.getColumnCount();
            columnTypes = JdbcExServerConnection.array(columnCount, i -> md.getColumnType(i + 1));
            sc.protocol.send(MessageId.ack, uid, true, fetchSize, JdbcExServerConnection.array(columnCount, i -> md.getColumnLabel(i + 1)), columnTypes);
        } catch (Exception e) { // there is no point to keep the result set open
            Util.safeClose(resultSet);
            throw e;
        }
    }

    void moreRows() throws IOException {
        try {
            // allow more rows, serve rows
            if (sentClosed) return;
            // The allowance accumulates across calls. With fetchSize 1000, the first call sends
            // rows 1 to 1000, and the next call raises the limit to 2000 and sends rows 1001 to
            // 2000.
            rowsApproved += fetchSize;
            for(;;) {
                if (!resultSet.next()) {
                    sc.protocol.send(MessageId.resultSetDone, uid);
                    sentClosed = true;
                    close();
                    break;
                }
                sc.protocol.send(MessageId.resultSetRow, uid, JdbcExServerConnection.array(columnCount, this::readObject));
                if (++rowsFetched >= rowsApproved) {
                    break;
                }
            }
        } catch (Exception e) {
            sentClosed = true;
            JdbcExServerConnection.log.error(e);
            // The failure is not rethrown, so the session goes on. safeExecution keeps a failed
            // send from skipping the close below.
            Util.safeExecution(() -> sc.protocol.send(MessageId.resultSetInterrupted, uid, e.getMessage()));
            close();
        }
    }

    private Object readObject(int i) throws SQLException {
        try {
            // translate zero based to jdbc based index
            return readObjectSpecific(i + 1);
        } catch (Throwable e) {
            // Any failure of the typed read, including a column type code that JDBCType does not
            // know, falls back to getObject.
            log.warn("read specific {} {}", i + 1, tryName(i+1), e);
            // log warn the error and default to getObject
        }
        // default
        return resultSet.getObject(i + 1);
    }

    private String tryName(int i) {
        try {
            return resultSet.getMetaData().getColumnLabel(i);
        } catch (SQLException e) {
            return "(could not determine label name " + e.getMessage() + ")";
        }
    }

    private Object readObjectSpecific(int i) throws SQLException {
        // columnTypes holds the codes read once in ack, indexed from zero, so the JDBC index is
        // shifted back by one here. Integer types are widened to Long and floating types to
        // Double.
        switch (JDBCType.valueOf((int) columnTypes[i - 1])) {
            case BIT:
            case BOOLEAN:
                return orNull(resultSet.getBoolean(i));
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
                return orNull(resultSet.getLong(i));
            case NUMERIC:
            case DECIMAL:
                return orNull(resultSet.getBigDecimal(i));
            case FLOAT:
            case REAL:
            case DOUBLE:
                return orNull(resultSet.getDouble(i));
            case CHAR:
            case VARCHAR:
            case LONGVARCHAR:
            case NCHAR:
            case NVARCHAR:
            case LONGNVARCHAR:
            case SQLXML:
                return orNull(resultSet.getString(i));
            case CLOB:
                Clob clob = orNull(resultSet.getClob(i));
                // The whole CLOB is read into a String, and its length is narrowed to int for
                // getSubString.
                return clob == null ? null : clob.getSubString(1, (int) clob.length());
            case DATE:
                return orNull(resultSet.getDate(i));
            case TIME:
                return orNull(resultSet.getTime(i));
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
                return orNull(resultSet.getTimestamp(i));
            case BINARY:
            case VARBINARY:
            case LONGVARBINARY:
                return orNull(resultSet.getBytes(i));
            default:
                return orNull(resultSet.getObject(i));
        }
    }

    private <T> T orNull(T o) throws SQLException {
        // wasNull must be checked right after the getter, so a SQL NULL read as a primitive 0 or
        // false is sent as null.
        return resultSet.wasNull() ? null : o;
    }

    @Override
    public void close() {
        // This may run after the entry has already been removed, for example by closeResultSet,
        // and the second removal does nothing.
        sc.resultSets.remove(uid);
        Util.safeClose(resultSet);
    }
}
