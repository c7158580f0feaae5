/*
 * Command contract: a session hands out Statements, and each one runs with positional parameters
 * and yields a Result whose rows are string-keyed maps.
 */
package shaded.com.k2view.fabric.common.io;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public interface IoCommand extends AutoCloseable {

    Statement statement() throws Exception;

    Statement prepareStatement(String command) throws Exception;

    interface Statement extends AutoCloseable {
        Result execute(Object... params) throws Exception;

        @Override
        default void close() throws Exception {}
    }

    interface Result extends AutoCloseable, Iterable<Row> {

        /**
         * Defaults to -1, with labels and types null and an empty row iterator, so an
         * implementation overrides only what it supplies.
         */
        default int rowsAffected() throws Exception {
            return -1;
        }

        @Override
        default void close() throws  Exception {

        }

        default String[] labels() throws Exception {
            return null;
        }

        default Type[] types() throws Exception {
            return null;
        }

        @Override
        default Iterator<Row> iterator() {
            return Collections.emptyIterator();
        }
    }

    interface Row extends Map<String, Object> {
    }
}
