/*
 * Benchmarks the Fabric JDBC driver against a server this same program can host. As a server, it
 * loads an in-memory SQLite table and exposes that one connection through JdbcEx on a port. As a
 * client, it connects through FabricDriver and times a bulk read test and two one-row query
 * latency tests. main picks the role from the arguments. Each test reports rows and bytes through
 * counters that run prints with the elapsed time, and the server lends its single connection to
 * one client at a time.
 */
package shaded.com.k2view.fabric.jdbcex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.jdbc.JdbcUtil;
import shaded.com.k2view.fabric.common.jdbc.delegates.ConnectionDelegate;
import shaded.com.k2view.fabric.jdbcex.k2driver.FabricDriver;

/**
 * Runs as server by default, uses default port 7771.
 * Use additional port param to change server port.
 * Run once again with additional host param to run as client.
 */

@SuppressWarnings("unused")
public class PerformanceCheck {

    /**
     * One benchmark body; it adds each row it reads to rows and its estimated bytes to data, which
     * run creates fresh for every test and prints afterwards.
     */
    interface Test {
        void run(Connection c, AtomicInteger rows, AtomicLong data) throws SQLException;
    }

    private static final int DEFAULT_PORT = 7771;
    /**
     * Length of the text stored in column a of every row.
     */
    private static final int TEXT_FIELD_SIZE = 1024;
    /**
     * Rows read by throughputTest; createData stores only a third of this.
     */
    private static final int ROWS_TEST = 3_000_000;
    /**
     * Number of one-row queries each latency test issues.
     */
    private static final int STATEMENTS_TEST = 100_000;


