/*
 * Adapts a forward-only JDBC cursor to a Java iterator of rows, each built with the column labels
 * read once in the constructor. A flag records whether hasNext has already advanced the cursor, so
 * hasNext may be called any number of times before next without skipping rows.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.IoCommand;

class IoJdbcResultSetIterator implements Iterator<IoCommand.Row> {
    private final ResultSet resultSet;
    private final Function<Object[], IoCommand.Row> rowFactory;
    private final int cc;
    /**
     * True while the cursor has advanced to a row that next has not yet returned; hasNext then
     * caches whether that row exists.
     */
    private boolean didNext;
    private boolean hasNext;

    IoJdbcResultSetIterator(ResultSet resultSet) throws SQLException {
        this.resultSet = resultSet;
        List<String> cols = new ArrayList<>();
        // A null result set gives an iterator with no columns and no rows.
        if (resultSet == null) {
            cc = 0;
        } else {

            ResultSetMetaData md = resultSet.getMetaData();
            cc = md.getColumnCount();
            for (int i = 0; i < cc; i++) {
                cols.add(md.getColumnLabel(i + 1));
            }
        }

        rowFactory = IoSimpleRow.factory(cols);
    }

    @Override
    public boolean hasNext() {
        return Util.rte(() -> {
            if (!didNext) {
                hasNext = resultSet != null && resultSet.next();
                didNext = true;
            }
            return hasNext;
        });
    }

    @Override
    public IoCommand.Row next() {
        return Util.rte(() -> {
            // When next is called without hasNext, the cursor advances here; didNext is then
            // cleared so the following call advances again.
            if (!didNext) {
                hasNext = resultSet != null && resultSet.next();
            }
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            didNext = false;
            return rowFactory.apply(values());
        });
    }

    private Object[] values() {
        return Util.rte(() -> {
            Object[] o = new Object[cc];
            for (int i = 0; i < o.length; i++) {
                // Reads all cc columns of the current row by 1-based index, in the same order as
                // the labels.
                o[i] = resultSet.getObject(i + 1);
            }
            return o;
        });
    }

}
