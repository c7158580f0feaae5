/*
 * Adapts a file-system-like backend to the IO session interface: subclasses supply raw streams and
 * five file operations, and this class routes commands, parameter maps and transaction calls to
 * them. A command arrives as an Object array whose first element names the operation. It comes
 * either directly through statement() or with the name fixed in advance by prepareStatement().
 * Streams opened by write are registered with the TxOutputStreams holder, which also answers every
 * transaction call.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.AbstractIoSession;
import shaded.com.k2view.fabric.common.io.IoCommand;

public abstract class AbstractFileSystem extends AbstractIoSession {
    /**
     * Each constant's name is the command word matched against the first parameter; paramCount is
     * how many further parameters must follow it.
     */
    private enum FsCommand {

        ls(2), rm(1), mv(2), cp(2), md(1);

        final int paramCount;

        FsCommand(int paramCount) {
            this.paramCount = paramCount;
        }
    }

    private TxOutputStreams tx = new TxOutputStreams();

    @Override
    public IoCommand.Statement statement() {
        return this::run;
    }

    @Override
    public IoCommand.Statement prepareStatement(String command) throws Exception {
        // Prepends the fixed command, so a statement prepared with "rm" and executed with
        // ("/tmp/a") runs as ["rm", "/tmp/a"]; the caller then passes only the arguments.
        return params -> run(Stream.concat(Arrays.stream(new Object[]{command}), Arrays.stream(params)).toArray(Object[]::new));
    }

    @Override
    public final OutputStream write(Map<String, Object> parameterMap) throws Exception {
        String path = path(parameterMap);
        // A null map yields a null path and a non-append write.
        boolean append = parameterMap != null && isTrue(parameterMap.get("append"));
        OutputStream o = outputStream(path, append);
        // The action handed to tx.manage with the stream deletes the target path for a fresh write
        // and is empty for an append.
        return tx.manage(o, append ? () -> {
        } : () -> rm(path));
    }

    @Override
    public final InputStream read(Map<String, Object> parameterMap) throws Exception {
        // The wrapper lets a reader that consumes to the end release the stream without calling
        // close itself.
        return new CloseOnLast(inputStream(path(parameterMap)));
    }

    // Closes the underlying stream once the end of data is reached; closing is done only once
    private static class CloseOnLast extends FilterInputStream {
        /**
         * Starts true and the first close flips it, so later close calls, including the one
         * triggered at end of data, do nothing.
         */
        private AtomicBoolean closeOnce = new AtomicBoolean(true);

        CloseOnLast(InputStream in) {
            super(in);
        }

        /**
         * A -1 from any read variant means end of stream, which closes this wrapper and through it
         * the wrapped stream.
         */
        private int checkClose(int read) {
            if (read == -1) {
                Util.safeClose(this);
            }
            return read;
        }

        @Override
        public int read() throws IOException {
            return checkClose(super.read());
        }

        @Override
        public int read(byte[] b) throws IOException {
            return checkClose(super.read(b));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return checkClose(super.read(b, off, len));
        }

        @Override
        public void close() throws IOException {
            if (closeOnce.getAndSet(false)) {
                super.close();
            }
        }

    }

    private String path(Map<String, Object> parameterMap) {
        Object o = parameterMap == null ? null : parameterMap.get("path");
        return o == null ? null : o.toString();
    }

    /**
     * Accepts a Boolean, any non-zero Number, or the text "true" in any case or "1": 0.5 is true,
     * while "yes" and 0 are false.
     */
    private boolean isTrue(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = o.toString();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    protected abstract OutputStream outputStream(String path, boolean append) throws Exception;

    protected abstract InputStream inputStream(String path) throws Exception;

    @Override
    public boolean isTransactional() {
        return tx.isTransactional();
    }

    @Override
    public void beginTransaction() {
        tx.beginTransaction();
    }

    @Override
    public void commit() {
        tx.commit();
    }

    @Override
    public void rollback() {
        tx.rollback();
    }

    private IoCommand.Result run(Object[] params) throws IOException {
        if (params.length == 0) {
            throw new IllegalArgumentException("Command not supplied");
        }
        // The first element is converted with String.valueOf, so a non-string command word is
        // matched by its text.
        FsCommand fsc = Util.parseEnum(FsCommand.class, String.valueOf(params[0]));
        // Arity check: ["mv", "a", "b"] has length 3, matching 1 + 2, while ["mv", "a"] fails with
        // "mv expects 2 arguments but got 1".
        if (params.length != 1 + fsc.paramCount) {
            throw new IllegalArgumentException(String.format("%s expects %d arguments but got %d", fsc, fsc.paramCount,
                    params.length - 1));
        }
        switch (fsc) {
            case cp:
                return cp(String.valueOf(params[1]), String.valueOf(params[2]));
            case ls:
                return ls(String.valueOf(params[1]), String.valueOf(params[2]));
            case rm:
                return rm(String.valueOf(params[1]));
            case mv:
                return mv(String.valueOf(params[1]), String.valueOf(params[2]));
            case md:
                return md(String.valueOf(params[1]));
            // Reachable only if a constant is added to FsCommand without a matching case.
            default:
                throw new IllegalArgumentException(fsc + " unsupported");
        }
    }

    /**
     * Both arguments arrive through String.valueOf, so a null argument becomes the text "null".
     */
    protected abstract IoCommand.Result ls(String path, String filter) throws IOException;

    protected abstract IoCommand.Result rm(String path) throws IOException;

    protected abstract IoCommand.Result mv(String src, String dst) throws IOException;

    protected abstract IoCommand.Result cp(String src, String dst) throws IOException;

    protected abstract IoCommand.Result md(String path) throws IOException;
}
