/*
 * Chooses a session implementation from the prefix of the identifier string, checked in a fixed
 * order, and hands anything unmatched to the delegate's own createSession.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.util.Map;

import shaded.com.k2view.fabric.common.io.IoProviderDelegate;
import shaded.com.k2view.fabric.common.io.IoSession;
import shaded.com.k2view.fabric.common.io.basic.pubsub.InMemoryMessageProvider;

public class BasicIoProvider extends IoProviderDelegate {

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        // Only the file scheme goes to the local file system; "sleep:" must match exactly, while
        // "broker:memory" matches any identifier beginning with it.
        if (identifier.startsWith("file://")) {
            return new LocalFileSystem(identifier);
        }
        if (identifier.startsWith("jdbc:")) {
            return new IoJdbc(identifier, params);
        }
        if (identifier.startsWith("http://") || identifier.startsWith("https://")) {
            return new IoHttp(identifier, params);
        }
        if (identifier.startsWith("broker:memory")) {
            return new InMemoryMessageProvider(params);
        }
        if (identifier.equals("sleep:")) {
            return new IoSleep();
        }
        return super.createSession(identifier, params);
    }

}
