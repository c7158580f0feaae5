/*
 * Opens sessions by identifier and parameter map; the one-argument form passes an empty map, and
 * close does nothing by default.
 */
package shaded.com.k2view.fabric.common.io;

import java.util.Collections;
import java.util.Map;

public interface IoProvider extends AutoCloseable {
    IoSession createSession(String identifier, Map<String, Object> params) throws Exception;

    default IoSession createSession(String identifier) throws Exception {
        return createSession(identifier, Collections.emptyMap());
    }

    @Override
    default void close() {
    }
}
