/*
 * Turns a supplier of batches into an Iterator, and a null batch ends iteration. The current batch
 * is cached so repeated hasNext calls poll only once. After next returns a batch, the cache is
 * dropped, so the following hasNext or next polls again.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

public class MessageIterator implements Iterator<Iterable<Object>> {
    private Iterable<Object> current;
    private boolean lastCallWasNext;
    private Supplier<Iterable<Object>> poll;

    public MessageIterator(Supplier<Iterable<Object>> poll) {
        this.poll = poll;
    }

    private boolean poll() {
        current = poll.get();
        return (current != null);
    }

    @Override
    public boolean hasNext() {
        // Example: hasNext polls batch A and returns true. A second hasNext returns true without
        // polling. next returns A. A later next clears A and polls for B.
        if (lastCallWasNext) {
            current = null;
        }

        lastCallWasNext = false;
        return pollIfNeeded();
    }

    private boolean pollIfNeeded() {
        if (current == null) {
            return poll();
        }

        return true;
    }

    @Override
    public Iterable<Object> next() {
        if (lastCallWasNext) {
            current = null;
        }

        if (!pollIfNeeded()) {
            // Reached when the supplier returned null.
            throw new NoSuchElementException();
        }

        lastCallWasNext = true;
        return current;
    }
}
