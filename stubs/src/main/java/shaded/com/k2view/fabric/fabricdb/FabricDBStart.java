/*
 * Stand-in for the platform's FabricDB, which is not part of this code base: a SQLite database
 * file in $FABRIC_HOME, whose connections are put into the boot context as "fabricSession" for
 * DbServe. It checks no user or password.
 */
package shaded.com.k2view.fabric.fabricdb;

import java.sql.DriverManager;
import java.util.Map;

import shaded.com.k2view.fabric.boot.BootContext;
import shaded.com.k2view.fabric.boot.BootModule;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.jdbcex.common.ConnectionProvider;

public class FabricDBStart implements BootModule {

    private static final String DB_FILE = "fabricdb.sqlite";

    @Override
    public void start(BootContext context, Map<String, String> params) {
        String url = "jdbc:sqlite:" + Util.homeDir().resolve(DB_FILE);
        context.set("fabricSession", (ConnectionProvider) (uri, options) -> DriverManager.getConnection(url));
    }

    @Override
    public void stop(BootContext context) {
    }
}
