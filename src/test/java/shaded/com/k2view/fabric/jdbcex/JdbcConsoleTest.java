/*
 * Runs the SQL console against in-memory SQLite with scripted input and inspects what it prints:
 * the continuation prompt for a command spread over lines, query output with its row count, the
 * memory line of the localmem command, and that exit ends the session so the input after it is
 * ignored. A third test captures standard output to check the usage text of the performance check
 * entry point.
 */
package shaded.com.k2view.fabric.jdbcex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;

import org.jline.terminal.TerminalBuilder;
import org.junit.jupiter.api.Test;

class JdbcConsoleTest {

    @Test
    void consoleOverGivenStreams() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole script in one write, then the input ends, as from a client that half-closes.
        String script = "select 1 +\n 41 as answer\n;\nlocalmem;\nexit\nselect 'after exit';\n";
        // The static entry point closes the connection when the session ends, which the last
        // assertion checks.
        JdbcConsole.run(new ByteArrayInputStream(script.getBytes()), out, c);
        String text = out.toString();
        // The first line lacks a semicolon, so the second line is read under the continuation
        // prompt.
        assertTrue(text.contains("fabric>") && text.contains("   ...>"), text);
        assertTrue(text.contains("answer") && text.contains("42") && text.contains("(1 rows)"), text);
        assertTrue(text.contains("MB used:"), text);
        assertTrue(text.contains("Good bye") && !text.contains("after exit"), text);
        assertTrue(c.isClosed());
    }

    @Test
    void pipedExitAfterABlankLine() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String script = "select 6 * 7;\n\nexit;\nselect 'a' || 'fter';\n";
        // Not interactive, as when the console's input is piped, so the blank line is kept in the
        // command that exit ends.
        JdbcConsole console = new JdbcConsole(c, TerminalBuilder.builder().system(false)
                .streams(new ByteArrayInputStream(script.getBytes()), out).build(), false);
        // The instance run method is private, so it is reached by reflection; the test then closes
        // the connection itself.
        Method run = JdbcConsole.class.getDeclaredMethod("run");
        run.setAccessible(true);
        run.invoke(console);
        c.close();
        String text = out.toString();
        assertTrue(text.contains("42") && !text.contains("after") && !text.contains("syntax error"), text);
    }

    @Test
    void performanceCheckUsage() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true));
            // With these arguments the entry point prints its usage line instead of running, which
            // is what the captured output is checked for.
            PerformanceCheck.main(new String[]{"localhost", "port"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().startsWith("Client usage: <HOST|JDBC> [PORT]"), out.toString());
    }
}
