package shaded.com.k2view.fabric.jdbcex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class JdbcConsoleTest {

    @Test
    void consoleOverGivenStreams() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A socket's input, typed at each prompt and open past "exit"; jline's own line
        // discipline (exec provider) instead of a native pty, whose mode switches can drop input.
        String[] lines = {"select 1 +", " 41 as answer", ";", "localmem;", "exit", "select 'after exit';"};
        PipedOutputStream client = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(client);
        Thread typing = new Thread(() -> {
            try {
                for (int i = 0; i < lines.length; i++) {
                    while (out.toString().chars().filter(ch -> ch == '>').count() <= i) {
                        Thread.sleep(10);
                    }
                    client.write((lines[i] + "\n").getBytes());
                }
                Thread.sleep(60000);
            } catch (Exception ignored) {
            }
        });
        typing.start();
        System.setProperty("org.jline.terminal.type", "dumb");
        System.setProperty("org.jline.terminal.providers", "exec");
        try {
            JdbcConsole.run(in, out, c);
        } finally {
            System.clearProperty("org.jline.terminal.type");
            System.clearProperty("org.jline.terminal.providers");
            typing.interrupt();
        }
        String text = out.toString();
        assertTrue(text.contains("fabric>") && text.contains("   ...>"), text);
        assertTrue(text.contains("answer") && text.contains("42") && text.contains("(1 rows)"), text);
        assertTrue(text.contains("MB used:"), text);
        assertTrue(text.contains("Good bye") && !text.contains("after exit"), text);
        assertTrue(c.isClosed());
    }

    @Test
    void performanceCheckUsage() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true));
            PerformanceCheck.main(new String[]{"localhost", "port"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().startsWith("Client usage: <HOST|JDBC> [PORT]"), out.toString());
    }
}
