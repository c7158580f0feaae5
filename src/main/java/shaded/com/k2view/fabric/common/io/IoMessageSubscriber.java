/*
 * receive returns nested iterables whose element type the caller chooses.
 */
package shaded.com.k2view.fabric.common.io;

public interface IoMessageSubscriber extends AutoCloseable {
    <T> Iterable<Iterable<T>> receive();
}
