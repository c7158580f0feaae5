/*
 * Holds a prepared statement's parameter values on the client in an array sized when the statement
 * is created. Each setter goes through param, which maps the 1-based JDBC index onto that array.
 * Stream, reader and LOB inputs are read in full into a byte[] or String before they are stored.
 * The execute methods hand the array to the superclass execution path, which, through
 * myExecuteMessageId, sends executePreparedStatement for this statement's uid. close sends
 * closePreparedStatement for the same uid, and getMetaData answers locally from the labels and
 * types given at construction.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import shaded.com.k2view.fabric.common.jdbc.JdbcUtil;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;

/******************************************************************
* JdbcEx client driver's prepared statement
******************************************************************/
public class JdbcExPreparedStatement extends JdbcExStatement implements PreparedStatement {

  /**
   * All three pass the whole current parameter array, so any slot never set or cleared goes out as
   * null.
   */
  @Override public boolean execute() throws SQLException { return myExecute(params); }
  @Override public ResultSet executeQuery() throws SQLException { return myExecuteQuery(params); }
  @Override public int executeUpdate() throws SQLException { return myExecuteUpdate(params); }

  /**
   * paramCount fixes how many placeholders can be bound, and every slot starts as null; labels and
   * types are kept only for getMetaData.
   */
  JdbcExPreparedStatement(JdbcExConnection connection, long uid, int paramCount, Object[] labels, Object[] types) {
    super(connection, uid);
    this.params = new Object[paramCount];
    this.labels = labels;
    this.types = types;
  }

  /**
   * Passes this statement's uid ahead of the parameters, so the superclass sends them for the
   * statement the server already prepared rather than for a new SQL text.
   */
  @Override
  boolean myExecute(Object... params) throws SQLException {
    return super.myExecute(uid, params);
  }

  /**
   * The array reaches the protocol as is, one value per placeholder in index order, with no
   * further wrapping.
   */
  @Override
  Object params(Object[] params) {
    return params;
  }

  @Override
  protected MessageId myExecuteMessageId() {
    return MessageId.executePreparedStatement;
  }

  /**
   * Converts the 1-based index to a slot. With 3 parameters, index 1 writes slot 0 and index 3
   * writes slot 2, while 0 or 4 throws an SQLException that names both the index and the count.
   */
  private void param(int parameterIndex, Object o) throws SQLException {
    if (parameterIndex >= 1 && parameterIndex - 1 < params.length)
      params[parameterIndex-1] = o;
    else
      throw new SQLException("Invalid param index " + parameterIndex + " query has " + params.length + " parameters");
  }

