/*
 * Wraps a ResultSetMetaData so it can be passed wherever the JDBC interface is expected, while
 * each answer comes straight from the wrapped object. Column indexes, return values and
 * SQLExceptions pass through unchanged, and nothing is cached, so every answer reflects the
 * wrapped object at the moment of the call.
 */
package shaded.com.k2view.fabric.common.jdbc.delegates;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Forwards every ResultSetMetaData call to the wrapped metadata.
 */
public class ResultSetMetaDataDelegate extends Delegate<ResultSetMetaData> implements ResultSetMetaData {
    /**
     * The wrapped metadata goes to the superclass, which holds it as the delegate field every
     * method below reads.
     */
    public ResultSetMetaDataDelegate(ResultSetMetaData resultSetMetaData) {
        super(resultSetMetaData);
    }

    @Override
    public int getColumnCount() throws SQLException {
        // This count bounds the column indexes the other methods take, which JDBC numbers from 1:
        // with 3 columns, valid indexes are 1 to 3.
        return delegate.getColumnCount();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return delegate.isAutoIncrement(column);
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return delegate.isCaseSensitive(column);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return delegate.isSearchable(column);
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return delegate.isCurrency(column);
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Returns an int rather than a boolean, since JDBC allows a third answer: columnNoNulls,
        // columnNullable or columnNullableUnknown.
        return delegate.isNullable(column);
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return delegate.isSigned(column);
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return delegate.getColumnDisplaySize(column);
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // JDBC's label is the title a query gives the column, such as its AS alias, while
        // getColumnName below gives the underlying name.
        return delegate.getColumnLabel(column);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return delegate.getColumnName(column);
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return delegate.getSchemaName(column);
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return delegate.getPrecision(column);
    }

    @Override
    public int getScale(int column) throws SQLException {
        return delegate.getScale(column);
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return delegate.getTableName(column);
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return delegate.getCatalogName(column);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // The result is a java.sql.Types code, and getColumnTypeName gives the database's own name
        // for that type.
        return delegate.getColumnType(column);
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return delegate.getColumnTypeName(column);
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return delegate.isReadOnly(column);
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return delegate.isWritable(column);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return delegate.isDefinitelyWritable(column);
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Names the Java class that ResultSet.getObject returns for this column.
        return delegate.getColumnClassName(column);
    }
}
