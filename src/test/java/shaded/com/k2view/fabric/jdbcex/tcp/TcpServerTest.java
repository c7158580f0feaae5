package shaded.com.k2view.fabric.jdbcex.tcp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class TcpServerTest {

    @Test
    void servesClientsAtOnceRefusesOnePastMaxAndCloseEndsWorkers() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CountDownLatch both = new CountDownLatch(2);
        List<Thread> workers = new CopyOnWriteArrayList<>();
        TcpServer server = new TcpServer("tcp-test", port, 1, 2, (socket, in, out) -> {
            workers.add(Thread.currentThread());
            both.countDown();
            // Answers 1 only when both clients are being served at the same time.
            out.write(both.await(5, SECONDS) ? 1 : 0);
            out.flush();
            in.read();
        });
        try (Socket a = client(port); Socket b = client(port); Socket refused = client(port)) {
            assertEquals(1, a.getInputStream().read());
            assertEquals(1, b.getInputStream().read());
            assertEquals(-1, refused.getInputStream().read());

            server.close();
            assertEquals(2, workers.size());
            for (Thread worker : workers) {
                worker.join(5000);
                assertFalse(worker.isAlive(), worker.getName());
            }
            assertEquals(-1, a.getInputStream().read());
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
        assertFalse(executor.execute(blocking));
        assertTrue(started.await(5, SECONDS));

        executor.terminate(5000);
        for (Thread t : threads) {
            assertFalse(t.isAlive(), t.getName());
        }
        assertFalse(executor.execute(() -> { }));
    }
}
