/*
 * Supplies the connection for AnyJDBCDriver from the parsed host URIs and merged property map.
 */
package shaded.com.k2view.fabric.jdbcex.common;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

@FunctionalInterface
public interface ConnectionProvider {
    Connection get(URI[] uri, Map<String, String> propertiesMap) throws SQLException;
}
