package shaded.com.k2view.fabric.common.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import shaded.com.k2view.fabric.common.Util;

public class JdbcUtil {
    private JdbcUtil() {
    }

    /**
     * Returns the function's value. An SQLException it throws comes out as it is; any other
     * failure is wrapped in an SQLException with the failure as its cause.
     */
    public static <T> T sqlException(Util.WrapFunction<T> wrap) throws SQLException {
        try {
            return wrap.f();
        } catch (Throwable e) {
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    /**
     * Sets params[i] as parameter i + 1.
     */
    public static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    /**
     * Nothing runs until each() is called. The statement and result set it opens are closed when
     * each() returns.
     */
    public static Query query(Connection connection, String sql, Object... params) {
        return row -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                query(statement, params).each(row);
            }
        };
    }

    /**
     * The statement stays open; only the result set opened by each() is closed.
     */
    public static Query query(PreparedStatement statement, Object... params) {
        return row -> {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    row.accept(rs);
                }
            }
        };
    }

    public static void execute(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            statement.execute();
        }
    }

    /**
     * Writes the result set as a text table and closes it; see JdbcResultStringer.
     */
    public static void resultToStream(ResultSet resultSet, OutputStream out, boolean showRowCount, int maxColWidth) throws SQLException, IOException {
        JdbcResultStringer.out(out, resultSet, showRowCount, maxColWidth);
    }

    /**
     * The Java class of a java.sql.Types id, grouped as the server reads the columns: integer
     * kinds are Long, real kinds Double, text kinds String, binary kinds byte[], and unknown ids
     * Object.
     */
    public static Class<?> javaTypeByTypeID(int typeId) {
        switch (typeId) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Long.class;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return Double.class;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.SQLXML:
            case Types.CLOB:
                return String.class;
            case Types.DATE:
                return Date.class;
            case Types.TIME:
                return Time.class;
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Timestamp.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return byte[].class;
            default:
                return Object.class;
        }
    }

    public interface Query {
        void each(Row row) throws SQLException;
    }

    public interface Row {
        void accept(ResultSet rs) throws SQLException;
    }
}
