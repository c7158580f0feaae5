/*
 * Runs the command-line Fabric console: it parses the arguments, works out the credentials, and
 * hands JdbcConsole a supplier that opens a jdbc:fabric connection. Arguments are read by a small
 * state machine. In state 0 flags are accepted, and the first bare word becomes the host. The next
 * word is the port, and any word after that is rejected. Failures are printed as a short message,
 * or as a full stack trace when -debug was given.
 */
package shaded.com.k2view.fabric.console;

import java.io.EOFException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.jdbcex.JdbcConsole;
import shaded.com.k2view.fabric.jdbcex.JdbcServeConfig;

public class Console {
    private static final String ADMIN = "admin";

    public static void main(String[] args) {
        boolean debug = false;
        try {
            String user = null, password = null, host = "127.0.0.1";
            // The default comes from the field initializer of a freshly built JdbcServeConfig, so
            // it is 5124 and not a value loaded from settings.
            int port = new JdbcServeConfig().PORT;
            int state = 0;

            for (int i = 0; i < args.length; i++) {
                switch (state) {
                case 0:
                    // The exact forms are checked before the startsWith form, so "-user bob" is
                    // not read as the glued value "ser".
                    if ("-u".equals(args[i]) || "-user".equals(args[i])) user = args[++i];
                    else if (args[i].startsWith("-u")) user = args[i].substring(2);

                    else if ("-p".equals(args[i]) || "-password".equals(args[i])) password = args[++i];
                    else if (args[i].startsWith("-p")) password = args[i].substring(2);

                    else if ("-help".equals(args[i]) || "-h".equals(args[i])) {
                        usage();
                        return;
                    } else if ("-debug".equals(args[i])) {
                        debug = true;
                        // Sends log output to stdout from this point on, so only messages logged
                        // after this flag is parsed are affected.
                        Log.Provider.provider = c -> new Log.StdLog(System.out, c, true, false);
                    }

                    else if (args[i].startsWith("-")) {
                        out("Unknown parameter: " + args[i]);
                        usage();
                        System.exit(-1);
                    } else {
                        host = args[i];
                        // Once the host is set, flags are no longer recognized: in "h -u bob" the
                        // "-u" is parsed as the port.
                        state = 1;
                    }
                    break;
                case 1:
                    port = Integer.parseInt(args[i]);
                    state = 2;
                    break;
                case 2:
                    throw new IllegalArgumentException("Unexpected param " + args[i]);
                default:
                    throw new IllegalStateException("Unexpected state " + state);
                }
            }

            // With no credentials at all, both user and password become "admin".
            if (user == null && password == null) {
                password = user = ADMIN;
            } else if (password == null) {
                // A user without a password triggers a prompt, which itself falls back to "admin"
                // when no system console is attached.
                password = promptPassword();
            }

            console(host, port, user, password);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace(System.out);
            } else {
                out(errorMessage(e));
            }
        }
    }

    private static String promptPassword() {
        java.io.Console sysConsole = System.console();
        if (sysConsole != null) {
            sysConsole.writer().write("Password: ");
            sysConsole.flush();  // Ensure it shows up before reading the password
            return new String(sysConsole.readPassword());
        } else return ADMIN;
    }

    private static void out(String s) {
        System.out.println(s);
    }

    private static String errorMessage(Exception e) {
        // A connection dropped mid-read surfaces as an SQLException wrapping an EOFException,
        // which is reported as "disconnected".
        if (e instanceof SQLException && e.getCause() instanceof EOFException) {
            return "disconnected";
        } else if (e instanceof NullPointerException) {
            // The trace is printed even without -debug, because a NullPointerException message is
            // often empty.
            e.printStackTrace(System.out);
            return "Null pointer exception";
        } else return e.getMessage();
    }

    private static void usage() {
        out("Usage: [-u user] [-p password] [-debug] [host [port]]");
    }

    private static void console(String host, int port, String user, String password) throws Exception {
        String url = "jdbc:fabric://" + host + ":" + port;
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        props.setProperty("timeout", String.valueOf(Time.HOUR));
        // A supplier is passed rather than a connection, so the console can open a fresh
        // connection whenever it reconnects.
        JdbcConsole.run(() -> DriverManager.getConnection(url, props));
    }
}
