/*
 * Exercises a connection wrapper that, when a statement fails and its connection is no longer
 * valid, opens a new connection through the given factory and retries once. The factory records
 * each connection it opens in the shared list and the callback counts reconnects, so the tests
 * close a recorded connection by hand to make it invalid and then check how many connections and
 * reconnects followed.
 */
package shaded.com.k2view.fabric.common.jdbc.delegates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConnectionReconnectTest {
    private final List<Connection> opened = new ArrayList<>();
    private final AtomicInteger reconnects = new AtomicInteger();

    /**
     * Each factory call opens a fresh in-memory SQLite database, so nothing created on one
     * connection exists on the next; the queries here need no tables.
     */
    private ConnectionReconnect connect() throws SQLException {
        return new ConnectionReconnect(() -> {
            Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
            opened.add(c);
            return c;
        }, reconnects::incrementAndGet);
    }

    /**
     * Closes the result set after reading the first column of its first row, failing if there is
     * no row.
     */
    private static int first(ResultSet rs) throws SQLException {
        try (rs) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void retriesOnNewConnectionAfterItTurnedInvalid() throws Exception {
        try (ConnectionReconnect c = connect()) {
            Statement s = c.createStatement();
            PreparedStatement ps = c.prepareStatement("SELECT 2");

            // Closing the first underlying connection makes it invalid, so the next query takes
            // the reconnect path.
            opened.get(0).close();
            assertEquals(1, first(s.executeQuery("SELECT 1")));
            assertEquals(2, opened.size());
            assertEquals(1, reconnects.get());

            // The prepared statement still belongs to the first connection; it is prepared again
            // on a third one.
            opened.get(1).close();
            assertEquals(2, first(ps.executeQuery()));
            assertEquals(3, opened.size());
            assertEquals(2, reconnects.get());
        }
    }

    @Test
    void noRetryWhileValidAndOnlyOneRetry() throws Exception {
        try (ConnectionReconnect c = connect()) {
            Statement s = c.createStatement();
            // The connection is valid, so the statement's own error comes out as it is.
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM missing"));
            assertEquals(1, opened.size());
            assertEquals(0, reconnects.get());

            // Invalid: one new connection, and the failure there is final.
            opened.get(0).close();
            // The new in-memory database has no table named missing either, so the retry fails too
            // and that error propagates with no third connection.
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM missing"));
            assertTrue(e.getMessage().contains("missing"), e.getMessage());
            assertEquals(2, opened.size());
            assertEquals(1, reconnects.get());
        }
    }
}
