/*
 * Sends an object along with a parameter map; closed through AutoCloseable.
 */
package shaded.com.k2view.fabric.common.io;

import java.util.Map;

public interface IoMessagePublisher extends AutoCloseable {
    void send(Object message, Map<String, Object> params) throws Exception;
}
