/*
 * Forwards session creation to a wrapped provider. When built without one, it throws
 * UnsupportedOperationException naming the requested identifier.
 */
package shaded.com.k2view.fabric.common.io;

import java.util.Map;

public class IoProviderDelegate implements IoProvider {
    private final IoProvider provider;

    public IoProviderDelegate(IoProvider provider) {
        this.provider = provider;
    }

    public IoProviderDelegate() {
        this.provider=null;
    }

    /**
     * The message shows an empty identifier as <empty> and a null one as <null>, for example
     * "Unsupported IO interface <null>".
     */
    private IoProvider provider(String identifier) {
        if (provider==null) {
            if ("".equals(identifier))
                identifier = "<empty>";
            if (identifier==null)
                identifier = "<null>";
            throw new UnsupportedOperationException("Unsupported IO interface "+identifier);
        }
        return provider;
    }

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        return provider(identifier).createSession(identifier, params);
    }
}
