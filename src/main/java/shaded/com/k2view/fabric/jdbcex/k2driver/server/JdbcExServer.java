/*
 * Accepts JDBC client sessions over TCP on a port and hands each accepted socket to its own
 * JdbcExServerConnection. The constructor builds the greeting bytes and a TcpServer whose handler
 * sets the socket read timeout and runs the session loop. close raises the shared shuttingDown
 * flag before stopping the TcpServer, so sessions that fail while the server goes down skip error
 * logging.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import shaded.com.k2view.fabric.jdbcex.JdbcEx;
import shaded.com.k2view.fabric.jdbcex.common.ConnectionProvider;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Protocol;
import shaded.com.k2view.fabric.jdbcex.tcp.TcpServer;

public class JdbcExServer implements JdbcEx {

    private static final int MAX_CONNECTIONS = 1024;
    private static final int CORE_CONNECTIONS = 8;
    private static final int DEFAULT_TIMEOUT = 60000;

    public final static byte[] RAW_HELLO_PREFIX = "Fbrc".getBytes();
    public final static byte VERSION = 5;

    private final TcpServer tcpServer;
    private final int timeout;
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    public JdbcExServer(int port, ConnectionProvider connections, boolean secure) throws IOException {
        this(port, connections, secure, DEFAULT_TIMEOUT);
    }

    public JdbcExServer(int port, ConnectionProvider connections, boolean secure, int timeout) throws IOException {
        this.timeout = timeout;
        // The greeting is the prefix plus two extra bytes, because copyOfRange pads the copy past
        // the source length. A 4-byte prefix yields 6 bytes: index 4 holds VERSION and index 5
        // holds 1 when secure, otherwise 0.
        byte[] rawHello = Arrays.copyOfRange(RAW_HELLO_PREFIX, 0, RAW_HELLO_PREFIX.length + 2);
        rawHello[RAW_HELLO_PREFIX.length] = VERSION;
        rawHello[RAW_HELLO_PREFIX.length + 1] = (byte) (secure ? 1 : 0);
        tcpServer = new TcpServer("JdbcEx Server", port, CORE_CONNECTIONS, MAX_CONNECTIONS, secure, rawHello, (socket, in, out) -> talk(socket, in, out, connections));
    }

    private void talk(Socket socket, InputStream in, OutputStream out, ConnectionProvider connections) {
        try {
            // The read timeout is set before any message is read. A failure here or anywhere in
            // the session is logged at debug level and ends only this connection.
            socket.setSoTimeout(timeout);
            new JdbcExServerConnection(new Protocol(socket, in, out, "SR"), connections, shuttingDown).talk();
        } catch (Throwable e) {
            log.debug("There was an error while shutting down", e);
        }
    }

    @Override
    public void close() {
        // The flag is set before the TcpServer closes, so sessions broken by the shutdown see it
        // when they check whether to log.
        shuttingDown.set(true);
        tcpServer.close();
    }

}
