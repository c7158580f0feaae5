/*
 * Debugging wrapper that In and Out put under their buffers when tracing is on. Each write is
 * forwarded to the delegate and printed to standard output with the stopwatch time and byte count,
 * once before the write and once after it. A failure from the delegate is passed to Util.wrapCause
 * with IOException::new and the result is thrown. flush and close pass straight through without
 * printing.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.LongSupplier;

import shaded.com.k2view.fabric.common.Util;

public class OutputStreamCount extends OutputStream {
    private final OutputStream delegate;
    private final LongSupplier stopWatch;

    OutputStreamCount(OutputStream delegate, LongSupplier stopWatch) {
        this.delegate = delegate;
        this.stopWatch = stopWatch;
        System.out.println(stopWatch.getAsLong() + " OutputStream ready");
    }

    @Override public void write(int b) throws IOException {
        print(1, () -> delegate.write(b));
    }

    private void print(int i, Util.WrapProcedure wp) throws IOException {
        System.out.println(stopWatch.getAsLong() + " >>> WILL WRITE " + i);
        try {
            wp.f();
        } catch (Throwable e) {
            throw Util.wrapCause(IOException::new, e);
        }
        System.out.println(stopWatch.getAsLong() + " >>> WROTE " + i);
    }

    @Override public void write(byte[] b) throws IOException {
        print(b.length, () -> delegate.write(b));
    }

    @Override public void write(byte[] b, int off, int len) throws IOException {
        print(len, () -> delegate.write(b, off, len));
    }

    @Override public void flush() throws IOException {
        delegate.flush();
    }

    @Override public void close() throws IOException {
        delegate.close();
    }
}
