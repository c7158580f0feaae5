/*
 * Renders a JDBC result set as a pipe-delimited text table and writes it to a stream as UTF-8. out
 * wraps the result set in a read-ahead cache. header pulls up to READ_AHEAD rows through that
 * cache to size the columns, then prints the labels and a dashed separator. reset rewinds the
 * cache, and data replays the cached rows before reading the rest straight from the result set.
 * stringIt turns each value into text, outValue pads it to its column width, and the result set is
 * closed when out returns.
 */
package shaded.com.k2view.fabric.common.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.jdbc.delegates.ResultSetDelegate;

class JdbcResultStringer {
    /**
     * Number of rows used to size the header and kept for replay; header stops at this count, so
     * the cache array never needs more slots than it has.
     */
    private static final int READ_AHEAD = 50;
    private static final String RTL_START = "\u202a";
    private static final String RTL_END = "\u202c";

    /**
     * The count covers every row, cached or read later, so a set of 120 rows ends with a blank
     * line and then "(120 rows)".
     */
    static void out(OutputStream out, ResultSet resultSet, boolean showRowCount, int maxColWidth) throws SQLException, IOException {
        try (ResultSet rs = resultSet) {
            ReadAheadResultSet rars = new ReadAheadResultSet(rs);
            int[] colWidth = header(out, rars, maxColWidth);
            // header leaves the cache positioned after the sampled rows; without the reset, data
            // would skip them.
            rars.reset();
            int count = data(out, rars, colWidth, maxColWidth);
            if (showRowCount) {
                out(out, "(" + count + " rows)");
                outln(out);
            }
        }
    }

    private static int data(OutputStream out, ResultSet resultSet, int[] colWidth, int maxColWidth) throws SQLException, IOException {
        int count = 0;
        while (resultSet.next()) {
            count++;
            out(out, "|");
            for (int i = 0; i < colWidth.length; i++) {
                String v = stringIt(resultSet.getObject(i + 1));
                int l = v.length();
                if (l > colWidth[i]) {
                    // Values longer than maxColWidth are written in full. The cap only limits how
                    // far shorter values are padded, and never narrows a wider header.
                    colWidth[i] = Math.max(colWidth[i], Math.min(l, maxColWidth));
                }
                outValue(out, v, colWidth[i]);
                out(out, "|");
            }
            outln(out);
        }
        outln(out);
        return count;
    }

    /**
     * Recursive. An Array is unpacked with getArray, object arrays and collections print as [a,b],
     * and maps print as {k=v}, with each element converted again; a list holding 1 and a list of 2
     * and 3 gives [1,[2,3]]. Binary values print only their size, so a 16-byte array gives
     * BYTES[16], and null gives "null".
     */
    private static String stringIt(Object object) throws SQLException {
        if (object instanceof Blob) {
            return bytes(((Blob) object).length());
        }
        if (object instanceof byte[]) {
            return bytes(((byte[]) object).length);
        }
        if (object instanceof Array) {
            object = ((Array) object).getArray();
        }
        if (object instanceof Object[]) {
            object = Stream.of((Object[]) object);
        }
        if (object instanceof Collection) {
            object = ((Collection) object).stream();
        }
        if (object instanceof Stream) {
            // The stream lambdas cannot throw the checked SQLException, so the recursive call goes
            // through Util.rte.
            return "[" + ((Stream<?>) object).map(t -> Util.rte(() -> stringIt(t))).collect(Collectors.joining(",")) + "]";
        }
        if (object instanceof Map) {
            return "{" + ((Map<?, ?>) object).entrySet().stream().map(entry -> Util.rte(() -> stringIt(entry.getKey()) + "=" + stringIt(entry.getValue()))).collect(Collectors.joining(",")) + "}";
        }
        return String.valueOf(object);
    }

    private static String bytes(long length) {
        return "BYTES[" + length + "]";
    }

