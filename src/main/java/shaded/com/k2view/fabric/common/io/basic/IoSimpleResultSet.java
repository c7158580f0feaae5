/*
 * Holds a fixed result: an affected-row count, or labels, types and rows given as Object arrays.
 * The iterator turns each array into a row keyed by the labels through IoSimpleRow.factory. A null
 * labels value means the result yields no rows.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.IoCommand;

/**
 * A basic implementation of the {@link IoCommand.Result} interface, as a data container of labels, types and data.<p/>
 * <p>
 * Note that if either labels or types are null while the other one is not, the behavior is undefined.
 */
public class IoSimpleResultSet implements IoCommand.Result {
    /**
     * Set to -1 when built from the labels, types and data constructor.
     */
    private final int rowsAffected;
    private final String[] labels;
    private final Type[] types;
    private final Iterable<Object[]> data;

    /**
     * Shared instances with null labels, so iterating either one yields nothing.
     */
    public static final IoCommand.Result ONE_ROW_AFFECTED = new IoSimpleResultSet(1);
    public static final IoCommand.Result ZERO_ROWS_AFFECTED = new IoSimpleResultSet(0);

    public IoSimpleResultSet(int rowsAffected) {
        this(rowsAffected, null, null, null);
    }

    public IoSimpleResultSet(String[] labels, Type[] types, Iterable<Object[]> data) {
        this(-1, labels, types, data);
    }

    public IoSimpleResultSet(int rowsAffected, String[] labels, Type[] types, Iterable<Object[]> data) {
        this.rowsAffected = rowsAffected;
        this.labels = labels;
        this.types = types;
        // A null data argument becomes an empty list, so iterator() never has to check data for
        // null.
        this.data = Util.def(data, Collections.emptyList());
    }

    @Override
    public int rowsAffected() {
        return rowsAffected;
    }

    @Override
    public String[] labels() {
        return labels;
    }

    @Override
    public Type[] types() {
        return types;
    }

    @Override
    public Iterator<IoCommand.Row> iterator() {
        // Rows are produced only when labels exist; data passed with null labels is never
        // iterated.
        if (labels == null) {
            return Collections.emptyIterator();
        }

        Function<Object[], IoCommand.Row> factory = IoSimpleRow.factory(Arrays.asList(labels));
        return new Iterator<IoCommand.Row>() {
            // Each iterator() call asks data for a new iterator, so repeated iteration starts over
            // only if the Iterable allows it. remove is not overridden and falls back to
            // Iterator's default.
            Iterator<Object[]> rows = data.iterator();

            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public IoCommand.Row next() {
                return factory.apply(rows.next());
            }
        };
    }
}
