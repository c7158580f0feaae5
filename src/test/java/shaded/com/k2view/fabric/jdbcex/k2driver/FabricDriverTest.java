/*
 * Starts one driver server for the whole class on a free port, registers the client driver and
 * creates table t before any test runs; each session the server opens gets its own SQLite
 * connection to the same temporary file, so rows committed on one connection are seen by another.
 * Tests cover reusing a prepared statement, fetching in batches with a second result set in
 * between, decimals and nulls, closing of server-side statements, errors, transactions, moving on
 * to a second host, and refusing a login.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import shaded.com.k2view.fabric.common.jdbc.delegates.ConnectionDelegate;
import shaded.com.k2view.fabric.jdbcex.JdbcEx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client driver against the driver server over SQLite: each session gets its own connection
 * to one temporary database file. A protocol fault tends to leave the client waiting, hence the
 * timeout.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FabricDriverTest {

    /**
     * The database file, port and server are shared by all tests and set up once in start.
     */
    private static File db;
    private static int port;
    private static JdbcEx server;
    /** Every statement the server created on its SQLite connections. */
    private static final List<Statement> statements = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        db = File.createTempFile("driver", ".db");
        port = freePort();
        // The factory receives the requested URIs and the client's options; a user option of
        // intruder makes it throw, which connecting relies on to see the refusal reach the client.
        server = JdbcEx.driver(port, false, (uris, options) -> {
            if ("intruder".equals(options.get("user"))) throw new SQLException("Access denied");
            // Wrapping the SQLite connection lets createStatement record each server-side
            // statement, so decimalsAndUpdatesWithoutResultSet can check that they end up closed.
            return new ConnectionDelegate(DriverManager.getConnection("jdbc:sqlite:" + db)) {
                @Override
                public Statement createStatement() throws SQLException {
                    Statement statement = super.createStatement();
                    statements.add(statement);
                    return statement;
                }
            };
        });
        // Registration must come before connect, which goes through DriverManager with a
        // jdbc:fabric URL.
        FabricDriver.register();
        try (Connection c = connect()) {
            c.createStatement().executeUpdate("CREATE TABLE t (n INTEGER, s TEXT)");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        db.delete();
    }

    /**
     * Binding port 0 lets the system pick an unused port, released again when the socket closes;
     * start reuses it for the server, while connecting leaves one unused so nothing answers there.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:fabric://127.0.0.1:" + port);
    }

    private static long count(Connection c) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t")) {
            assertTrue(rs.next());
            return rs.getLong(1);
        }
    }

    @Test
    void statementsAndResultSets() throws SQLException {
        try (Connection c = connect()) {
            // a prepared statement reused with other values
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)")) {
                for (int i = 1; i <= 10; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "v" + i);
                    assertEquals(1, ps.executeUpdate());
                }
            }
            try (Statement st = c.createStatement(); PreparedStatement ps = c.prepareStatement("SELECT s FROM t WHERE n = ?")) {
                // With a fetch size of 3 the ten rows come in several batches, so after four next
                // calls some are still on the server when the prepared query runs.
                st.setFetchSize(3);
                ResultSet rs = st.executeQuery("SELECT n, s FROM t ORDER BY n");
                assertEquals("s", rs.getMetaData().getColumnLabel(2));
                long sum = 0;
                for (int i = 1; i <= 4; i++) {
                    assertTrue(rs.next());
                    // The first four rows add 1 + 2 + 3 + 4 = 10 and the loop after the prepared
                    // queries adds 5 through 10 = 45, giving 55; this holds only while t has no
                    // other rows, which is why errorsAndTransactions deletes the row it commits.
                    sum += rs.getLong("n");
                }
                // a second result set while the first has rows still on the server
                for (int n : new int[]{7, 2}) {
                    ps.setInt(1, n);
                    try (ResultSet other = ps.executeQuery()) {
                        assertTrue(other.next());
                        assertEquals("v" + n, other.getString(1));
                        assertFalse(other.next());
                    }
                }
                while (rs.next()) sum += rs.getInt(1);
                assertEquals(55, sum);

                // closed in the middle of a batch, and the session goes on
                rs = st.executeQuery("SELECT n FROM t ORDER BY n");
                assertTrue(rs.next());
                rs.close();
                rs = st.executeQuery("SELECT n FROM t WHERE n > 8 ORDER BY n");
                assertTrue(rs.next());
                assertEquals(9, rs.getInt(1));
            }
            assertTrue(c.getMetaData().getDatabaseProductName().contains("SQLite"));
            try (ResultSet tables = c.getMetaData().getTables(null, null, "t", null)) {
                assertTrue(tables.next());
                assertEquals("t", tables.getString("TABLE_NAME"));
            }
        }
    }

    @Test
    void decimalsAndUpdatesWithoutResultSet() throws SQLException {
        // Taking the size first limits the closed check to statements created during this test.
        int before = statements.size();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE price (n INTEGER, amount DECIMAL(10,2))");
            st.executeUpdate("INSERT INTO price VALUES (1, 12.5)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO price VALUES (?, ?)")) {
                ps.setInt(1, 2);
                ps.setBigDecimal(2, new BigDecimal("9.99"));
                ps.executeUpdate();
                ps.setInt(1, 3);
                // A null decimal is stored as SQL NULL and read back as null.
                ps.setBigDecimal(2, null);
                ps.executeUpdate();
            }
            try (ResultSet rs = st.executeQuery("SELECT amount FROM price ORDER BY n")) {
                assertTrue(rs.next());
                assertEquals(new BigDecimal("12.5"), rs.getBigDecimal(1));
                assertTrue(rs.next());
                assertEquals(new BigDecimal("9.99"), rs.getBigDecimal(1));
                assertTrue(rs.next());
                assertNull(rs.getBigDecimal(1));
            }
            // the server's statements for the updates above are closed once a later reply comes
            assertTrue(c.isValid(0));
            for (Statement statement : statements.subList(before, statements.size())) {
                assertTrue(statement.isClosed());
            }
        }
    }

    @Test
    void errorsAndTransactions() throws SQLException {
        try (Connection c = connect(); Connection other = connect()) {
            // The failing query must leave the session usable, which isValid then confirms.
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM missing"));
            assertTrue(e.getMessage().contains("no such table"), e.getMessage());
            assertTrue(c.isValid(0));

            long before = count(c);
            c.setAutoCommit(false);
            assertFalse(c.getAutoCommit());
            PreparedStatement insert = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
            insert.setInt(1, 100);
            insert.executeUpdate();
            // The rollback undoes the first insert, so the count is unchanged; the same prepared
            // insert run again and committed is then seen by the separate connection other.
            c.rollback();
            assertEquals(before, count(c));
            insert.executeUpdate();
            c.commit();
            assertEquals(before + 1, count(other));
            // The committed row is deleted and committed again so t keeps only the rows
            // statementsAndResultSets expects.
            PreparedStatement delete = c.prepareStatement("DELETE FROM t WHERE n = ?");
            delete.setInt(1, 100);
            delete.executeUpdate();
            c.commit();
        }
    }

    @Test
    void connecting() throws Exception {
        // the first host does not answer
        try (Connection c = DriverManager.getConnection("jdbc:fabric://127.0.0.1:" + freePort() + ",127.0.0.1:" + port)) {
            assertTrue(c.getAutoCommit());
        }
        // the server's refusal of the hello
        Properties intruder = new Properties();
        intruder.setProperty("user", "intruder");
        // The driver is called directly with the Properties; the server's refusal text reaches the
        // client in an SQLException whose cause is an IOException.
        SQLException e = assertThrows(SQLException.class, () -> new FabricDriver().connect("jdbc:fabric://127.0.0.1:" + port, intruder));
        assertTrue(e.getMessage().contains("Access denied"), e.getMessage());
        assertTrue(e.getCause() instanceof IOException);
    }
}
