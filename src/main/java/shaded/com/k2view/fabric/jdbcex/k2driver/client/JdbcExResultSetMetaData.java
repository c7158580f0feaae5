/*
 * Answers JDBC column metadata from two parallel arrays, one label and one type id per column,
 * kept for the object's life. Label and type lookups go through index, which turns a 1-based JDBC
 * column into an array slot or throws. The type id drives a chain of answers: getColumnType reads
 * it, getColumnTypeName names it through JDBCType, getColumnClassName maps that name to a Java
 * class, and isSigned tests that class. Every other property is a constant.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.client;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Built from the labels and the java.sql.Types ids (sent as Longs) that came with the result set or
 * the prepared statement, without a call to the server. What they don't tell is answered with the
 * JDBC values for "unknown".
 */
public class JdbcExResultSetMetaData implements ResultSetMetaData {
    /**
     * Entry i of each array describes column i+1. Only labels.length bounds the columns, so types
     * must hold at least as many entries as labels.
     */
    private final Object[] labels;
    private final Object[] types;

    public JdbcExResultSetMetaData(Object[] labels, Object[] types) {
        this.labels = labels;
        this.types = types;
    }

    /**
     * Columns are 1-based.
     */
    private int index(int column) throws SQLException {
        // With three labels, columns 1 to 3 map to slots 0 to 2, while 0 or 4 throws, for 4 with
        // the message "Column outside range 4/3".
        if (column < 1 || column > labels.length) throw new SQLException("Column outside range " + column + "/" + labels.length);
        return column - 1;
    }

    @Override
    public int getColumnCount() {
        return labels.length;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // The cast expects every label to be a String; a label of another type makes it throw
        // ClassCastException.
        return (String) labels[index(column)];
    }

    /**
     * The column name is reported as the label.
     */
    @Override
    public String getColumnName(int column) throws SQLException {
        return getColumnLabel(column);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // Casting to Number and taking intValue turns the boxed Long into the java.sql.Types
        // constant, for example Long 12 into 12 (VARCHAR).
        return ((Number) types[index(column)]).intValue();
    }

    /**
     * A vendor id that java.sql.JDBCType does not know is named OTHER.
     */
    @Override
    public String getColumnTypeName(int column) throws SQLException {
        try {
            // Id 4 gives INTEGER, while an id with no JDBCType constant makes valueOf throw
            // IllegalArgumentException and lands in the catch.
            return JDBCType.valueOf(getColumnType(column)).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER.getName();
        }
    }

    /**
     * The class of the values the server sends for the type, as JdbcExResultSet.getObject gives
     * them.
     */
    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Any name not listed, including OTHER from an unknown id, falls to default and yields
        // java.lang.Object. For example, id 3 is DECIMAL and gives java.lang.Long, and id 93 is
        // TIMESTAMP and gives java.sql.Timestamp.
        switch (getColumnTypeName(column)) {
            case "BIT":
            case "BOOLEAN":
                return Boolean.class.getName();
            case "TINYINT":
            case "SMALLINT":
            case "INTEGER":
            case "BIGINT":
            case "NUMERIC":
            case "DECIMAL":
                return Long.class.getName();
            case "FLOAT":
            case "REAL":
            case "DOUBLE":
                return Double.class.getName();
            case "CHAR":
            case "VARCHAR":
            case "LONGVARCHAR":
            case "NCHAR":
            case "NVARCHAR":
            case "LONGNVARCHAR":
            case "SQLXML":
            case "CLOB":
                return String.class.getName();
            case "DATE":
            case "TIME":
            case "TIMESTAMP":
            case "TIME_WITH_TIMEZONE":
            case "TIMESTAMP_WITH_TIMEZONE":
                return Timestamp.class.getName();
            case "BINARY":
            case "VARBINARY":
            case "LONGVARBINARY":
                // For a byte array, getName returns the JVM array name "[B", not "byte[]".
                return byte[].class.getName();
            default:
                return Object.class.getName();
        }
    }

    @Override
    public boolean isAutoIncrement(int column) {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) {
        return true;
    }

    @Override
    public boolean isSearchable(int column) {
        return true;
    }

    @Override
    public boolean isCurrency(int column) {
        return false;
    }

    @Override
    public int isNullable(int column) {
        // Nothing in the labels or types carries nullability, so the ResultSetMetaData constant
        // for unknown is returned.
        return columnNullableUnknown;
    }

    /**
     * Numbers travel as Long or Double, both signed.
     */
    @Override
    public boolean isSigned(int column) throws SQLException {
        String className = getColumnClassName(column);
        // A BIGINT column maps to java.lang.Long and is signed. VARCHAR, BOOLEAN, TIMESTAMP and
        // unknown ids map to other classes and report false.
        return className.equals(Long.class.getName()) || className.equals(Double.class.getName());
    }

    @Override
    public int getColumnDisplaySize(int column) {
        // No sizes arrive with the labels and types, so display size, precision and scale all
        // report 0.
        return 0;
    }

    @Override
    public int getPrecision(int column) {
        return 0;
    }

    @Override
    public int getScale(int column) {
        return 0;
    }

    @Override
    public String getSchemaName(int column) {
        // Schema, table and catalog are not known here, so all three report an empty string.
        return "";
    }

    @Override
    public String getTableName(int column) {
        return "";
    }

    @Override
    public String getCatalogName(int column) {
        return "";
    }

    @Override
    public boolean isReadOnly(int column) {
        return true;
    }

    @Override
    public boolean isWritable(int column) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        // Only types this object already is can be unwrapped; for any other iface, Class.cast
        // throws ClassCastException.
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
