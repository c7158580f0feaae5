/*
 * Yields f(0), f(1), ..., f(limit-1) lazily, with a cursor that next advances. A limit of zero or
 * below yields nothing.
 */
package shaded.com.k2view.fabric.common;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;

public class IntIterator<T> implements Iterator<T> {
    private final IntFunction<T> f;
    private final int limit;
    private int i = 0;

    public IntIterator(IntFunction<T> f, int limit) {
        this.f = f;
        this.limit = limit;
    }

    @Override
    public boolean hasNext() {
        return i < limit;
    }

    @Override
    public T next() {
        // Past the end, next throws NoSuchElementException without calling f.
        if ((i < limit) && (i >= 0)) {
            return f.apply(i++);
        } else {
            throw new NoSuchElementException();
        }
    }
}
