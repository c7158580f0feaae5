/*
 * Base class for wrappers around a JDBC object. The wrapped object sits in a package-visible,
 * non-final field so subclasses such as ConnectionReconnect can swap it.
 */
package shaded.com.k2view.fabric.common.jdbc.delegates;

import java.sql.SQLException;
import java.sql.Wrapper;

class Delegate<D extends Wrapper> implements Wrapper {
    D delegate;

    Delegate(D delegate) {
        this.delegate = delegate;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Answers with this wrapper when it matches iface, and otherwise asks the wrapped object.
        // If that object's class lacks unwrap, the AbstractMethodError is caught and the wrapped
        // object itself is returned, unchecked.
        try {
            //noinspection unchecked
            return iface.isInstance(this) ? (T) this : delegate.unwrap(iface);
        } catch (AbstractMethodError e) {
            // delegate does not implement unwrap
            //noinspection unchecked
            return (T) delegate;
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Same fallback: when the wrapped object lacks isWrapperFor, a plain instance check on it
        // decides.
        try {
            return iface.isInstance(this) || delegate.isWrapperFor(iface);
        } catch (AbstractMethodError e) {
            return iface.isInstance(delegate);
        }
    }
}
