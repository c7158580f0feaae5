package shaded.com.k2view.fabric.common.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.basic.BasicIoProvider;
import shaded.com.k2view.fabric.common.io.basic.IoJdbc;
import shaded.com.k2view.fabric.common.io.basic.IoSafeSessionFactory;

class IoSessionsTest {
    private final BasicIoProvider io = new BasicIoProvider();

    @TempDir
    Path dir;

    /**
     * Collects a Result's rows through forEach so they can be compared as a list.
     */
    private static List<IoCommand.Row> rows(IoCommand.Result result) {
        List<IoCommand.Row> rows = new ArrayList<>();
        result.forEach(rows::add);
        return rows;
    }

    @Test
    void fileSessionCommandsStreamsAndTransactions() throws Exception {
        try (IoSession fs = io.createSession("file://" + dir)) {
            IoCommand.Statement st = fs.statement();
            // md reports 1 row when it creates the directory and 0 when the directory already
            // exists.
            assertEquals(1, st.execute("md", "d").rowsAffected());
            assertEquals(0, st.execute("md", "d").rowsAffected());
            try (OutputStream o = fs.write(Util.map("path", "d/a.txt"))) {
                o.write("hello".getBytes(UTF_8));
            }
            st.execute("cp", "d/a.txt", "d/b.txt");
            st.execute("mv", "d/b.txt", "d/c.log");
            // ls takes a directory and a glob. b.txt was moved to c.log, which the glob excludes,
            // so only a.txt and its 5 bytes are listed.
            assertEquals(List.of(Map.of("name", "a.txt", "size", 5L)), rows(fs.prepareStatement("ls").execute("d", "*.txt")));
            assertEquals("hello", new String(fs.read(Util.map("path", "d/c.log")).readAllBytes(), UTF_8));
            assertEquals(1, fs.prepareStatement("rm").execute("d/c.log").rowsAffected());
            assertFalse(Files.exists(dir.resolve("d/c.log")));

            // A sibling directory whose name starts with the root's is still outside it.
            assertThrows(IllegalArgumentException.class,
                    () -> fs.write(Util.map("path", "../" + dir.getFileName() + "x/f.txt")));
            // rm with no path is refused as a bad argument. An unknown command such as "format"
            // fails with a runtime error.
            assertThrows(IllegalArgumentException.class, () -> st.execute("rm"));
            assertThrows(RuntimeException.class, () -> st.execute("format", "d"));

            // Rollback deletes a fresh write left open, never a file an append wrote to.
            fs.beginTransaction();
            fs.write(Util.map("path", "d/new.txt")).write(1);
            fs.write(Util.map("path", "d/a.txt", "append", "true")).write('!');
            // Rollback deletes new.txt, which a fresh write left open, but keeps a.txt, which was
            // only appended to.
            fs.rollback();
            assertFalse(Files.exists(dir.resolve("d/new.txt")));
            assertTrue(Files.exists(dir.resolve("d/a.txt")));
            fs.beginTransaction();
            fs.write(Util.map("path", "d/kept.txt")).write(1);
            // Commit keeps the written byte, so kept.txt has size 1.
            fs.commit();
            assertEquals(1, Files.size(dir.resolve("d/kept.txt")));
        }
    }

    @Test
    void jdbcSessionRowsUpdatesAndTransactions() throws Exception {
        try (IoSession db = io.createSession("jdbc:sqlite:" + dir.resolve("t.db"))) {
            IoCommand.Statement st = db.statement();
            st.execute("CREATE TABLE t (id INTEGER, name TEXT)");
            IoCommand.Statement insert = db.prepareStatement("INSERT INTO t VALUES (?, ?)");
            // A prepared statement binds execute's arguments to the "?" marks in order and reports
            // 1 row inserted.
            assertEquals(1, insert.execute(1, "a").rowsAffected());
            db.beginTransaction();
            insert.execute(2, "b");
            // Row 2 is rolled back and row 3 is committed, so the table holds ids 1 and 3 and the
            // update affects 2 rows.
            db.rollback();
            db.beginTransaction();
            insert.execute(3, "c");
            db.commit();
            assertEquals(2, st.execute("UPDATE t SET name = upper(name)").rowsAffected());

            IoCommand.Result r = st.execute("SELECT id, name AS n FROM t ORDER BY id");
            // Labels follow column aliases, and SQLite integers come back as Integer in the row
            // maps.
            assertArrayEquals(new String[]{"id", "n"}, r.labels());
            assertEquals(List.of(Map.of("id", 1, "n", "A"), Map.of("id", 3, "n", "C")), rows(r));
            IoCommand.Statement byId = db.prepareStatement("SELECT name FROM t WHERE id = ?");
            // The same prepared statement can run again with new arguments.
            assertEquals(List.of(Map.of("name", "C")), rows(byId.execute(3)));
            assertEquals(List.of(Map.of("name", "A")), rows(byId.execute(1)));

            // Passing an argument to SQL that has no placeholder throws.
            assertThrows(IllegalArgumentException.class, () -> st.execute("SELECT 1", 2));
        }
    }

