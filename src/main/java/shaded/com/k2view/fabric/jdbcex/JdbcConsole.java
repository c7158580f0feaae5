package shaded.com.k2view.fabric.jdbcex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.Completer;
import org.jline.reader.EndOfFileException;
import org.jline.reader.History;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.Parser;
import org.jline.reader.Reference;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.DefaultExpander;
import org.jline.reader.impl.DefaultParser;
import org.jline.reader.impl.completer.AggregateCompleter;
import org.jline.reader.impl.completer.StringsCompleter;
import org.jline.reader.impl.history.DefaultHistory;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.jdbc.JdbcUtil;
import shaded.com.k2view.fabric.common.jdbc.delegates.ConnectionReconnect;

/**
 * An interactive console over a database connection
 */
public class JdbcConsole {
    private final static Log log = Log.a(JdbcConsole.class);
    private static final String COMMAND_PROMPT = "fabric>";             // first line prompt
    private static final String CONTINUE_PROMPT = "   ...>";            // continuation prompt
    private static final String COMMAND_LAST_CHAR = ";";                // the last char of each command
    private static final String TERMINAL_NAME = "Fabric Console";       // used for the terminal type

    private static final int MAX_COL_WIDTH = 160;                       // the maximum column width when printing

    private final Connection connection;
    private final Terminal terminal;
    private final boolean interactive;
    private AtomicBoolean running;

    /**
     * JdbcConsole using std-in and std-out.
     * @param conn database connection.
     * @throws IOException
     */
    public JdbcConsole(Connection conn) throws IOException {
        this(conn, createTerminal(), System.console() != null);
    }

    /**
     * JdbcConsole with custom std-in and std-out
     * @param in a stream to read the stdin from
     * @param out a stream to send the stdout to
     * @param conn database connection
     * @throws IOException
     */
    public JdbcConsole(InputStream in, OutputStream out, Connection conn) throws IOException {
        this(conn, createVirtualTerminal(in, out), true);
    }

    public JdbcConsole(Connection conn, Terminal term, boolean interactive) {
        this.connection = conn;
        terminal = term;
        this.interactive = interactive;
    }

    private static class Exit extends RuntimeException {
    }

    /**
     * Start a console using custom std-in and std-out.
     * The connection will also be closed after completion
     * @param in A stream to send to the console processing
     * @param out A stream to receive stdout from the console processing
     * @param connection database connection
     * @throws Exception
     */
    public static void run(InputStream in, OutputStream out, Connection connection) throws Exception {
        try {
            new JdbcConsole(in, out, connection).run();
        } finally {
            Util.safeClose(connection);
        }
    }

    /**
     * Runs a console using the std-in and std-out
     * @param connectionProvider Functional interface which supplies a new database connections.
     *                           This is used to reconnect after the connection is reset.
     * @throws Exception
     */
    public static void run(ConnectionReconnect.ConnectionProvider connectionProvider) throws Exception {
        Connection connection = new ConnectionReconnect(connectionProvider, () -> reconnectMessage(System.out));
        run(connection);
    }

    /**
     * Runs a console using the std-in and std-out.
     * The connection will also be closed after completion
     * @param connection database connection
     * @throws Exception
     */
    public static void run(Connection connection) throws Exception {
        try {
            new JdbcConsole(connection).run();
        } finally {
            Util.safeClose(connection);
        }
    }

    private static void reconnectMessage(PrintStream out) {
        out.println();
        out.println("*** RECONNECTED ***");
        out.println();
    }

    /**
     * Create a virtual terminal.
     * @param in A stream to send to the console processing
     * @param out A stream to receive stdout from the console processing
     * @return a {@link Terminal}
     * @throws IOException
     */
    private static Terminal createVirtualTerminal(InputStream in, OutputStream out) throws IOException {
        Terminal term = TerminalBuilder.builder().name(TERMINAL_NAME).system(false).streams(in, out).paused(true).build();
        term.echo(false);
        term.resume(); // reads the input only now, so none of it is echoed
        return term;
    }

