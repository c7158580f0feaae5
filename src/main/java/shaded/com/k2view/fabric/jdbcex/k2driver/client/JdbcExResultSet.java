/*
 * Streams the rows of one server-side query to JDBC callers and converts each wire value to the
 * Java type a getter asks for. next() drives the flow: it counts rows against the number the
 * server was allowed to send, sends resultSetMoreRows with this uid when a batch is used up, and
 * takes the next message through receive(), which alone updates the counters and the done flag.
 * close() shares those counters to drain what is still queued. Every typed getter reads through
 * value(), which checks the current row and column and sets wasNull, and then through number() or
 * date() when a conversion is needed; the label overloads resolve a name with findColumn first.
 * Scrolling, updating and structured types throw SQLFeatureNotSupportedException.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Message;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;

/**
 * Forward-only, read-only result set whose rows the server sends in batches of fetchSize under
 * the uid of the request that opened it. The wire values are Long, Double, String, Boolean,
 * byte[], Timestamp or null; the getters turn them into the type asked.
 */
public class JdbcExResultSet implements ResultSet {

    /**
     * Shared with the rest of the driver; next and close send on it, and receive asks it only for
     * messages tagged with this result set's uid.
     */
    private final JdbcExConnection jdbcExConnection;
    private final JdbcExStatement statement;
    /**
     * Sent with resultSetMoreRows and closeResultSet and passed to recv, so every message in
     * either direction is matched to this result set by this value.
     */
    private final long uid;
    /**
     * Column names in column order; findColumn casts each entry to String, and getMetaData passes
     * them on with types.
     */
    private final Object[] labels;
    private final Object[] types;
    /**
     * Both the size of each batch and the step by which rowsApproved grows each time a batch is
     * requested.
     */
    private final int fetchSize;
    /**
     * The server sends the first batch with no request; each resultSetMoreRows allows one more.
     */
    private long rowsApproved;
    /**
     * Counts only resultSetRow messages, including the rows close reads and drops; next and close
     * compare it with rowsApproved.
     */
    private long rowsReceived = 0;
    /**
     * Set once the server has sent resultSetDone or resultSetInterrupted: it sends nothing more.
     */
    private boolean done = false;
    /**
     * Once true it stays true; next then throws and value reports the closed state.
     */
    private boolean closed = false;
    /**
     * The params array of the last resultSetRow, indexed from 0. It is null before the first next,
     * after the end, after an error and after close, and value uses that to refuse reads.
     */
    private Object[] row = null;
    /**
     * Overwritten by every value call, including the internal ones a getter makes, so it reflects
     * the last column read.
     */
    private boolean wasNull = false;

    /**
     * statement is null for a metadata query.
     */
    JdbcExResultSet(JdbcExConnection jdbcExConnection, JdbcExStatement statement, long uid, Object[] labels, Object[] types, int fetchSize) {
        this.jdbcExConnection = jdbcExConnection;
        this.statement = statement;
        this.uid = uid;
        this.labels = labels;
        this.types = types;
        this.fetchSize = fetchSize;
        // The first batch arrives unasked, so with fetchSize 100 the first request goes out only
        // after 100 rows have been received.
        this.rowsApproved = fetchSize;
    }

    /**
     * Asks for the next batch only once the rows of the last one are used, then takes the next
     * message of this result set.
     */
    @Override
    public boolean next() throws SQLException {
        // Throws rather than returning false so a read after close is reported instead of looking
        // like an empty result.
        if (closed) throw new SQLException("Result set is closed");
        // Cleared before anything else so that after a false return or an exception the getters
        // report that there is no current row.
        row = null;
        // After the end no message for this uid is expected, so repeated calls return false
        // without touching the connection.
        if (done) return false;
        // Equality means every allowed row has arrived. With fetchSize 50, calls 1 to 50 send
        // nothing; on call 51 rowsReceived is 50, equal to rowsApproved, so one request goes out
        // and rowsApproved becomes 100. At most one batch is asked for ahead of the caller.
        if (rowsReceived == rowsApproved) {
            jdbcExConnection.send(MessageId.resultSetMoreRows, uid);
            // Raised right after the request so the count matches what the server may now send;
            // the next request waits until rowsReceived reaches 100.
            rowsApproved += fetchSize;
        }
        // receive updates the counters before the switch, so done is already set on the end and
        // error paths, including when this method throws.
        Message message = receive();
        switch (message.messageId) {
            // The array is kept as sent; column n of the row is params[n - 1].
            case resultSetRow:
                row = message.params;
                return true;
            // row stays null from the reset above, so getters now fail with "No current row".
            case resultSetDone:
                return false;
            // Any message other than a row or the done message lands here; receive has already set
            // done, so later calls return false instead of waiting again.
            default:
                // resultSetInterrupted carries the server's text.
                throw new SQLException((String) message.params[0]);
        }
    }

