/*
 * Stream contract: read opens an InputStream and write opens an OutputStream, each configured by a
 * parameter map.
 */
package shaded.com.k2view.fabric.common.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

    public interface IoStream extends AutoCloseable {

        InputStream read(Map<String, Object> params) throws Exception;

        OutputStream write(Map<String, Object> params) throws Exception;
    }
