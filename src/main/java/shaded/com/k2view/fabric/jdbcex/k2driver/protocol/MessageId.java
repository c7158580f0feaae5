package shaded.com.k2view.fabric.jdbcex.k2driver.protocol;

import java.io.IOException;

import shaded.com.k2view.fabric.jdbcex.k2driver.Common;

/**
 * Message ids travel as their ordinal, so the order of the constants is part of the protocol.
 * paramCount is the fixed number of params that follow the uid; -1 means a variable count, which
 * Protocol.send puts on the wire before the params.
 */
public enum MessageId {

  // client to server
  hello(2), echo(-1), autoCommit(1), getAutoCommit(0), commit(0), rollback(0),
  executeStatement(3), prepareStatement(1), closePreparedStatement(0), executePreparedStatement(3),
  resultSetMoreRows(0), closeResultSet(0), metaDataGetter(-1), metaDataQuery(-1), disconnect(0),

  // server to client; a row's values are its params, as OpenResultSet sends them
  ack(-1), error(1), resultSetDone(0), resultSetRow(-1), resultSetInterrupted(1);

  public final int paramCount;

  MessageId(int paramCount) {
    this.paramCount = paramCount;
  }

  /**
   * Cached because values() returns a new array on every call.
   */
  private static MessageId values[];
  public static MessageId by(long l) throws IOException {
    if (values == null) values = MessageId.values();
    return Common.enumFor(values, l);
  }
}