    /**
     * Every message for this result set passes through here, for both next and close, so
     * rowsReceived and done stay consistent whichever of them reads.
     */
    private Message receive() throws SQLException {
        Message message = jdbcExConnection.recv(uid);
        if (message.messageId == MessageId.resultSetRow) {
            // Only rows count toward the batch; end messages do not use up an approved slot.
            rowsReceived++;
        } else {
            // Any non-row message ends the stream for this uid.
            done = true;
        }
        return message;
    }

    /**
     * When rows may remain, the server is told to drop the result set. The rows of the current
     * batch it has already sent are read and dropped, so none stay queued in the connection.
     */
    @Override
    public void close() throws SQLException {
        // Closing twice is a no-op, so a second close sends no second closeResultSet.
        if (closed) return;
        closed = true;
        // Dropping the row makes value report "Result set is closed" for later reads.
        row = null;
        // When the server has already ended the result set there is nothing to cancel and nothing
        // queued to drain.
        if (done) return;
        // The server is told first, so it can stop before sending the rest of the batch; the loop
        // below still reads what was already allowed.
        jdbcExConnection.send(MessageId.closeResultSet, uid);
        // Reads until every approved row has arrived or an end message sets done. With fetchSize
        // 100, 130 rows received and rowsApproved 200, at most 70 more rows are read and thrown
        // away; if the server answers with resultSetDone after 10, the loop stops there.
        while (!done && rowsReceived < rowsApproved) {
            receive();
        }
    }

    @Override
    public boolean isClosed() {
        // Reflects only close() on this object.
        return closed;
    }

    /**
     * Columns are 1-based. Records whether the value read is SQL NULL, for wasNull.
     */
    private Object value(int columnIndex) throws SQLException {
        // A null row has two causes, and the closed flag picks the matching message.
        if (row == null) throw new SQLException(closed ? "Result set is closed" : "No current row");
        // Checked against the current row's length, not the label count, so the bounds follow what
        // the server sent for this row.
        if (columnIndex < 1 || columnIndex > row.length) throw new SQLException("Invalid column index " + columnIndex);
        // The JDBC index is 1-based and the array 0-based, so column 1 is row[0].
        Object value = row[columnIndex - 1];
        // Set on each read before any conversion, so it stays correct even when the conversion
        // later throws.
        wasNull = value == null;
        return value;
    }

    /**
     * SQL NULL reads as 0. Booleans read as 1 or 0 and text is parsed.
     */
    private Number number(int columnIndex) throws SQLException {
        // The checks run in order: wire Long and Double values are returned unchanged, Booleans
        // become 1 or 0, and anything else is parsed as text.
        Object value = value(columnIndex);
        // The primitive getters then return 0 for SQL NULL, and the caller tells it apart from a
        // real 0 through wasNull, already set by value.
        if (value == null) return 0L;
        if (value instanceof Number) return (Number) value;
        if (value instanceof Boolean) return (Boolean) value ? 1L : 0L;
        try {
            // trim accepts padded text and BigDecimal accepts exponents, so " 1.5e2 " gives 150. A
            // byte[] value's toString is not numeric, so it ends in the SQLException below.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value, e);
        }
    }

