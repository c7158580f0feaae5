/*
 * Boot module that looks up a ConnectionProvider in the boot context by the "connect" parameter,
 * defaulting to "fabricSession". It starts each front end enabled by the jdbc-server settings: a
 * raw TCP console server, the Fabric driver server, and a stdin/stdout console thread. When the
 * console thread ends, the whole boot context stops. stop sets shuttingDown before closing the
 * servers and interrupting the console, so the console's resulting error is not logged.
 */
package shaded.com.k2view.fabric.jdbcex;

import java.sql.Connection;
import java.util.Map;

import shaded.com.k2view.fabric.boot.BootContext;
import shaded.com.k2view.fabric.boot.BootModule;
import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.ini.Configurator;
import shaded.com.k2view.fabric.jdbcex.common.ConnectionProvider;
import shaded.com.k2view.fabric.jdbcex.k2driver.server.JdbcExServer;
import shaded.com.k2view.fabric.jdbcex.tcp.TcpServer;

/**
 * Register the required JdbcEx  objects, watches for shutdown and removes them.
 */
public class JdbcServe implements BootModule {
    private final static Log log = Log.a(JdbcServe.class);

    private static final int MAX_RAW_CONNECTIONS = 3,
                             CORE_RAW_CONNECTIONS = 3;
    private static final int SOCKET_TIMEOUT = 10 * 60000;

    private ConnectionProvider connect;
    private JdbcExServer jdbcEx = null;
    private Thread consoleThread = null;
    private boolean shuttingDown = false;
    private TcpServer tcpServer;

    @Override
    public void start(BootContext bootContext, Map<String, String> params) throws Exception {
        String name = Util.def(params.get("connect"), "fabricSession");
        connect = (ConnectionProvider) bootContext.get(name);
        if (connect == null) {
            throw new RuntimeException("Cannot find connection supplier: " + name);
        }

        JdbcServeConfig config = Configurator.load(JdbcServeConfig.class);

        // A port of 0 leaves that listener off.
        if (config.RAW_PORT != 0) {
            startRawServer(config.RAW_PORT);
        }
        if (config.PORT != 0) {
            jdbcEx = new JdbcExServer(config.PORT, connect, config.SECURE);
        }

        if (config.CONSOLE){
            // The connection is opened on the boot thread, so a failure here aborts start instead
            // of dying inside the console thread.
            Connection c = connect.get(null, null);
            consoleThread = Util.thread("Console", () -> {
                try {
                    JdbcConsole.run(c);
                } catch (Exception e) { if (!shuttingDown) log.error(e); }
                consoleThread = null;
                // Leaving the console, by exit or end of input, shuts down the whole boot context.
                bootContext.stop();
            });
        }
    }

    /**
     * After bootContext run is complete, we are tearing down the driver server
     */
    @Override
    public void stop(BootContext bootContext) {
        shuttingDown = true;
        if (jdbcEx != null){ jdbcEx.close(); }
        if (tcpServer != null){ tcpServer.close(); }
        if (consoleThread != null){ consoleThread.interrupt(); }
    }

    private void startRawServer(int port) throws Exception {
        // Each accepted client gets its own connection and its own console over the socket
        // streams, with at most 3 served at once.
        tcpServer = new TcpServer("raw-jdbcserve", port, MAX_RAW_CONNECTIONS, CORE_RAW_CONNECTIONS, (s, inputStream, outputStream) -> {
            // setSoTimeout is in milliseconds, so a client idle for 10 minutes gets a read
            // timeout.
            s.setSoTimeout(SOCKET_TIMEOUT);
            JdbcConsole.run(inputStream, outputStream, connect.get(null, null));
        });
    }

}
