/*
 * Walks an array in index order by giving IntIterator an indexing function.
 */
package shaded.com.k2view.fabric.common;

public class ArrayIterator<T> extends IntIterator<T> {
    public ArrayIterator(T[] array) {
        super(i -> array[i], array.length);
    }
}
