package shaded.com.k2view.fabric.common.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class JdbcUtilTest {

    @Test
    void resultSetRenderedAsTable() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement s = c.createStatement()) {
            JdbcUtil.execute(c, "CREATE TABLE t (id integer, name text)");
            // 52 rows: two more than the read-ahead that sizes the columns.
            for (int i = 1; i <= 52; i++) {
                JdbcUtil.execute(c, "INSERT INTO t VALUES (?, ?)", i, i == 2 ? "abcdefgh" : "x");
            }

            // id: widest of label and values is 2. name: "abcdefgh" is capped at 5 for the
            // padding but written in full.
            StringBuilder expected = new StringBuilder("|id|name |\r\n+--+-----+\r\n");
            for (int i = 1; i <= 52; i++) {
                expected.append(String.format("|%-2d|%-5s|\r\n", i, i == 2 ? "abcdefgh" : "x"));
            }
            expected.append("\r\n(52 rows)\r\n");
            ResultSet rs = s.executeQuery("SELECT id, name FROM t ORDER BY id");
            assertEquals(expected.toString(), render(rs, true));
            assertTrue(rs.isClosed());

            // Fewer rows than the read-ahead; labels set the widths, and no row count.
            assertEquals("|id|name|\r\n+--+----+\r\n|1 |x   |\r\n\r\n",
                    render(s.executeQuery("SELECT id, name FROM t WHERE id = 1"), false));
        }
    }

    private static String render(ResultSet rs, boolean showRowCount) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JdbcUtil.resultToStream(rs, out, showRowCount, 5);
        return out.toString(StandardCharsets.UTF_8);
    }
}
