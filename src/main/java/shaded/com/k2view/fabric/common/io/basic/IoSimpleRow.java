package shaded.com.k2view.fabric.common.io.basic;

import java.util.Map;
import java.util.function.Function;

import shaded.com.k2view.fabric.common.VirtualMap;
import shaded.com.k2view.fabric.common.io.IoCommand;

/**
 * Implementation of the {@link IoCommand.Row} interface, backed by an array of values.
 */
public class IoSimpleRow extends VirtualMap.Row<String, Object> implements IoCommand.Row {
    public IoSimpleRow(Object[] values, Map<String, Integer> keys) {
        super(values, keys);
    }

    /**
     * keyMap is rebuilt on every call of the returned function, so each row gets its own key map.
     * The value array is passed straight to the superclass.
     */
    public static Function<Object[], IoCommand.Row> factory(Iterable<String> keys) {
        return vs -> new IoSimpleRow(vs, keyMap(keys));
    }
}