    /**
     * Create a native terminal.
     * @return a {@link Terminal}
     * @throws IOException
     */
    private static Terminal createTerminal() throws IOException {
        if (System.console() == null)
            return TerminalBuilder.builder().name(TERMINAL_NAME).system(true).dumb(true).jansi(false) // read in as a piped command
                    .streams(System.in, System.out).build();
        else
            return TerminalBuilder.builder().name(TERMINAL_NAME).nativeSignals(true).signalHandler(Terminal.SignalHandler.SIG_IGN).dumb(true).system(true).build(); // Interactive shell
    }

    private void run() throws Exception {
        running = new AtomicBoolean(true);
        Terminal.SignalHandler signalHandlerCtrlC = terminal.handle(Terminal.Signal.INT, s -> { });
        LineReader reader = setupLineReader();

        try {
            runLoop(reader);
        } catch (Exit ignore) {
            println("Good bye");
        } finally {
            terminal.handle(Terminal.Signal.INT, signalHandlerCtrlC);
        }
    }

    /**
     * Main run loop
     * @param reader
     * @throws Exception
     */
    private void runLoop(LineReader reader) throws Exception {
        String prompt = COMMAND_PROMPT;
        StringBuilder command = new StringBuilder();
        String line = null;

        while (running.get()){
            try {
                line = reader.readLine(interactive ? prompt : "");
                prompt = processLine(command, line);
            } catch (UserInterruptException ignored) {

            } catch (EndOfFileException e) {
                return; // EOF on stdin
            }

            if (line!=null){
                terminal.flush();
            }
        }
    }

    /**
     * Sets up the line reader with completer, expander, parser, history and key binding
     * @return reader
     * @throws SQLException
     */
    private LineReader setupLineReader() throws SQLException {
        boolean setBindings = false;

        final LineReaderBuilder builder = LineReaderBuilder.builder()
                .terminal(terminal)
                .variable(LineReader.FEATURES_MAX_BUFFER_SIZE, 256); // increase max size for multi-line commands

        if (interactive){ // echo mode means running in a true interactive terminal mode and not through a pipe
            builder.completer(getFabricCommandsCompleter(connection))
                    .expander(new NoOpExpander()) // Disable event designators
                    .parser(getParser());

            final String historyPath = createHistoryPath();
            if (historyPath != null){
                builder.variable(LineReader.HISTORY_FILE, historyPath)
                        .history(new NoExitHistory());

                setBindings = true;
            }
        }

        final LineReader reader = builder.build();

        if (setBindings){
            final KeyMap<Binding> mainBindings = reader.getKeyMaps().get("main");
            mainBindings.setAmbiguousTimeout(175); // Decrease limit of waiting for more characters on ambiguous key sequence.

            // Clear line on escape key
            mainBindings.bind(new Reference(LineReader.BACKWARD_KILL_LINE), KeyMap.translate("\u001b"));

            // Bind keys home and end
            mainBindings.bind(new Reference(LineReader.BEGINNING_OF_LINE), KeyMap.translate("\u001b[H"));
            mainBindings.bind(new Reference(LineReader.BEGINNING_OF_LINE), KeyMap.translate("\u001b[1~"));
            mainBindings.bind(new Reference(LineReader.END_OF_LINE), KeyMap.translate("\u001b[4~"));
            mainBindings.bind(new Reference(LineReader.END_OF_LINE), KeyMap.translate("\u0005"));

            reader.unsetOpt(LineReader.Option.BRACKETED_PASTE); // Disable bracketed paste. For example: when paste from clipboard it consider \r as element finish.
        }

        return reader;

    }

    private String createHistoryPath() {
        final String dirPath = System.getProperty("user.home");
        final String filePath = dirPath + File.separator + ".fabric-console-history";
        try {
            File file = new File(filePath);
            if (file.exists()) {
                if (file.canWrite() && file.canRead()){
                    return filePath;
                }

                log.debug("Failed opening history file, file exists but not writable: {}", filePath);
                return null;
            }

            file = new File(dirPath);
            if (file.canWrite()) {
                return filePath;
            }

            log.debug("Failed opening history file, file does not exist and directory is not writable: {}", filePath);
        } catch (Exception e) {
            log.debug("Failed opening history file: {}", filePath, e);
        }

        return null;
    }

