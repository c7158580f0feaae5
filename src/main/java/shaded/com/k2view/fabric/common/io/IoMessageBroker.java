/*
 * Creates publishers and subscribers, each configured by an argument map.
 */
package shaded.com.k2view.fabric.common.io;

import java.util.Map;

public interface IoMessageBroker {
    IoMessagePublisher publisher(Map<String, Object> args);
    IoMessageSubscriber subscriber(Map<String, Object> args);
}