    private static int[] header(OutputStream out, ResultSet resultSet, int maxColWidth) throws IOException, SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        String[] columns = new String[md.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = md.getColumnLabel(i + 1);
        }
        int[] colWidth = new int[columns.length];
        // Each column takes the longest sampled string, capped at maxColWidth; lengths 3 and 80
        // with a cap of 30 give 30.
        for (int ra = 0; ra < READ_AHEAD && resultSet.next(); ra++) {
            for (int i = 0; i < colWidth.length; i++) {
                colWidth[i] = Math.min(maxColWidth, Math.max(colWidth[i], stringIt(resultSet.getObject(i + 1)).length()));
            }
        }
        out(out, "|");
        for (int i = 0; i < colWidth.length; i++) {
            String label = columns[i];
            // A label is never cut. A sampled width of 4 with the label customer_id gives 11.
            int w = Math.max(colWidth[i], label.length());
            colWidth[i] = w;
            outValue(out, label, w);
            out(out, "|");
        }
        outln(out);
        out(out, "+");
        for (int w : colWidth) {
            for (int j = 0; j < w; j++) {
                out(out, "-");
            }
            out(out, "+");
        }
        outln(out);
        return colWidth;
    }

    private static void outln(OutputStream out) throws IOException {
        out.write("\r\n".getBytes());
    }

    private static boolean isRightToLeft(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.HEBREW || block == Character.UnicodeBlock.ARABIC;
    }

    private static boolean containsRightToLeft(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isRightToLeft(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pads with spaces up to minLen, counted in UTF-16 chars; a longer string is written whole. A
     * string with Hebrew or Arabic is wrapped, padding included, between the Unicode embedding
     * mark U+202A and the pop mark U+202C, and these marks are not counted in the width.
     */
    private static void outValue(OutputStream out, String s, int minLen) throws IOException {
        boolean rtl = containsRightToLeft(s);
        if (rtl) {
            out(out, RTL_START);
        }
        out(out, s);
        for (int i = s.length(); i < minLen; i++) {
            out(out, " ");
        }
        if (rtl) {
            out(out, RTL_END);
        }
    }

    private static void out(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Caches rows so the sampled ones can be read twice. In state 0, each next copies the whole
     * row into rows. In state 1 it replays the cache, and in state 2 it forwards to the wrapped
     * result set.
     */
    private static class ReadAheadResultSet extends ResultSetDelegate {
        final Object[][] rows;
        private final int cols;
        int at = 0;
        int state = 0; // 0 -> read ahead, 1 -> reset, 2 -> read the rest

        ReadAheadResultSet(ResultSet resultSet) throws SQLException {
            super(resultSet);
            rows = new Object[READ_AHEAD][];
            cols = resultSet.getMetaData().getColumnCount();
        }

        @Override
        public boolean next() throws SQLException {
            switch (state) {
                case 0:
                    // There is no bounds check here: in state 0 the caller must stop after
                    // READ_AHEAD rows, as header's loop does.
                    if (super.next()) {
                        rows[at] = new Object[cols];
                        for (int i = 0; i < cols; i++) {
                            rows[at][i] = super.getObject(i + 1);
                        }
                        at++;
                        return true;
                    } else {
                        return false;
                    }
                case 1:
                    // at is -1 after reset, so the first call lands on slot 0. A null slot means
                    // sampling ended early with the wrapped set already exhausted; with 3 cached
                    // rows, slots 0 to 2 return true and slot 3 returns false. After all 50 slots,
                    // the set switches to state 2 and reads row 51 directly.
                    if (++at < READ_AHEAD) {
                        return rows[at] != null;
                    } else {
                        state = 2;
                        return super.next();
                    }
                case 2:
                    return super.next();
                default:
                    return false;
            }
        }

        void reset() {
            at = -1;
            state = 1;
        }

        @Override
        public Object getObject(int columnIndex) throws SQLException {
            // During replay, values come from cached row at; otherwise they come from the wrapped
            // set's current row.
            return state == 1 ? rows[at][columnIndex - 1] : super.getObject(columnIndex);
        }
    }
}
