/*
 * Frames messages over a socket. send writes the message id, the uid, a parameter count when the
 * id does not fix one, and then each parameter through Out, and flushes. recv reads the same
 * layout back through In into a Message. The send methods are synchronized so that two messages
 * written concurrently never interleave.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.jdbcex.k2driver.stream.In;
import shaded.com.k2view.fabric.jdbcex.k2driver.stream.Out;

public class Protocol {

  /**
   * Once a message id has arrived, the rest of that message must arrive within this many
   * milliseconds.
   */
  private static final int TIMEOUT_WHILE_BUILDING_MESSAGE = 60000;
  private static final int WAIT_FOR_DISCONNECT = 1000;

  public Protocol(Socket socket, InputStream in, OutputStream out, String trace) {
    this.socket = socket;
    socket.setPerformancePreferences(0,2,1);// Latency first, then bandwidth, then connection time
    // Disables Nagle's algorithm so that small request frames are sent at once instead of being
    // held back to coalesce.
    Util.rte(() -> socket.setTcpNoDelay(true));
    this.in = new In(in, trace);
    this.out = new Out(out, trace);
  }


  public synchronized void send(MessageId mid, long uid, Object ... params) throws IOException {
    out.send(mid);
    out.send(uid);
    // The count is checked only for ids with a fixed parameter count; ids with -1 accept any
    // number.
    if (mid.paramCount != -1 && params.length != mid.paramCount)
      throw new InvalidObjectException("Param count mismatch, expected " + mid.paramCount + " but got " + params.length);

    // For variable-length ids the count is written before the values so that recv knows how many
    // to read.
    if (mid.paramCount==-1)
     out.send(params.length);

    for (Object param: params)
      out.send(param);
    out.flush();
  }

  public synchronized void send(Throwable e) throws IOException {
    out.send(e);
  }

  /**
   * The id read uses the socket's current timeout, which may be unlimited. The remaining fields
   * are then read under a cap: a timeout of 0 becomes 60000 ms, while 5000 ms is kept. The
   * original timeout is put back afterwards.
   */
  public Message recv() throws Exception {
    final MessageId mid = (MessageId)in.recv();

    int soto = socket.getSoTimeout();
    if (soto <= 0 || soto > TIMEOUT_WHILE_BUILDING_MESSAGE)
      socket.setSoTimeout(TIMEOUT_WHILE_BUILDING_MESSAGE);
    final long uid = (long)in.recv();
    // A fixed-count id takes its count from MessageId; otherwise a Long is read from the stream. A
    // negative count, or one above Integer.MAX_VALUE, is rejected before anything is allocated.
    final long count = mid.paramCount != -1 ? mid.paramCount : ((Long) in.recv()).longValue();
    if (count < 0 || count > Integer.MAX_VALUE)
      throw new InvalidObjectException("Invalid param count " + count);
    final int fieldCount = (int) count;
    List<Object> fields = new ArrayList<>();
    for (int i = 0; i < fieldCount; i++) {
        fields.add(in.recv());
    }

    socket.setSoTimeout(soto);
    return new Message(mid, uid, fields.toArray());
  }

  /**
   * Reads and discards incoming data until read returns 0 or -1 or one second has passed, and
   * treats a socket timeout or error as the end of the wait.
   */
  public void waitForDisconnect() throws IOException {
    try {
      socket.setSoTimeout(WAIT_FOR_DISCONNECT);
      long n = System.currentTimeMillis();
      InputStream din = socket.getInputStream();
      byte[] buff = new byte[512];
      int r;
      do {
        r = din.read(buff);
      } while (r > 0 && System.currentTimeMillis() - n < WAIT_FOR_DISCONNECT);
    }
    catch (SocketException | SocketTimeoutException ignore) {}
  }


  public void setTimeout(int millis)  throws SocketException {
    socket.setSoTimeout(millis);
  }


  public String remoteIP() {
    return socket.getInetAddress().getHostAddress();
  }


  private final Socket socket;
  private final In in;
  private final Out out;
}
