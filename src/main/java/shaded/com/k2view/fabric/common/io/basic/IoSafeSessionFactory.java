/*
 * Wraps an IoSession so that most calls on it, and on the statements, results, iterators, rows,
 * collections and entries it hands out, run while holding the wrapper session's monitor. As a
 * result, one thread at a time uses the delegate and everything derived from it. The factory keeps
 * a shared set of open wrappers: sessions, statements and row-producing results. Each one
 * registers itself in its constructor and deregisters in close, and only the call whose removal
 * succeeds closes the delegate, so repeated closes do nothing further. Iterating a result to its
 * end closes that result, and closing the factory closes whatever is still registered.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.IoCommand;
import shaded.com.k2view.fabric.common.io.IoMessagePublisher;
import shaded.com.k2view.fabric.common.io.IoMessageSubscriber;
import shaded.com.k2view.fabric.common.io.IoSession;

/**
 * The factory monitor guards only the open set, while each wrapped session's own monitor guards
 * its delegate, so two sessions from one factory do not block each other's work.
 */
public class IoSafeSessionFactory implements AutoCloseable {
    /**
     * Each call builds a distinct wrapper; wrapping the same session twice registers two entries,
     * and each of them closes the delegate once. The wrapper constructor calls opened, which
     * re-enters this monitor.
     */
    public synchronized IoSession wrap(IoSession io) {
        return new IoSafeSession(io);
    }

    /**
     * Wrappers do not override equals or hashCode, so membership is by identity and two wrappers
     * around one delegate are separate entries.
     */
    private Set<AutoCloseable> open = new HashSet<>();

    public void close() {
        // Iterates over a copy because each close calls back into closed(), which removes from
        // this set. Iterating the live set would throw ConcurrentModificationException. The copy
        // is taken under the factory monitor, and the closes run outside it: each takes its
        // session's monitor first, in the same order as the session calls that open or close.
        AutoCloseable[] copy;
        synchronized (this) {
            copy = open.toArray(new AutoCloseable[0]);
        }
        for (AutoCloseable c : copy) {
            Util.safeClose(c);
        }
    }

    /**
     * Counts sessions, statements and tracked results together, as a snapshot taken under the
     * monitor.
     */
    public synchronized int openCount() {
        return open.size();
    }

    /**
     * Called from each wrapper constructor, so a wrapper is registered before the caller receives
     * it.
     */
    private synchronized void opened(AutoCloseable c) {
        open.add(c);
    }

    /**
     * Returns true only for the call that actually removes the entry; wrappers close their
     * delegate only on true, which makes a second close, or a close after the factory already
     * closed it, a no-op.
     */
    private synchronized boolean closed(AutoCloseable c) {
        return open.remove(c);
    }

    private class IoSafeSession implements IoSession {
        private final IoSession session;

        private IoSafeSession(IoSession session) {
            this.session = session;
            opened(this);
        }

        @Override
        public synchronized void close() throws Exception {
            if (closed(this)) {
                Util.safeClose(session);
            }
        }

        @Override
        public IoSessionCompartment compartment() {
            // Reports SHARED whatever the delegate reports, and takes no lock because it never
            // touches the delegate.
            return IoSessionCompartment.SHARED;
        }

        @Override
        public synchronized boolean isTransactional() throws Exception {
            return session.isTransactional();
        }

        @Override
        public synchronized void beginTransaction() throws Exception {
            session.beginTransaction();
        }

        @Override
        public synchronized void commit() throws Exception {
            session.commit();
        }

        @Override
        public synchronized void rollback() throws Exception {
            session.rollback();
        }

        @Override
        public synchronized IoCommand.Statement statement() throws Exception {
            // The returned statement is registered in the factory set independently of this
            // session.
            return new SafeStatement(session.statement());
        }

        @Override
        public synchronized IoCommand.Statement prepareStatement(String command) throws Exception {
            return new SafeStatement(session.prepareStatement(command));
        }

        @Override
        public synchronized InputStream read(Map<String, Object> args) throws Exception {
            // The stream is returned as the delegate produced it: reads on it are neither
            // serialized by this wrapper nor tracked for factory close. The same holds for write.
            return session.read(args);
        }

        @Override
        public synchronized OutputStream write(Map<String, Object> args) throws Exception {
            return session.write(args);
        }

        @Override
        public synchronized IoSession unwrap() {
            // Hands back the delegate's unwrap result, so calls made on it bypass this wrapper's
            // lock.
            return session.unwrap();
        }

        @Override
        public IoMessagePublisher publisher(Map<String, Object> args) {
            // Throws on every call, as does subscriber below.
            throw new UnsupportedOperationException();
        }

        @Override
        public IoMessageSubscriber subscriber(Map<String, Object> args) {
            throw new UnsupportedOperationException();
        }