    /**
     * Dates travel as Timestamps. A number is taken as epoch milliseconds and text must be in
     * Timestamp.valueOf form.
     */
    private java.util.Date date(int columnIndex) throws SQLException {
        Object value = value(columnIndex);
        // null passes through the cast, and a Timestamp, being a java.util.Date, is returned
        // unchanged with its nanoseconds.
        if (value == null || value instanceof java.util.Date) return (java.util.Date) value;
        // longValue truncates a Double, so 1500.9 becomes 1500 milliseconds after the epoch.
        if (value instanceof Number) return new Timestamp(((Number) value).longValue());
        try {
            // Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f...]; a date-only string such as
            // 2020-01-01 fails and becomes an SQLException.
            return Timestamp.valueOf(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw new SQLException("Not a timestamp: " + value, e);
        }
    }

    @Override
    public boolean wasNull() {
        // Meaningful only after a getter has run, and it describes the last column any getter
        // read.
        return wasNull;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Returns the wire object itself: Long, Double, String, Boolean, byte[], Timestamp or
        // null, with no conversion toward the column type.
        return value(columnIndex);
    }

    /**
     * Byte arrays read as UTF-8 text.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = value(columnIndex);
        // Other values fall to toString, so a Double prints in Java form, for example 1.0E10, and
        // a Timestamp prints in its valueOf form.
        if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = value(columnIndex);
        // A Boolean is returned as is; anything else goes through number, so 0, 0.0 and SQL NULL
        // read as false, "2" reads as true and non-numeric text throws.
        return value instanceof Boolean ? (Boolean) value : number(columnIndex).doubleValue() != 0;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // Narrowing keeps the low 8 bits, so a Long 300 reads as 44 and a Double 3.9 as 3.
        return number(columnIndex).byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        // Same narrowing to 16 bits: a Long 70000 reads as 4464.
        return number(columnIndex).shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // A Long of 4294967297 keeps only its low 32 bits and reads as 1; a Double is truncated
        // toward zero.
        return number(columnIndex).intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // Wire Longs come back exactly; a Double or parsed BigDecimal loses its fraction, so -2.7
        // reads as -2.
        return number(columnIndex).longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // A Long above 2^24 may not fit a float exactly and rounds to the nearest float.
        return number(columnIndex).floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        // A Long above 2^53 may lose its lowest digits here.
        return number(columnIndex).doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Number number = number(columnIndex);
        // number turns SQL NULL into 0L, so wasNull is what lets this return null instead of zero.
        if (wasNull) return null;
        // Going through toString keeps the decimal form, so a Double 0.1 gives 0.1 rather than its
        // binary expansion, and a Boolean true gives 1.
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // HALF_UP rounds 2.345 at scale 2 to 2.35; the value itself comes from toString text, so
        // it has no binary noise to round.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Values other than byte arrays give the UTF-8 bytes of their text.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = value(columnIndex);
        // A byte[] is returned as the row's own array, not a copy, so changing it changes what
        // later reads of the same row see.
        if (value == null || value instanceof byte[]) return (byte[]) value;
        // The value is non-null here, so getString cannot return null; a Boolean true gives the
        // four bytes of "true".
        return getString(columnIndex).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        java.util.Date date = date(columnIndex);
        // Built from the full millisecond value, so the time of day is kept rather than cleared to
        // midnight.
        return date == null ? null : new Date(date.getTime());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        java.util.Date date = date(columnIndex);
        // Built from the full millisecond value, so the date part is kept alongside the time.
        return date == null ? null : new Time(date.getTime());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        java.util.Date date = date(columnIndex);
        // An existing Timestamp is returned unchanged with its nanoseconds; other dates are
        // rebuilt from milliseconds.
        return date == null || date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // Gives the same bytes as the binary stream, so text arrives UTF-8 encoded and a non-ASCII
        // character takes more than one byte.
        return getBinaryStream(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Each call opens a new stream positioned at the first byte.
        byte[] bytes = getBytes(columnIndex);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Text comes from getString, so byte arrays are decoded as UTF-8 first.
        String s = getString(columnIndex);
        return s == null ? null : new StringReader(s);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        // No separate national character handling; the value reads the same as getString.
        return getString(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Same reader as getCharacterStream.
        return getCharacterStream(columnIndex);
    }

    /**
     * The types the getters above give; SQL NULL is null for all of them.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        Object value = value(columnIndex);
        // A value that already fits the type is returned unconverted, so a Long asked as Number
        // stays a Long; SQL NULL returns null for any type, including ones the list below does not
        // cover.
        if (value == null || type.isInstance(value)) return type.cast(value);
        if (type == String.class) return type.cast(getString(columnIndex));
        if (type == Boolean.class) return type.cast(getBoolean(columnIndex));
        // Goes through intValue, so a Long asked as Integer may be narrowed and a Double
        // truncated.
        if (type == Integer.class) return type.cast(getInt(columnIndex));
        if (type == Long.class) return type.cast(getLong(columnIndex));
        if (type == Double.class) return type.cast(getDouble(columnIndex));
        if (type == BigDecimal.class) return type.cast(getBigDecimal(columnIndex));
        if (type == byte[].class) return type.cast(getBytes(columnIndex));
        if (type == Date.class) return type.cast(getDate(columnIndex));
        if (type == Time.class) return type.cast(getTime(columnIndex));
        if (type == Timestamp.class) return type.cast(getTimestamp(columnIndex));
        // Types without a branch above, for example Float, Short or Byte, end here unless the wire
        // value is already of that type.
        throw new SQLFeatureNotSupportedException("Can't read as " + type.getName());
    }

    /**
     * Labels match without regard to case; the first match wins.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // A linear scan on every call, and each label getter repeats it, so resolving a label once
        // and then reading by index saves the scan in loops.
        for (int i = 0; i < labels.length; i++) {
            // The 1-based index of the first label that equals the name ignoring case;
            // equalsIgnoreCase returns false for a null label, so such a column never matches.
            if (columnLabel.equalsIgnoreCase((String) labels[i])) return i + 1;
        }
        throw new SQLException("Column not found: " + columnLabel);
    }

    /**
     * Each label getter resolves the name first, so an unknown label throws before the row is read
     * and leaves wasNull unchanged.
     */
    @Override public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    @Override public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    @Override public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    @Override public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    @Override public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    @Override public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    @Override public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    @Override public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    @Override public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    @Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Override @Deprecated public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    @Override public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    @Override public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    @Override public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    @Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    @Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    @Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    @Override public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    @Override public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    @Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
    @Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }

