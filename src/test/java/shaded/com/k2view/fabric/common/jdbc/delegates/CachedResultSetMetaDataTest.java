/*
 * Checks that a metadata copy built from a live SQLite result set keeps answering after that
 * result set closes, while the driver's own metadata then throws. It also pins the column-index
 * range check and its message, and shows that copying metadata which fails when asked for its
 * column count yields a copy with no columns.
 */
package shaded.com.k2view.fabric.common.jdbc.delegates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class CachedResultSetMetaDataTest {

    @Test
    void answersFromCopiesAfterTheResultSetCloses() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:"); Statement s = c.createStatement()) {
            s.execute("create table t (id integer, name text)");
            s.execute("insert into t values (1, 'x')");
            ResultSet rs = s.executeQuery("select id as num, name from t");
            ResultSetMetaData original = rs.getMetaData();
            // The copy has to be made before the close below; after it, the driver's metadata
            // throws, which the final assertion also relies on.
            CachedResultSetMetaData cached = new CachedResultSetMetaData(original);
            rs.close();
            assertThrows(SQLException.class, () -> original.getColumnLabel(1));

            assertEquals(2, cached.getColumnCount());
            assertEquals("num", cached.getColumnLabel(1));
            assertEquals("num", cached.getColumnName(1));
            assertEquals(Types.VARCHAR, cached.getColumnType(2));
            // Index 3 is one past the two columns, so the message gives the index and the count as
            // 3/2.
            SQLException e = assertThrows(SQLException.class, () -> cached.getColumnType(3));
            assertEquals("Column outside range 3/2", e.getMessage());
            assertThrows(SQLException.class, () -> cached.getColumnLabel(3));

            // Metadata that cannot count its columns gives none.
            assertEquals(0, new CachedResultSetMetaData(original).getColumnCount());
        }
    }
}