    @Test
    void httpSessionPostsAndReads() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler echoes the method, the X-Test header and the body, so one read shows what
        // the earlier write sent.
        server.createContext("/echo", x -> {
            byte[] body = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(x.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The same map serves the session, the write and the read. The read stores the
            // response headers back into it under "response-header".
            Map<String, Object> params = Util.map("path", "echo", "method", "POST", "headers", Map.of("X-Test", "h"));
            try (IoSession http = io.createSession(url, params)) {
                http.write(params).write("body".getBytes(UTF_8));
                assertEquals("POST h body", new String(http.read(params).readAllBytes(), UTF_8));
                // 11 is the byte length of "POST h body", and the header value comes back as a
                // Long.
                assertEquals(11L, ((Map<?, ?>) params.get("response-header")).get("Content-Length"));
            }
            // A missing path makes read throw FileNotFoundException.
            try (IoSession http = io.createSession(url + "/missing", new HashMap<>())) {
                assertThrows(FileNotFoundException.class, () -> http.read(new HashMap<>()));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    void memoryBrokerBatchesOneSubscriberPerTopicAndAbort() throws Exception {
        try (IoSession broker = io.createSession("broker:memory", Util.map("topic", "io-test"))) {
            IoMessagePublisher publisher = broker.publisher(null);
            for (String m : List.of("a", "b", "c")) {
                publisher.send(m, new HashMap<>());
            }
            // These batch limits let the three queued messages come back as a single batch.
            IoMessageSubscriber sub = broker.subscriber(
                    Util.map("max_batch_records", 10, "poll_timeout", 1000L, "batch_timeout", 10L));
            assertEquals(List.of("a", "b", "c"), sub.receive().iterator().next());
            // Only one subscriber per topic may be open, so a second one made while the first is
            // open throws.
            assertThrows(IllegalStateException.class, () -> broker.subscriber(null));
            sub.close();

            // The next subscriber blocks until a message arrives; abort ends its wait.
            IoMessageSubscriber blocked = broker.subscriber(null);
            Iterator<Iterable<Object>> it = blocked.<Object>receive().iterator();
            // hasNext blocks on an empty topic, so it runs on another thread. abort makes it
            // throw, and get wraps that in ExecutionException.
            CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(it::hasNext);
            broker.abort();
            ExecutionException e = assertThrows(ExecutionException.class, () -> waiting.get(5, SECONDS));
            assertEquals("Subscriber was aborted!", e.getCause().getMessage());
            blocked.close();
        }
    }

    @Test
    void sleepSessionEndsOnAbortThroughADelegate() throws Exception {
        IoSession sleep = new IoSessionDelegate(io.createSession("sleep:"));
        // sleep: takes the milliseconds as the statement argument, and a completed 1 ms sleep
        // reports 1 row.
        assertEquals(1, sleep.statement().execute(1).rowsAffected());
        // The 60-second sleep runs on another thread, with Util.rte wrapping the call for the
        // supplier. Abort through the delegate ends it early, and it then reports 0 rows.
        CompletableFuture<Integer> sleeping = CompletableFuture.supplyAsync(
                () -> Util.rte(() -> sleep.statement().execute(60_000).rowsAffected()));
        sleep.abort();
        assertEquals(0, sleeping.get(5, SECONDS));
    }

    @Test
    void unknownIdentifiersRefused() {
        // An unsupported scheme, and sleep: followed by extra text, are both refused.
        assertThrows(UnsupportedOperationException.class, () -> io.createSession("ftp://127.0.0.1/x"));
        assertThrows(UnsupportedOperationException.class, () -> io.createSession("sleep:5"));
    }

    @Test
    void safeSessionFactoryClosesWhatIsOpen() throws Exception {
        IoSafeSessionFactory factory = new IoSafeSessionFactory();
        // wrap tracks the session and everything opened from it so the factory can close them.
        IoSession db = factory.wrap(io.createSession("jdbc:sqlite:" + dir.resolve("s.db")));
        IoCommand.Statement st = db.statement();
        IoCommand.Result r = st.execute("SELECT 1 AS one UNION ALL SELECT 2");
        // Three tracked objects are open after execute, and reading all the rows brings the count
        // to two, so a fully read result closes itself.
        assertEquals(3, factory.openCount());
        assertEquals(List.of(Map.of("one", 1), Map.of("one", 2)), rows(r));
        assertEquals(2, factory.openCount());
        // Closing the factory closes the remaining objects, down to the underlying JDBC
        // connection.
        factory.close();
        assertEquals(0, factory.openCount());
        assertTrue(((IoJdbc) db.unwrap()).connection().isClosed());

        // a factory close waiting for a session's monitor holds nothing that the session needs
        IoSession sleep = factory.wrap(io.createSession("sleep:"));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            synchronized (sleep) {
                Thread closer = new Thread(factory::close);
                closer.start();
                while (closer.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(10);
                }
                sleep.statement().close();
            }
        });
    }
}
