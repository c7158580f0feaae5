package shaded.com.k2view.fabric.jdbcex;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.jdbcex.common.ConnectionProvider;
import shaded.com.k2view.fabric.jdbcex.k2driver.server.JdbcExServer;

/**
 * Factory for Fabric driver servers
 */
public interface JdbcEx extends AutoCloseable {
    Log log = Log.a(JdbcEx.class);

    /**
     * Create a new fabric driver server
     * @param port The IPC port for this server to listen to
     * @param secure Turn on TLS
     * @param connections Fabric connection manager
     * @param timeout Timeout passed to the server
     * @return the Jdbc Server
     * @throws Exception In case some other exception (e.g bind exception) occur
     */
    static JdbcEx driver(int port, boolean secure, ConnectionProvider connections, int timeout) throws Exception {
        return new JdbcExServer(port, connections, secure, timeout);
    }

    /**
     * Create a new fabric driver server
     * @param port The IPC port for this server to listen to
     * @param secure Turn on TLS
     * @param connections Fabric connection manager
     * @return the Jdbc Server
     * @throws Exception In case some other exception (e.g bind exception) occur
     */
    static JdbcEx driver(int port, boolean secure, ConnectionProvider connections) throws Exception {
        return new JdbcExServer(port, connections, secure);
    }

}
