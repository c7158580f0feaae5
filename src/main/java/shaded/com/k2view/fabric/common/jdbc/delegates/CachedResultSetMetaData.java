/*
 * Snapshots a result set's column count, labels and types at construction, so those lookups are
 * later answered from arrays without touching the wrapped metadata. If the count cannot be read,
 * it is taken as 0 and no columns are cached.
 */
package shaded.com.k2view.fabric.common.jdbc.delegates;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class CachedResultSetMetaData extends ResultSetMetaDataDelegate {
    private final int columnCount;
    private final String[] labels;
    private final int[] columnType;

    public CachedResultSetMetaData(ResultSetMetaData rsmd) throws SQLException {
        super(rsmd);
        this.columnCount = colCount(rsmd);
        this.labels = new String[this.columnCount];
        this.columnType = new int[this.columnCount];
        for (int i = 0; i < this.columnCount; i++) {
            this.labels[i] = super.getColumnLabel(i + 1);
            this.columnType[i] = super.getColumnType(i + 1);
        }
    }

    private int colCount(ResultSetMetaData rsmd) {
        try {
            return rsmd.getColumnCount();
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // Columns are 1-based. One above the count raises SQLException, so column 4 of 3 gives
        // "Column outside range 4/3".
        if (column > labels.length) {
            throw new SQLException("Column outside range " + column + "/" + labels.length);
        }
        return labels[column - 1];
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        // Returns the label, so a column aliased in SQL also reports the alias as its name.
        return getColumnLabel(column);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        if (column > labels.length) {
            throw new SQLException("Column outside range " + column + "/" + labels.length);
        }
        return columnType[column - 1];
    }
}
