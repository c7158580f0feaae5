/*
 * Decodes values from a binary stream into Java objects, in the form that Out writes. Each value
 * starts with a type tag read by readLong. recvByType switches on that tag and reads the payload,
 * calling recv again for array elements and map entries so nested values are decoded and traced
 * one at a time. Lengths, integers, dates and tags all use readLong's variable-width form.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.stream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shaded.com.k2view.fabric.common.Json;
import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Type;

public class In extends Trace{

    private static final int CHUNK_SIZE = 8192;
    private final DataInputStream in;

    public In(InputStream in, String trace ){
        super(trace + " <--- ");
        // The trace wrapper sits under the buffer, so it sees reads from the raw stream rather
        // than each small DataInputStream read.
        if (TRACE) in = new InputStreamCount(in, stopWatch);
        this.in = new DataInputStream(new BufferedInputStream(in));
    }
    /**
     * The first byte is either a marker or the value itself: Byte.MIN_VALUE means a 4-byte int
     * follows, Byte.MAX_VALUE means an 8-byte long follows. E.g. bytes 05 give 5, and 80 00 00 01
     * 2C give 300.
     */
    private long readLong() throws IOException {
        long i = in.readByte();
        if (i == Byte.MIN_VALUE) {
            i = in.readInt();
        } else if (i == Byte.MAX_VALUE) {
            i = in.readLong();
        }
        return i;
    }

    private int readLength() throws IOException {
        long len = readLong();
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new ProtocolException("Invalid length: " + len);
        }
        return (int) len;
    }

    public Object recv() throws IOException {
        try {
            final Object o = recvByType();
            trace(o);
            return o;
        } catch (Exception e) {
            trace(e);
            throw e;
        }
    }
    private Object recvByType() throws IOException {
       switch (Type.by(readLong())) {
           case NULL: return null;
           case ARRAY: { // ARRAY
               int len = readLength();
               // Initial capacity is capped at CHUNK_SIZE so that a huge declared count does not
               // allocate up front. The list grows as elements arrive, and the caller gets an
               // Object[].
               final List<Object> oo = new ArrayList<>(Math.min(len, CHUNK_SIZE));
               for (int i=0; i<len; i++)
                   oo.add(recv());
               return oo.toArray();
           }
           case MAP: { // MAP

               long s = (int)readLong();
               final Map<Object, Object> m = new LinkedHashMap<>();
               for (long i=0; i<s; i++)
                   m.put(recv(), recv());
               return m;
           }
           case BLOB: // BLOB
               return readBuff();
           case TEXT: // TEXT
               return readString();
           case REAL: // REAL
               return in.readDouble();
           case JSON: // JSON
               return Json.get().fromJson(readString());
           case BOOLEAN: // BOOLEAN
               return in.readBoolean();
           case DATE: // DATE
               return timestamp(readLong());
           case INTEGER: // INTEGER
               return readLong();
           case MESSAGE_ID: // MESSAGE_ID
               return MessageId.by(readLong());
           case EXCEPTION: // EXCEPTION
               // The peer's error text is raised here as a ProtocolException, so recv ends with an
               // exception instead of a value.
               throw new ProtocolException("Peer says: " + readString());
           default:
               throw new ProtocolException("Unexpected Enum Entry");
       }
    }

    /**
     * Reads exactly len bytes, starting with a buffer of at most CHUNK_SIZE and doubling it after
     * each full read, capped at len. E.g. len 20000 reads 8192 bytes, grows to 16384, then to
     * 20000; len 0 returns an empty array at once.
     */
    private byte[] readBuff() throws IOException {
        int len = readLength();
        byte[] buff = new byte[Math.min(len, CHUNK_SIZE)];
        int pos = 0;
        while (true) {
            in.readFully(buff, pos, buff.length - pos);
            pos = buff.length;
            if (pos == len) return buff;
            buff = Arrays.copyOf(buff, (int) Math.min(len, 2L * pos));
        }
    }
    private String readString() throws IOException {
        return new String(readBuff(), StandardCharsets.UTF_8);
    }
    /**
     * The Timestamp keeps the epoch millis but prints them through Time.SIMPLE_UTC_FORMAT.
     */
    private Timestamp timestamp(long l) {
        return new Timestamp(l) {
            @Override public String toString() {
                return Time.SIMPLE_UTC_FORMAT.apply(l);
            }
        };
    }
}