        /**
         * Locks on the enclosing session rather than on itself, so every wrapper derived from one
         * session shares a single monitor.
         */
        private class SafeStatement implements IoCommand.Statement {
            private final IoCommand.Statement statement;

            private SafeStatement(IoCommand.Statement statement) {
                this.statement = statement;
                opened(this);
            }

            @Override
            public IoCommand.Result execute(Object... args) throws Exception {
                synchronized (IoSafeSession.this) {
                    // The SafeResult constructor calls labels() on the delegate result while this
                    // lock is still held.
                    return new SafeResult(statement.execute(args));
                }
            }

            @Override
            public void close() {
                synchronized (IoSafeSession.this) {
                    if (closed(this)) {
                        Util.safeClose(statement);
                    }
                }
            }
        }

        private class SafeResult implements IoCommand.Result {
            private final IoCommand.Result result;
            private final boolean tracked;

            /**
             * Only results with labels, that is row-producing ones, are tracked. Results with null
             * labels are never registered, so their close() closes the delegate without a lookup.
             * Calling labels() here can throw from the constructor.
             */
            private SafeResult(IoCommand.Result result) throws Exception {
                this.result = result;
                tracked = result.labels() != null;
                if (tracked) {
                    opened(this);
                }
            }

            @Override
            public int rowsAffected() throws Exception {
                synchronized (IoSafeSession.this) {
                    return result.rowsAffected();
                }
            }

            @Override
            public void close() {
                synchronized (IoSafeSession.this) {
                    // Untracked results skip the lookup and close the delegate on every call;
                    // tracked ones close it only on their first successful removal.
                    if (!tracked || closed(this)) {
                        Util.safeClose(result);
                    }
                }
            }

            @Override
            public String[] labels() throws Exception {
                synchronized (IoSafeSession.this) {
                    return result.labels();
                }
            }

            @Override
            public Type[] types() throws Exception {
                synchronized (IoSafeSession.this) {
                    return result.types();
                }
            }

            @Override
            public Iterator<IoCommand.Row> iterator() {
                synchronized (IoSafeSession.this) {
                    // Rows are wrapped with SafeRow, and onLast is this result's close. For a
                    // two-row result, the sequence is hasNext true, next, hasNext true, next, then
                    // hasNext false, which closes and deregisters the result. A further hasNext
                    // after the end calls close again, which for a tracked result does nothing.
                    return new SafeIterator<>(result.iterator(), SafeRow::new, this::close);
                }
            }
        }

        /**
         * Generic iterator used both for result rows and for collection views; safeNext wraps each
         * element before it is returned.
         */
        private class SafeIterator<T> implements Iterator<T> {
            private final Iterator<T> iterator;
            private final UnaryOperator<T> safeNext;
            private final Runnable onLast;

            /**
             * Uses a no-op onLast, so exhausting a collection view's iterator closes nothing.
             */
            private SafeIterator(Iterator<T> iterator, UnaryOperator<T> safeNext) {
                this(iterator, safeNext, () -> {
                });
            }

            private SafeIterator(Iterator<T> iterator, UnaryOperator<T> safeNext, Runnable onLast) {
                this.iterator = iterator;
                this.safeNext = safeNext;
                this.onLast = onLast;
            }

            @Override
            public boolean hasNext() {
                synchronized (IoSafeSession.this) {
                    boolean res = this.iterator.hasNext();
                    if (!res) {
                        // onLast runs each time the delegate reports no more elements, not just
                        // the first time; the close it may call re-enters this same monitor, which
                        // Java permits.
                        onLast.run();
                    }
                    return res;
                }
            }

            @Override
            public T next() {
                synchronized (IoSafeSession.this) {
                    return safeNext.apply(this.iterator.next());
                }
            }
        }

        /**
         * Map view of one delegate row; each operation locks the session, and the views it returns
         * are wrapped so their iteration is locked too.
         */
        private class SafeRow implements IoCommand.Row {
            private final IoCommand.Row row;

            private SafeRow(IoCommand.Row row) {
                this.row = row;
            }

            @Override
            public int size() {
                synchronized (IoSafeSession.this) {
                    return row.size();
                }
            }

            @Override
            public boolean isEmpty() {
                synchronized (IoSafeSession.this) {
                    return row.isEmpty();
                }
            }

            @Override
            public boolean containsKey(Object key) {
                synchronized (IoSafeSession.this) {
                    return row.containsKey(key);
                }
            }

            @Override
            public boolean containsValue(Object value) {
                synchronized (IoSafeSession.this) {
                    return row.containsValue(value);
                }
            }

            @Override
            public Object get(Object key) {
                synchronized (IoSafeSession.this) {
                    return row.get(key);
                }
            }