    // The Calendar is not applied: the wire carries epoch milliseconds, as JdbcExPreparedStatement's setters do.
    @Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { return getDate(columnIndex); }
    @Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(columnLabel); }
    @Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { return getTime(columnIndex); }
    @Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(columnLabel); }
    @Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return getTimestamp(columnIndex); }
    @Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(columnLabel); }

    @Override
    public ResultSetMetaData getMetaData() {
        // Built from the labels and types received at open, with no server round trip, and a new
        // object on each call.
        return new JdbcExResultSetMetaData(labels, types);
    }

    @Override
    public Statement getStatement() {
        // Returns the statement passed to the constructor, which may be null.
        return statement;
    }

    @Override
    public int getFetchSize() {
        // Always the size given at open, since setFetchSize does nothing.
        return fetchSize;
    }

    /**
     * A hint JDBC lets a driver ignore: the server keeps the size the result set was opened with.
     */
    @Override
    public void setFetchSize(int rows) {
    }

    @Override
    public int getFetchDirection() {
        // Matches next, which only ever advances.
        return FETCH_FORWARD;
    }

    @Override
    public int getType() {
        // The constant behind the unsupported positioning methods below.
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() {
        // The constant behind every update method below throwing.
        return CONCUR_READ_ONLY;
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are collected, so this is null on every call and clearWarnings has nothing
        // to clear.
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        // Class.cast throws ClassCastException when this object is not an instance of iface.
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True for this class and any type it extends or implements, ResultSet included.
        return iface.isInstance(this);
    }

    // What follows has no message in the protocol: the result set only moves forward, is read only
    // and holds plain values.

    @Override public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Holdability is not reported, so callers that query it receive this exception.
     */
    @Override public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * rowsReceived also counts rows that close drops, so it is not exposed as a row number.
     */
    @Override public int getRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every positioning call throws, so next is the only way to move and rows can be read only
     * once.
     */
    @Override public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean absolute(int row) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean relative(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The deprecated Unicode stream has no counterpart; getCharacterStream gives the text instead.
     */
    @Override @Deprecated public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override @Deprecated public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Custom type maps cannot apply because the wire carries only plain values.
     */
    @Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Binary values are available through getBytes and getBinaryStream instead.
     */
    @Override public Blob getBlob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Blob getBlob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Text values are available through getString and getCharacterStream instead.
     */
    @Override public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Clob getClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Wire values are scalars, so there are no arrays to return.
     */
    @Override public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public URL getURL(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public URL getURL(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * With no updates possible, there is no row state to report.
     */
    @Override public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Row changes are never sent back, so all of these throw.
     */
    @Override public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every update method throws, matching CONCUR_READ_ONLY from getConcurrency; the label and
     * index forms behave alike.
     */
    @Override public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String columnLabel, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int columnIndex, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Even setting a column to SQL NULL is refused, since the rows are never written back.
     */
    @Override public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The last of the update overloads; like the rest it throws before touching the row or the
     * connection.
     */
    @Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
