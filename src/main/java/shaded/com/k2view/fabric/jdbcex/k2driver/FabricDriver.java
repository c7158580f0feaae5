/*
 * Registers the "fabric" JDBC driver, whose connections are JdbcExConnection objects built from
 * the host URIs and properties that AnyJDBCDriver parses.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver;

import java.sql.SQLException;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.jdbc.JdbcUtil;
import shaded.com.k2view.fabric.jdbcex.common.AnyJDBCDriver;
import shaded.com.k2view.fabric.jdbcex.k2driver.client.JdbcExConnection;

public class FabricDriver extends AnyJDBCDriver {

    private static FabricDriver fabricDriver;

    static {
        // Initializing the class registers the driver, so referencing FabricDriver is enough; a
        // failure is logged instead of failing class initialization.
        try {
            register();
        } catch (Exception e) {
            Log.a(FabricDriver.class).error(e);
        }
    }

    public FabricDriver() {
        super("fabric", (uris, m) -> JdbcUtil.sqlException(() -> new JdbcExConnection(uris, m)));
    }

    public synchronized static void register() throws SQLException {
        // The static field limits registration to one instance; unregister clears it so that
        // register can add a new one later.
        if (fabricDriver != null) return;
        fabricDriver = new FabricDriver();
        register(fabricDriver);
    }

    public synchronized static void unregister() throws SQLException {
        if (fabricDriver == null) return;
        unregister(fabricDriver);
        fabricDriver = null;
    }
}