    /**
     * Accumulate lines until we reach the end of the command
     */
    private String processLine(StringBuilder command, String line) throws Exception {
        String trimedLine = line.trim();

        if (command.length()==0){
            if (checkExit(trimedLine)) throw new Exit();
            if (interactive && (trimedLine.equals("\n") || trimedLine.equals("") || trimedLine.equals("\r") || trimedLine.equals("\r\n"))){
                return COMMAND_PROMPT;
            }
        }

        // Accumulate multi-line command
        command.append(line);

        // See if last char is ';' and execute the accumulated command
        if (trimedLine.endsWith(COMMAND_LAST_CHAR)) {
            if (Util.eq(trimedLine, "localmem;"))
                terminal.output().write((Util.memory() + "\n").getBytes());
            else
                execute(command.substring(0, command.lastIndexOf(COMMAND_LAST_CHAR)));
            command.setLength(0);
            return COMMAND_PROMPT;
        }
        command.append("\n");
        return CONTINUE_PROMPT;
    }

    private void println(String s, boolean echo){
        if (echo){
            terminal.writer().println(s);
            terminal.flush();
        }
    }

    private void println(String s){
        println(s, interactive);
    }

    private static class NoOpExpander extends DefaultExpander{
        @Override public String expandHistory(History history, String line){
            return line;
        }
    }

    private Parser getParser() {
        DefaultParser parser = new DefaultParser();
        parser.setEofOnEscapedNewLine(true);
        parser.setQuoteChars(new char[]{});
        parser.setEscapeChars(new char[]{'\\'});
        return parser;
    }

    private static Completer getFabricCommandsCompleter(Connection connection) throws SQLException {
        return new AggregateCompleter(new StringsCompleter(keywordTokens(connection)), new StringsCompleter(metadataTokens(connection)));
    }

    private static Iterable<String> keywordTokens(Connection connection) throws SQLException {
        return Arrays.asList(connection.getMetaData().getSQLKeywords().split(","));
    }

    private static Iterable<String> metadataTokens(Connection connection) throws SQLException {
        Set<String> tokens = new HashSet<>();
        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getColumns(null, null, null, null)) {
            while(rs.next()){
                String schema = rs.getString(2), table = rs.getString(3), col = rs.getString(4);
                tokens.add(schema);
                tokens.add(table);
                tokens.add(col);
                tokens.add(schema + "." + table);
                tokens.add(table + "." + col);
            }
        }
        tokens.remove(null);
        return tokens;
    }

    /**
     * Execute the command through the connection.
     * Print the results or exception.
     * Also prints the duration when PRINT_DURATION is set
     * @param cmd
     * @throws Exception
     */
    private void execute(String cmd) throws Exception {
        if (checkExit(cmd)) throw new Exit();

        LongSupplier stopWatch = Time.stopWatchNano();

        try (Statement statement = connection.createStatement()) {
            boolean isResultSet = statement.execute(cmd);

            if (isResultSet){
                JdbcUtil.resultToStream(statement.getResultSet() ,terminal.output(), true, MAX_COL_WIDTH);
            } else {
                final int updateCount = statement.getUpdateCount();
                println(String.format("(%d %s affected)", updateCount, updateCount == 1 ? "row" : "rows"), true);
            }

            if (Util.env("PRINT_DURATION") != null)
                println("duration: " +stopWatch);

        } catch (Exception e){
            handleError(e);
        }
    }

    private boolean checkExit(String cmd) {
        return cmd.trim().matches("(?i)exit[; ]*");
    }

    private void handleError(Exception e) throws Exception {
        if (connection.isValid(0))
            println(e.getMessage() == null ? e.toString() : e.getMessage(), true);
        else
            throw e;
    }

    /**
     * A wrapper for the default JLine history, to avoid add/save of an exit command
     */
    class NoExitHistory extends DefaultHistory{
        @Override
        public boolean isPersistable(Entry entry) {
            if (JdbcConsole.this.checkExit(entry.line()))
                return false;
            return super.isPersistable(entry);
        }

        @Override
        public void add(Instant time, String line) {
            if (JdbcConsole.this.checkExit(line))
                return;

            super.add(time, line);
        }
    }

}
