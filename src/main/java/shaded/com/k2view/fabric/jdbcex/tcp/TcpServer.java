/*
 * Accepts TCP connections on one port in a listener thread and hands each to a Talk handler that
 * runs on a pool thread. Each accepted socket gets a read timeout, no-delay, an optional plaintext
 * greeting and optional TLS wrapping before it is submitted, and a refused submission closes it.
 * close sets the shutdown flag before closing the server socket, so the listener's accept failure
 * ends the loop without being logged; it then stops the pool and waits for the listener.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;

public class TcpServer implements AutoCloseable {
    private static final Log log = Log.a(TcpServer.class);
    /**
     * Milliseconds; a read in the handler that blocks this long throws SocketTimeoutException.
     */
    private static final int DEFAULT_CONNECTION_READ_TIMEOUT = 60000;
    /**
     * Five minutes in milliseconds, handed to KillableThreadPoolExecutor together with
     * THREAD_POOL_WAIT.
     */
    private static final long THREAD_POOL_IDLE_WAIT = 5 * 60 * 1000;
    private final ServerSocket serverSocket;
    private final String name;
    private final boolean secure;
    private final byte[] rawHello;

    /**
     * Volatile because close sets it on the caller's thread while the listener and the workers
     * read it.
     */
    volatile boolean shuttingDown = false;
    Talk talk;
    private final ThreadExecutor threadPool;
    private Thread listenerThread;
    private static final int THREAD_POOL_WAIT = 1000;

    public TcpServer(String name, int port, int minConnections, int maxConnections, Talk talk) throws IOException {
        this(name, port, minConnections, maxConnections, false, null, talk);
    }

    public TcpServer(String name, int port, int minConnections, int maxConnections, boolean secure, Talk talk)
            throws IOException {
        this(name, port, minConnections, maxConnections, secure, null, talk);
    }

    public TcpServer(
            String name,
            int port,
            int minConnections,
            int maxConnections,
            boolean secure,
            byte[] rawHello,
            Talk talk) throws IOException {
        this.name = name;
        this.secure = secure;
        this.rawHello = rawHello;
        this.serverSocket = new ServerSocket(port);
        try {
            this.talk = talk;
            this.threadPool = new KillableThreadPoolExecutor(name, minConnections, maxConnections,
                    THREAD_POOL_IDLE_WAIT, THREAD_POOL_WAIT);

            this.listenerThread = Util.thread(name, this::listener);
        } catch (Exception e) {
            Util.safeClose(this.serverSocket);
            throw e;
        }
    }

    private void listener() {
        try {
            while (!this.shuttingDown) {
                Socket socket = this.serverSocket.accept();
                // A failure on one connection is logged and that socket closed, and the loop keeps
                // accepting.
                try {
                    execute(socket);
                } catch (IOException e) {
                    log.error(e);
                    Util.safeClose(socket);
                }
            }
        } catch (Exception e) {
            // Reached when accept fails, as it does once close shuts the server socket, or on an
            // interruption while submitting; either way the listener stops.
            if (!this.shuttingDown) {
                log.error(e);
            }
        }
    }

    private void execute(Socket socket) throws IOException, InterruptedException {
        socket.setSoTimeout(DEFAULT_CONNECTION_READ_TIMEOUT);
        socket.setTcpNoDelay(true);

        OutputStream out = socket.getOutputStream();
        // The greeting is written before any TLS wrapping, so it goes out as plain bytes ahead of
        // the handshake.
        if (rawHello != null) {
            out.write(rawHello);
            out.flush();
        }

        if (secure) {
            socket = SSLConnections.wrapServer(socket);
        }
        if (!threadPool.execute(new TcpServerWorkerRunnable(socket, this))) {
            log.warn(this.name + " max connections reached. Refusing connection.");
            Util.safeClose(socket);
        }
    }

    @Override
    public void close() {
        this.shuttingDown = true;
        Util.safeClose(this.serverSocket);
        shutdownThreads();
    }

    private void shutdownThreads() {
        try {
            this.threadPool.terminate(5000);
        } catch (Exception ex) {
            log.error(ex);
        }

        try {
            this.listenerThread.join(10000);
        } catch (Exception ex) {
            log.error(ex);
        }
    }


    /**
     * Called once per connection on a pool thread; the worker closes the socket after it returns
     * or throws, so handle need not close it.
     */
    public interface Talk {
        void handle(Socket socket, InputStream in, OutputStream out) throws Exception;
    }
}
