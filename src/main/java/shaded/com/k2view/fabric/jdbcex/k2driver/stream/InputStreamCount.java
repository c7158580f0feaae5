package shaded.com.k2view.fabric.jdbcex.k2driver.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.LongSupplier;

import shaded.com.k2view.fabric.common.Util;

/**
 * Wraps an InputStream and prints the elapsed time and byte count to stdout before and after each
 * read. available and close pass through without printing.
 */
public class InputStreamCount extends InputStream {
    private final InputStream delegate;
    private final LongSupplier stopWatch;

    InputStreamCount(InputStream delegate, LongSupplier stopWatch) {
        this.delegate = delegate;
        this.stopWatch = stopWatch;
        System.out.println(stopWatch.getAsLong() + " InputStream ready");
    }

    @Override public int read() throws IOException {
        return print(1, delegate::read);
    }

    /**
     * The READ line, with the count the read returned, is printed only if the read completes. Any
     * failure is passed through Util.wrapCause and rethrown as IOException.
     */
    private int print(int i, Util.WrapFunction<Integer> wf) throws IOException {
        System.out.println(stopWatch.getAsLong() + " <<< WILL READ " + i);
        int r;
        try {
            r = wf.f();
        } catch (Throwable e) {
            throw Util.wrapCause(IOException::new, e);
        }
        System.out.println(stopWatch.getAsLong() + " <<< READ " + r);
        return r;
    }

    @Override public int read(byte[] b) throws IOException {
        return print(b.length, () -> delegate.read(b));
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        return print(len, () -> delegate.read(b, off, len));
    }

    @Override public int available() throws IOException {
        return delegate.available();
    }

    @Override public void close() throws IOException {
        delegate.close();
    }
}
