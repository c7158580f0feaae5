/*
 * Tests the TCP server and two executors. A server with two workers must serve two clients at
 * once, give a third client end-of-stream, and end its worker threads on close; a server with one
 * worker must keep serving after a client resets before its greeting is written. The executor
 * tests check that the simple executor refuses work past its thread limit and after terminate and
 * takes new work once earlier commands end, and that the killable pool still runs a command after
 * one has thrown.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class TcpServerTest {

    @Test
    void servesClientsAtOnceRefusesOnePastMaxAndCloseEndsWorkers() throws Exception {
        int port;
        // Binding port 0 finds an unused port, which is released before the server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CountDownLatch both = new CountDownLatch(2);
        List<Thread> workers = new CopyOnWriteArrayList<>();
        // Each handler records its thread and counts down the latch, so the reply tells whether
        // both clients were being served at once.
        TcpServer server = new TcpServer("tcp-test", port, 1, 2, (socket, in, out) -> {
            workers.add(Thread.currentThread());
            both.countDown();
            // Answers 1 only when both clients are being served at the same time.
            out.write(both.await(5, SECONDS) ? 1 : 0);
            out.flush();
            // The read blocks until the client or the server closes the socket, keeping each
            // worker busy so the third client finds none free.
            in.read();
        });
        try (Socket a = client(port); Socket b = client(port); Socket refused = client(port)) {
            assertEquals(1, a.getInputStream().read());
            assertEquals(1, b.getInputStream().read());
            // -1 means the refused socket was closed without a byte being sent.
            assertEquals(-1, refused.getInputStream().read());

            server.close();
            // Both handlers ran, each on its own recorded thread, and each must have ended after
            // close.
            assertEquals(2, workers.size());
            for (Thread worker : workers) {
                worker.join(5000);
                assertFalse(worker.isAlive(), worker.getName());
            }
            // After close the server side of a is closed, so the client reads end-of-stream.
            assertEquals(-1, a.getInputStream().read());
        } finally {
            server.close();
        }
    }

    @Test
    void goesOnServingAfterAClientResetsBeforeItsHello() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // This server has one worker and sends the one-byte greeting 7 to clients; the handler
        // just blocks on a read, holding the worker until its client goes.
        TcpServer server = new TcpServer("reset-test", port, 1, 1, false, new byte[]{7}, (socket, in, out) -> in.read());
        try (Socket busy = client(port); Socket refused = client(port)) {
            assertEquals(7, busy.getInputStream().read());
            // While the listener waits for a free worker for the second client, a third one
            // connects and resets before its hello is written.
            assertEquals(7, refused.getInputStream().read());
            try (Socket reset = new Socket()) {
                // Linger on with a zero timeout makes close send a reset instead of a normal
                // close.
                reset.setSoLinger(true, 0);
                reset.connect(new InetSocketAddress("127.0.0.1", port));
            }
            // refused got its greeting but no worker, so it is closed; the listener must still
            // accept next once busy frees the worker.
            assertEquals(-1, refused.getInputStream().read());
            busy.close();
            try (Socket next = client(port)) {
                assertEquals(7, next.getInputStream().read());
            }
        } finally {
            server.close();
        }
    }

    private static Socket client(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        return socket;
    }

    @Test
    void simpleExecutorRunsUpToItsLimitAndStopsOnTerminate() throws Exception {
        // The executor is limited to two threads.
        SimpleThreadExecutor executor = new SimpleThreadExecutor("simple-test", 2);
        CountDownLatch started = new CountDownLatch(2);
        List<Thread> threads = new CopyOnWriteArrayList<>();
        Runnable blocking = () -> {
            threads.add(Thread.currentThread());
            started.countDown();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // ended by terminate
            }
        };
        assertTrue(executor.execute(blocking));
        assertTrue(executor.execute(blocking));
        // Both threads are still sleeping, so a third command is refused rather than queued.
        assertFalse(executor.execute(blocking));
        assertTrue(started.await(5, SECONDS));

        // terminate interrupts the sleeping commands, whose catch lets them end, waiting up to
        // 5000 ms; after it execute refuses any command.
        executor.terminate(5000);
        for (Thread t : threads) {
            assertFalse(t.isAlive(), t.getName());
        }
        assertFalse(executor.execute(() -> { }));
    }

    @Test
    void simpleExecutorTakesNewWorkOnceEarlierCommandsEnd() throws Exception {
        SimpleThreadExecutor executor = new SimpleThreadExecutor("simple-reuse-test", 2);
        BlockingQueue<Thread> ran = new LinkedBlockingQueue<>();
        for (int i = 0; i < 5; i++) {
            // Each command ends and its thread is joined before the next execute, so five commands
            // get past a limit of two only if ended commands free their places.
            assertTrue(executor.execute(() -> ran.add(Thread.currentThread())), "command " + i);
            Thread thread = ran.poll(5, SECONDS);
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        executor.terminate(5000);
    }

    @Test
    void poolRunsTheNextCommandAfterOneThrows() throws Exception {
        KillableThreadPoolExecutor pool = new KillableThreadPoolExecutor("throw-test", 1, 1, 60000, 1000);
        try {
            assertTrue(pool.execute(() -> {
                throw new IllegalStateException("a failing command");
            }));
            // Polls up to 50 times at 100 ms, about 5 seconds, until the pool reports an idle
            // thread, meaning the failing command has finished.
            for (int i = 0; i < 50 && pool.getIdleCount() == 0; i++) {
                Thread.sleep(100);
            }
            CountDownLatch ran = new CountDownLatch(1);
            // The next command must still run after the exception from the previous one.
            assertTrue(pool.execute(ran::countDown));
            assertTrue(ran.await(5, SECONDS));
        } finally {
            pool.terminate(5000);
        }
    }
}