            @Override
            public Object put(String key, Object value) {
                synchronized (IoSafeSession.this) {
                    return row.put(key, value);
                }
            }

            @Override
            public Object remove(Object key) {
                synchronized (IoSafeSession.this) {
                    return row.remove(key);
                }
            }

            @Override
            public void putAll(Map<? extends String, ?> m) {
                synchronized (IoSafeSession.this) {
                    row.putAll(m);
                }
            }

            @Override
            public void clear() {
                synchronized (IoSafeSession.this) {
                    row.clear();
                }
            }

            @Override
            public Set<String> keySet() {
                synchronized (IoSafeSession.this) {
                    // Keys need no wrapping, so the inner operator is identity; the SafeSet
                    // wrapper is there so that iterating or changing the key view also takes the
                    // lock.
                    return new SafeSet<>(row.keySet(), v -> v);
                }
            }

            @Override
            public Collection<Object> values() {
                synchronized (IoSafeSession.this) {
                    return new SafeCollection<>(row.values(), v -> v);
                }
            }

            @Override
            public Set<Map.Entry<String, Object>> entrySet() {
                synchronized (IoSafeSession.this) {
                    // Each entry yielded by the iterator is wrapped so that getValue and setValue
                    // on it also lock the session.
                    return new SafeSet<>(this.row.entrySet(), entry -> new SafeEntry<>(entry));
                }
            }
        }

        /**
         * C lets SafeSet reuse every method with a Set delegate; safeInner is applied only to
         * elements returned by iterator().
         */
        private class SafeCollection<T, C extends Collection<T>> implements Collection<T> {
            private final C collection;
            private final UnaryOperator<T> safeInner;

            private SafeCollection(C collection, UnaryOperator<T> safeInner) {
                this.collection = collection;
                this.safeInner = safeInner;
            }

            @Override
            public int size() {
                synchronized (IoSafeSession.this) {
                    return collection.size();
                }
            }

            @Override
            public boolean isEmpty() {
                synchronized (IoSafeSession.this) {
                    return collection.isEmpty();
                }
            }

            @Override
            public boolean contains(Object o) {
                synchronized (IoSafeSession.this) {
                    return collection.contains(o);
                }
            }

            @Override
            public Iterator<T> iterator() {
                synchronized (IoSafeSession.this) {
                    return new SafeIterator<>(collection.iterator(), safeInner);
                }
            }

            @Override
            public Object[] toArray() {
                synchronized (IoSafeSession.this) {
                    // Returns the delegate's elements without safeInner, so for an entry set the
                    // array holds unwrapped entries. The same applies to toArray(U[]).
                    return collection.toArray();
                }
            }

            @Override
            public <U> U[] toArray(U[] a) {
                synchronized (IoSafeSession.this) {
                    return collection.toArray(a);
                }
            }

            @Override
            public boolean add(T t) {
                synchronized (IoSafeSession.this) {
                    return collection.add(t);
                }
            }

            @Override
            public boolean remove(Object o) {
                synchronized (IoSafeSession.this) {
                    return collection.remove(o);
                }
            }

            @Override
            public boolean containsAll(Collection<?> c) {
                synchronized (IoSafeSession.this) {
                    return collection.containsAll(c);
                }
            }

            @Override
            public boolean addAll(Collection<? extends T> c) {
                synchronized (IoSafeSession.this) {
                    return collection.addAll(c);
                }
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                synchronized (IoSafeSession.this) {
                    return collection.removeAll(c);
                }
            }

            @Override
            public boolean retainAll(Collection<?> c) {
                synchronized (IoSafeSession.this) {
                    return collection.retainAll(c);
                }
            }

            @Override
            public void clear() {
                synchronized (IoSafeSession.this) {
                    collection.clear();
                }
            }
        }

        /**
         * Adds no behavior; it exists so wrapped views satisfy methods whose return type is Set.
         */
        private class SafeSet<T> extends SafeCollection<T, Set<T>> implements Set<T> {
            private SafeSet(Set<T> set, UnaryOperator<T> safeInner) {
                super(set, safeInner);
            }
        }

        /**
         * Locks the owning session around each access to the delegate entry.
         */
        private class SafeEntry<K, V> implements Map.Entry<K, V> {
            private final Map.Entry<K, V> entry;

            private SafeEntry(Map.Entry<K, V> entry) {
                this.entry = entry;
            }

            @Override
            public K getKey() {
                synchronized (IoSafeSession.this) {
                    return entry.getKey();
                }
            }

            @Override
            public V getValue() {
                synchronized (IoSafeSession.this) {
                    return entry.getValue();
                }
            }

            @Override
            public V setValue(V value) {
                synchronized (IoSafeSession.this) {
                    return entry.setValue(value);
                }
            }
        }
    }
}
