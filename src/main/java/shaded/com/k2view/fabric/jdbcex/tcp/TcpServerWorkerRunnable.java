/*
 * Serves one accepted connection on a pool thread: it tags the thread name with the client's
 * address, passes the socket's streams to the server's Talk, and then restores the name and closes
 * the socket whatever happened. cancel closes the socket from another thread, which makes blocked
 * I/O in the handler fail.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;

public class TcpServerWorkerRunnable implements CancellableRunnable {
    private static final Log log = Log.a(TcpServerWorkerRunnable.class);
    private final Socket socket;
    private final TcpServer server;

    TcpServerWorkerRunnable(Socket clientSocket, TcpServer server) {
        this.socket = clientSocket;
        this.server = server;
    }

    @Override
    public void run() {
        String name = Thread.currentThread().getName();
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream();) {
            threadName(name, socket.getRemoteSocketAddress());
            server.talk.handle(socket, in, out);
        } catch (Exception e) {
            // Errors during shutdown, such as reads failing on a socket closed by cancel, are
            // expected and not logged.
            if (!server.shuttingDown) {
                log.error(e);
            }
        } finally {
            Thread.currentThread().setName(name);
            Util.safeClose(socket);
        }
    }

    /**
     * For a thread named pool-1waiting, the suffix is dropped and the name becomes pool-1 followed
     * by the remote address.
     */
    private void threadName(String name, SocketAddress remoteSocketAddress) {
        String suffix = "waiting";
        if (name.endsWith(suffix)) {
            name = name.substring(0, name.length() - suffix.length());
        }
        Thread.currentThread().setName(name + remoteSocketAddress);
    }

    @Override
    public void cancel() {
        Util.safeClose(socket);
    }
}