  /**
   * The server is told to drop the statement after the local close, and any failure of that send
   * is swallowed, so close itself never throws from it.
   */
  @Override
  public void close() {
    super.close();
    try {
      jdbcExConnection.protocol.send(MessageId.closePreparedStatement, uid);
    } catch (Exception ignore) {
    }
  }

  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    // Only null is stored; the sqlType argument is not kept or sent.
    param(parameterIndex, null);
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setByte(int parameterIndex, byte x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setShort(int parameterIndex, short x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setFloat(int parameterIndex, float x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setDouble(int parameterIndex, double x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    param(parameterIndex, x);
    // TODO Java real bigdecimal support
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setDate(int parameterIndex, Date x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setTime(int parameterIndex, Time x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    // Reads exactly length bytes (see read below) and builds the String with the platform default
    // charset.
    param(parameterIndex, new String(read(x, length)));
  }

  /**
   * Loops because one InputStream.read may return fewer bytes than asked. The array is always
   * length long: with length 10 and a stream that yields 4 bytes and then -1, the result is 4 data
   * bytes followed by 6 zero bytes.
   */
  private byte[] read(InputStream x, int length) throws SQLException {
    return JdbcUtil.sqlException(() -> {
      byte[] buff = new byte[length];
      for (int r = 0; r < length; ) {
        int n = x.read(buff, r, length - r);
        if (n < 0)
          break;
        r += n;
      }
      return buff;
    });
  }

  /**
   * Reads byte by byte until end of stream, with no upper bound, so the whole stream ends up in
   * memory.
   */
  private byte[] read(InputStream x) throws SQLException {
    return JdbcUtil.sqlException(() -> {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int r;
      while ((r = x.read()) >= 0)
        baos.write(r);

      return baos.toByteArray();
    });
  }


  /**
   * Same filling loop as the byte version, but over chars. Any chars the reader does not fill stay
   * '\0' and remain part of the returned String.
   */
  private String read(Reader reader, int length) throws SQLException {
    return JdbcUtil.sqlException(() -> {
      char[] buff = new char[length];
      for (int r = 0; r < length; ) {
        int n = reader.read(buff, r, length - r);
        if (n < 0)
          break;
        r += n;
      }
      return new String(buff);
    });
  }

  /**
   * Consumes the reader to its end one char at a time and returns everything read.
   */
  private String read(Reader reader) throws SQLException {
    return JdbcUtil.sqlException(() -> {
      StringBuilder sb = new StringBuilder();
      int r;
      while ((r = reader.read()) >= 0)
        sb.append((char) r);

      return sb.toString();
    });
  }

  @Override
  @Deprecated
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    // Treated the same way as an ASCII stream: length bytes are decoded with the default charset.
    param(parameterIndex, new String(read(x, length)));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    param(parameterIndex, read(x, length));
  }

  @Override
  public void clearParameters() {
    // Resets every slot to null while keeping the array, so the parameter count does not change.
    for (int i = 0; i < params.length; i++) {
      params[i] = null;
    }
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    // targetSqlType is not used; the object is stored as passed.
    param(parameterIndex, x);
  }

  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void addBatch() throws SQLException {
    // Batching is refused, so each execution carries exactly one parameter set.
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    param(parameterIndex, read(reader, length));
  }

  @Override
  public void setRef(int parameterIndex, Ref x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    // LOB positions start at 1 in JDBC, so getBytes(1, length) copies the whole Blob into a
    // byte[]; the long length is cast to int.
    param(parameterIndex, x.getBytes(1, (int) x.length()));
  }

  @Override
  public void setClob(int parameterIndex, Clob x) throws SQLException {
    // Copies the whole Clob into a String, starting from position 1.
    param(parameterIndex, x.getSubString(1, (int) x.length()));
  }

  @Override
  public void setArray(int parameterIndex, java.sql.Array x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public ResultSetMetaData getMetaData() {
    // Built from the labels and types received at construction, without asking the server again.
    return new JdbcExResultSetMetaData(labels, types);
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    // The Calendar is not applied; the Date is stored as given, and the Time and Timestamp
    // overloads below behave the same way.
    param(parameterIndex, x);
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    param(parameterIndex, null);
  }

  @Override
  public void setURL(int parameterIndex, URL x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public ParameterMetaData getParameterMetaData() {
    // Every answer is fixed and ignores the param index: each parameter is reported as a nullable,
    // signed IN VARCHAR mapped to String, with precision and scale 0. Only getParameterCount
    // reflects the statement, through the array length.
    return new ParameterMetaData() {
      @Override
      public int getParameterCount() {
        return params.length;
      }

      @Override
      public int isNullable(int param) {
        return parameterNullable;
      }

      @Override
      public boolean isSigned(int param) {
        return true;
      }

      @Override
      public int getPrecision(int param) {
        return 0;
      }

      @Override
      public int getScale(int param) {
        return 0;
      }

      @Override
      public int getParameterType(int param) {
        return Types.VARCHAR;
      }

      @Override
      public String getParameterTypeName(int param) {
        return "VARCHAR";
      }

      @Override
      public String getParameterClassName(int param) {
        return String.class.getName();
      }

      @Override
      public int getParameterMode(int param) {
        return parameterModeIn;
      }

      @Override
      public <T> T unwrap(Class<T> iface) {
        // Class.cast throws ClassCastException when this object does not implement iface.
        return iface.cast(this);
      }

      @Override
      public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
      }
    };
  }

  @Override
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void setNString(int parameterIndex, String value) throws SQLException {
    param(parameterIndex, value);
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    // The long length is narrowed to int before the fixed-length reader loop runs; the other
    // long-length overloads below do the same.
    param(parameterIndex, read(value, (int)length));
  }

  @Override
  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    param(parameterIndex, value.getSubString(1, (int)value.length()));
  }

  @Override
  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    param(parameterIndex, read(reader, (int)length));
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    // A Blob given as a stream is stored as a byte[], the same as setBlob with a Blob.
    param(parameterIndex, read(inputStream, (int)length));
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    param(parameterIndex, read(reader, (int)length));
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    param(parameterIndex, x);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    param(parameterIndex, new String(read(x, (int)length)));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    param(parameterIndex, read(x, (int)length));
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    param(parameterIndex, read(reader, (int)length));
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    // The no-length stream overloads read to end of stream instead of to a count.
    param(parameterIndex, new String(read(x)));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    param(parameterIndex, read(x));
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    param(parameterIndex, read(reader));
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    param(parameterIndex, read(value));
  }

  @Override
  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    param(parameterIndex, read(reader));
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    param(parameterIndex, read(inputStream));
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    param(parameterIndex, read(reader));
  }

  /**
   * labels and types serve only getMetaData. params holds one slot per placeholder, and slot i
   * carries parameter i+1.
   */
  private final Object[] labels;
  private final Object[] types;
  private final Object[] params;
}
