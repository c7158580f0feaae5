/*
 * Runs Boot, BootState and Console as separate JVMs on this test's class path, with FABRIC_HOME
 * set to a temporary directory, and checks their output and exit codes. The java helpers build the
 * command and environment; run feeds stdin, reads all merged output, then waits and checks the
 * exit code. The boot test polls the .boot_status file until it says READY and works through the
 * fabric JDBC driver. After destroying the process, it expects BootState to report STOPPED.
 */
package shaded.com.k2view.fabric.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shaded.com.k2view.fabric.console.Console;
import shaded.com.k2view.fabric.jdbcex.JdbcEx;

class ProgramsTest {

    @TempDir
    Path home;

    private ProcessBuilder java(Class<?> main, String... args) {
        return java(main.getName(), args);
    }

    /**
     * Runs the given main class with two internal JDK packages exported to the unnamed module, and
     * merges stderr into stdout. Callers insert extra JVM options at index 1, right after the java
     * executable, so the options come before -cp and the main class.
     */
    private ProcessBuilder java(String main, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.tools.keytool=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("FABRIC_HOME", home.toString());
        return pb;
    }

    private String run(ProcessBuilder pb, int exitCode) throws Exception {
        return run(pb, "", exitCode);
    }

    /**
     * The input is written and stdin closed before any reading, so a program that reads to end of
     * input sees the whole script and then EOF. All output is read before waitFor, so the child
     * never stalls on a full pipe. The exit-code assertion carries that output as its failure
     * message.
     */
    private String run(ProcessBuilder pb, String input, int exitCode) throws Exception {
        Process p = pb.start();
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(exitCode, p.exitValue(), out);
        return out;
    }

    /**
     * Port 0 lets the operating system pick a free port. The socket is closed on return so the
     * child process can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void bootServesStatusAndStops() throws Exception {
        int port = freePort();
        Files.createDirectories(home.resolve("config"));
        // a blank line and the module name as the help text prints it
        Files.writeString(home.resolve("config/modules"), "# modules\n\nDbServe\n");
        Files.writeString(home.resolve("config/config.ini"), "[jdbc-server]\n# caf\u00e9\nPORT=" + port + "\n");
        File log = home.resolve("boot.log").toFile();
        ProcessBuilder pb = java(Boot.class);
        // config.ini stays UTF-8 whatever the platform charset
        pb.command().add(1, "-Dfile.encoding=ISO-8859-1");
        Process boot = pb.redirectOutput(log).start();
        try {
            String pid = String.valueOf(boot.pid());
            long end = System.currentTimeMillis() + 60000;
            Path status = home.resolve(".boot_status");
            // Polls every 200 ms for up to 60 seconds until the status file contains " READY ".
            // Each pass fails at once, showing the log, if the process has died or time has run
            // out.
            while (!Files.exists(status) || !Files.readString(status).contains(" READY ")) {
                assertTrue(boot.isAlive() && System.currentTimeMillis() < end, Files.readString(log.toPath()));
                Thread.sleep(200);
            }
            // For the running boot's pid, BootState prints READY and the pid and exits 0. For pid
            // 1, which is not this boot, it prints DEAD and exits 2.
            assertEquals("READY " + pid, run(java(BootState.class, pid), 0).trim());
            assertTrue(run(java(BootState.class, "1"), 2).startsWith("DEAD"));

            try (Connection c = DriverManager.getConnection("jdbc:fabric://127.0.0.1:" + port, "admin", "admin");
                 Statement st = c.createStatement()) {
                st.execute("create table t (a int, b text)");
                assertEquals(1, st.executeUpdate("insert into t values (7, 'seven')"));
                ResultSet rs = st.executeQuery("select b from t where a = 7");
                assertTrue(rs.next());
                assertEquals("seven", rs.getString(1));
            }
            String ini = Files.readString(home.resolve("config/config.ini"));
            // By the time it is READY, the boot has added the commented default "#SECURE=false"
            // and kept the existing "# café" comment byte for byte.
            assertTrue(ini.contains("#SECURE=false") && ini.contains("# caf\u00e9"), ini);
        } finally {
            boot.destroy();
        }
        // After destroy the process must end within 60 seconds. BootState then prints STOPPED and
        // exits 4, and the log shows both the completed boot and the stopping of DbServe.
        assertTrue(boot.waitFor(60, TimeUnit.SECONDS));
        assertTrue(run(java(BootState.class, String.valueOf(boot.pid())), 4).startsWith("STOPPED"));
        String out = Files.readString(log.toPath());
        assertTrue(out.contains("Boot sequence complete.") && out.contains("Stopping DbServe"), out);
    }

    @Test
    void consoleRunsPipedSql() throws Exception {
        int port = freePort();
        String url = "jdbc:sqlite:" + home.resolve("db.sqlite");
        // The JdbcEx server on the free port hands every connection to one SQLite file, and the
        // console process connects to it as a client.
        try (JdbcEx server = JdbcEx.driver(port, false, (uri, options) -> DriverManager.getConnection(url))) {
            String out = run(java(Console.class, "127.0.0.1", String.valueOf(port)),
                    "create table t (name text);\ninsert into t values ('first');\nselect name from t;\n"
                    + "selec nothing;\nselect count(*) as n from t;\nexit\nselect 'after exit';\n", 0);
            assertTrue(out.contains("(1 row affected)") && out.contains("|first|"), out);
            // Text after the "selec nothing" syntax error still holds the count row of 1, so one
            // bad statement does not end the script. "exit" ends it before the final select.
            assertTrue(out.substring(out.indexOf("syntax error")).contains("|1|"), out);
            assertFalse(out.contains("after exit"), out);
        }
        assertTrue(run(java(Console.class, "-h"), 0).startsWith("Usage: [-u user]"));
    }

    @Test
    void unknownOrRepeatedModuleExits27WithUsage() throws Exception {
        // Each modules file has one bad entry, either an unknown name or DbServe listed twice.
        // Both make Boot exit 27 and print its help. The file is given through the
        // MODULES_FILE_PATH system property inserted before -cp.
        Path modules = home.resolve("modules");
        for (String content : new String[]{"dbserve\nnosuch\n", "dbserve\ndbserve\n"}) {
            Files.writeString(modules, content);
            ProcessBuilder pb = java(Boot.class);
            pb.command().add(1, "-DMODULES_FILE_PATH=" + modules);
            String out = run(pb, 27);
            assertTrue(out.contains(content.contains("nosuch") ? "Unknown parameter nosuch" : "DbServe parameter supplied more than once"), out);
            assertTrue(out.contains("Fabric Boot Help:"), out);
        }
    }
}
