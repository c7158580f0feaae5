/*
 * Provides a row whose column values are fetched on demand: columnAt(i) calls the supplied cell
 * function with the column index. Column names are mapped to indexes through keyMap. The factory
 * returns a supplier that builds a new row around the same cell function on each call.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import shaded.com.k2view.fabric.common.VirtualMap;
import shaded.com.k2view.fabric.common.io.IoCommand;

/**
 * Implementation of the {@link IoCommand.Row} interface, lazily retrieving the values, supporting
 * the programmatic use-case.
 */
public class IoVirtualRow extends VirtualMap.VirtualRow<String, Object> implements IoCommand.Row {
    private final IntFunction<Object> cell;

    public IoVirtualRow(IntFunction<Object> cell, Map<String, Integer> keys) {
        super(keys);
        this.cell = cell;
    }

    public static Supplier<IoCommand.Row> factory(IntFunction<Object> cell, Iterable<String> keys) {
        return () -> new IoVirtualRow(cell, keyMap(keys));
    }

    @Override
    protected Object columnAt(int i) {
        return cell.apply(i);
    }
}
