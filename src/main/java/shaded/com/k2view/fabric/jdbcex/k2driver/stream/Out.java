/*
 * Encodes Java values onto a binary stream as a type tag followed by a payload, the form that In
 * decodes. send picks the tag by testing the value's class in a fixed order. It recurses into
 * arrays, collections and maps, and falls back to JSON text for any other type. Output is
 * buffered, so callers must call flush for data to leave; the one exception is a Throwable, which
 * send flushes itself.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.stream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import shaded.com.k2view.fabric.common.Json;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Type;

public class Out extends Trace {

    private static final boolean SUPPORT_JSON = true;
    private final DataOutputStream out;

    public Out(OutputStream out, String trace) {
        super(trace + " --> ");
        // The trace wrapper goes under the buffer, so it logs the writes that actually reach the
        // raw stream.
        if (TRACE) out = new OutputStreamCount(out, stopWatch);
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    public void send(Object o) throws IOException {
        trace(o);
        if (o instanceof MessageId) {
            writeLong(Type.MESSAGE_ID.ordinal());
            writeLong(((MessageId) o).ordinal());
        } else if (o == null) {
            writeLong(Type.NULL.ordinal());
        } else if ((o instanceof Float) || (o instanceof Double) || (o instanceof BigDecimal && ((BigDecimal) o).scale() > 0)) {
            writeLong(Type.REAL.ordinal());
            out.writeDouble(((Number) o).doubleValue());
        } else if (o instanceof Number) {
            writeLong(Type.INTEGER.ordinal());
            writeLong(((Number) o).longValue());
        } else if (o instanceof String) {
            writeLong(Type.TEXT.ordinal());
            writeString((String) o);
        } else if (o instanceof Date) {
            writeLong(Type.DATE.ordinal());
            writeLong(((Date) o).getTime());
        } else if (o instanceof byte[]) {
            writeLong(Type.BLOB.ordinal());
            writeBuff((byte[]) o);
        } else if (o instanceof Throwable) {
            writeLong(Type.EXCEPTION.ordinal());
            writeString(msg((Throwable) o));
            // Flushed at once so the peer receives the error without waiting for a later flush.
            out.flush();
        } else if (o instanceof Boolean) {
            writeLong(Type.BOOLEAN.ordinal());
            out.writeBoolean((Boolean) o);
        } else if (o instanceof Object[]) {
            writeLong(Type.ARRAY.ordinal());
            final Object[] oo = (Object[]) o;
            writeLong(oo.length);
            for (Object oi : oo) send(oi);
        } else if (o instanceof Collection) {
            writeLong(Type.ARRAY.ordinal());
            final Collection<?> oo = (Collection<?>) o;
            writeLong(oo.size());
            for (Object oi : oo) send(oi);
        } else if (o instanceof Map) {
            writeLong(Type.MAP.ordinal());
            final Map<?,?> m = (Map<?,?>) o;
            writeLong(m.size());
            // Pairs are written in the map's iteration order, key then value, matching the
            // pairwise reads in In.
            for (Map.Entry<?,?> entry : m.entrySet()) {
                send(entry.getKey());
                send(entry.getValue());
            }
        } else { // try to return as Json
            if (SUPPORT_JSON) {
                writeLong(Type.JSON.ordinal());
                writeString(Json.get().toJson(o));
            } else {
                throw new IOException("No serializer for "+o+" : "+o.getClass());
            }
        }
    }
    private void writeBuff(byte[] buff) throws IOException {
        writeLong(buff.length);
        out.write(buff);
    }
    private void writeString(String s) throws IOException {
        writeBuff(s.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Falls back to the simple class name when the message is null or empty, e.g.
     * "NullPointerException".
     */
    private String msg(Throwable o) {
        String msg = o.getMessage();
        if (msg == null || "".equals(msg)) msg = o.getClass().getSimpleName();
        return msg;
    }
    /**
     * Inverse of In.readLong. Values strictly between -128 and 127 take one byte. -128 and 127 are
     * the markers themselves, so they and other int-range values take a Byte.MIN_VALUE marker plus
     * 4 bytes: 127 becomes 80 00 00 00 7F. Values outside the int range take Byte.MAX_VALUE plus 8
     * bytes.
     */
    private void writeLong(long i) throws IOException {
        if ((i > Byte.MIN_VALUE) && (i < Byte.MAX_VALUE)) {
            out.writeByte((byte)i);
        } else if ((i > Integer.MAX_VALUE) || (i < Integer.MIN_VALUE)) {
            out.writeByte(Byte.MAX_VALUE);
            out.writeLong(i);
        } else {
            out.writeByte(Byte.MIN_VALUE);
            out.writeInt((int)i);
        }
    }
    public void flush() throws IOException {
        out.flush();
    }
}