    /**
     * @param params host [port]
     * @param params port
     * @param params no params
     */
    public static void main(String[] params) {
        try {
            // The argument count selects the role: none starts a server on DEFAULT_PORT, two start
            // a client with a host or URL and an explicit port, and a single argument is tried as
            // a port first. A non-numeric second argument throws NumberFormatException, which
            // prints the usage text below.
            switch (params.length) {
                case 0:
                    server(DEFAULT_PORT);
                    break;
                case 1:
                    // port returns 0 for text that is not a number, so "myhost" yields a client on
                    // DEFAULT_PORT while "8000" yields a server on port 8000; the literal "0" is
                    // also taken as a host.
                    int port = port(params[0]);
                    if (port == 0)
                        client(params[0], DEFAULT_PORT);
                    else
                        server(port);
                    break;
                default:
                    client(params[0], Integer.parseInt(params[1]));
            }
        } catch (NumberFormatException e) {
            println("Client usage: <HOST|JDBC> [PORT]");
            println("Server usage: [PORT]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void client(String jdbc, int port) throws SQLException {
        if (!jdbc.startsWith("jdbc:"))
            jdbc = "jdbc:fabric://" + jdbc + ":" + port;
        println("Connecting to " + jdbc);
        // Touching FabricDriver runs its static initializer, which already registers it, so this
        // call then returns early; either way the jdbc:fabric: prefix is known before
        // getConnection.
        FabricDriver.register();
        // All three tests share this one connection and run in the order below; it is closed once,
        // after the last test or when any test throws.
        try (Connection c = DriverManager.getConnection(jdbc)) {
            run(c, "throughput", PerformanceCheck::throughputTest, "Local=25s LAN1Gb=24s Wifi=70s");
            run(c, "latency (1 row/statement query)", PerformanceCheck::statementsTest, "Local=7s LAN1Gb=27s Wifi=500s");
            run(c, "latency (1 row/prepared statement query)", PerformanceCheck::preparedStatementsTest, "Local=5.5s LAN1Gb=22s Wifi=485s");
        }
    }

    private static void run(Connection c, String testName, Test test, String referenceTimes) throws SQLException {
        println("");
        println("Running " + testName + " test");
        @SuppressWarnings("resource")
        LongSupplier sw = Time.stopWatch();
        AtomicInteger rows = new AtomicInteger();
        AtomicLong data = new AtomicLong();
        test.run(c, rows, data);
        // The size divides the byte estimate by 1000, so 3,000,000 rows of about 1034 bytes print
        // as roughly 3102000kb.
        println(String.format("rows: %s size:~%dkb", rows, data.get() / 1000));
        println("Completed in " + sw.getAsLong() + "ms");
        println("Reference: " + referenceTimes);
    }

    private static void throughputTest(Connection c, AtomicInteger rows, AtomicLong data) throws SQLException {
        while (rows.get() < ROWS_TEST) { // the table holds fewer rows than ROWS_TEST, so query it repeatedly
            // Each pass asks only for the rows still missing: with the table's 1,000,000 rows the
            // limits are 3,000,000, then 2,000,000, then 1,000,000, and the loop ends after the
            // third pass with exactly ROWS_TEST rows counted.
            JdbcUtil.query(c, "SELECT * FROM DATA LIMIT ?", ROWS_TEST - rows.get()).each(rs -> {
                rows.getAndIncrement();
                // The byte estimate is the length of column a, 1024 characters as built by text,
                // plus a flat 10 per row.
                data.addAndGet(rs.getString(1).length() + 10);
            });
        }
    }

    private static void statementsTest(Connection c, AtomicInteger rows, AtomicLong data) throws SQLException {
        for (int i = 0; i < STATEMENTS_TEST; i++) {
            JdbcUtil.query(c, "SELECT 1,2,3,4,5,6,7,8,9").each(rs -> {
                // Column 4 of the literal row must read back as 4; any other value aborts the test
                // with an SQLException instead of counting the row.
                if (rs.getInt(4) != 4) {
                    throw new SQLException("Corrupted data");
                }
                rows.incrementAndGet();
                // Each row adds a fixed 9 to the byte estimate, whatever was returned.
                data.addAndGet(3*3);
            });
        }
    }

    private static void preparedStatementsTest(Connection c, AtomicInteger rows, AtomicLong data) throws SQLException {
        // The statement is prepared once and reused for all STATEMENTS_TEST executions with the
        // nine values bound each time; try-with-resources closes it after the loop.
        try (PreparedStatement ps = c.prepareStatement("SELECT ?,?,?,?,?,?,?,?,?")) {
            for (int i = 0; i < STATEMENTS_TEST; i++) {
                JdbcUtil.query(ps, 1,2,3,4,5,6,7,8,9).each(rs -> {
                    if (rs.getInt(4) != 4) {
                        throw new SQLException("Corrupted data");
                    }
                    rows.incrementAndGet();
                    data.addAndGet(3*3);
                });
            }
        }
    }

    private static void println(String s) {
        System.out.println(s);
    }

    private static int port(String param) {
        try {
            return Integer.parseInt(param);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void server(int port) throws Exception {
        println("Starting server on port " + port);
        // The reference acts as a one-slot pool for the single in-memory SQLite connection; it
        // holds null while a client has the connection.
        AtomicReference<Connection> connection =
                new AtomicReference<>(DriverManager.getConnection("jdbc:sqlite:file:k2memdb?mode=memory"));
        // The table is filled before the driver is started, so the first client already sees all
        // rows.
        createData(connection.get());
        JdbcEx.driver(port, false, (uri, properties) -> {
                    // getAndSet(null) takes the connection atomically, so a second client arriving
                    // while the first still holds it gets the "Connection busy" error instead of
                    // sharing it.
                    Connection c = connection.getAndSet(null);
                    if (c == null) throw new SQLException("Connection busy");
                    println("Test started");
                    return new ConnectionDelegate(c) {
                        @Override
                        public void close() {
                            // Closing the delegate leaves the SQLite connection open and puts it
                            // back into the slot for the next client, which keeps the in-memory
                            // database and its data alive between tests.
                            connection.set(c);
                            println("Test completed");
                        }
                    };
                }
        );
        println("Ready");
        // Parks the main thread for a very long time so the process stays up while the driver
        // serves clients.
        Util.sleep(Integer.MAX_VALUE);
    }

    private static void createData(Connection c) throws SQLException {
        println("Creating data");
        JdbcUtil.execute(c, "CREATE TABLE DATA (a text, b integer, c real)");
        // Autocommit is switched off so the inserts form one transaction committed at the end,
        // then restored for the clients that will use this connection.
        c.setAutoCommit(false);
        String text = text();
        // Only ROWS_TEST/3 = 1,000,000 rows are stored, all sharing one text value, with b
        // counting up from 0 and c random; throughputTest rereads them to reach ROWS_TEST.
        for (int i = 0; i < ROWS_TEST/3; i++) {
            JdbcUtil.execute(c, "INSERT INTO DATA(a,b,c) VALUES(?,?,?)", text, i, Math.random());
        }
        c.commit();
        c.setAutoCommit(true);
    }

    private static String text() {
        StringBuilder text = new StringBuilder();
        // Random UUID strings of 36 characters are appended until the length reaches
        // TEXT_FIELD_SIZE: 28 give 1008, the 29th gives 1044, and substring trims that to exactly
        // 1024.
        while (text.length() < TEXT_FIELD_SIZE) {
            text.append(UUID.randomUUID().toString());
        }
        return text.substring(0, TEXT_FIELD_SIZE);
    }

}
