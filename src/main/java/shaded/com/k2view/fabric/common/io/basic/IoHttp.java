/*
 * Wraps one URL connection as an IO session whose read and write return the connection's response
 * and request streams. The constructor builds the URL from the identifier plus an optional path
 * parameter. It then applies the timeout, header and method settings before any stream is opened,
 * because a URLConnection accepts request settings only before it connects. read also stores the
 * response headers back into the caller's parameter map, and close releases whichever streams were
 * obtained.
 */
package shaded.com.k2view.fabric.common.io.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.AbstractIoSession;
import shaded.com.k2view.fabric.common.io.IoSession;

public class IoHttp extends AbstractIoSession {
    /**
     * Sixty seconds in milliseconds, used for both the connect and read timeouts when no "timeout"
     * parameter is given.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    private final URLConnection connection;

    private InputStream input;
    private OutputStream output;

    public IoHttp(String identifier, Map<String, Object> params) throws IOException {
        connection = new URL(url(identifier, Util.def(params.get("path"), "").toString())).openConnection();
        // A supplied timeout is parsed from its text, so "5000" and 5000 both give five seconds.
        int timeout = parse(params.get("timeout"), DEFAULT_TIMEOUT);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        Object headerParams = params.get("headers");
        if (headerParams instanceof Map) {
            Map hpm = (Map) headerParams;
            hpm.forEach((k, v) -> connection.setRequestProperty(k.toString(), Util.def(v, "").toString()));
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection hc = (HttpURLConnection) connection;
            hc.setInstanceFollowRedirects(true);
            String method = Util.def(params.get("method"), "").toString();
            if (!Util.isEmpty(method)) {
                hc.setRequestMethod(method);
            }
        }
    }

    private String url(String identifier, String path) {
        StringBuilder sb = new StringBuilder(identifier);
        if (path.length() > 0) {
            if (!identifier.endsWith("/") && !path.startsWith("/")) {
                sb.append("/");
            }
            sb.append(path);
        }
        return sb.toString();
    }

    private int parse(Object timeout, int def) {
        return timeout == null ? def : Integer.parseInt(timeout.toString());
    }

    @Override
    public IoSession.IoSessionCompartment compartment() {
        return IoSession.IoSessionCompartment.NOT_SHARED;
    }

    @Override
    public InputStream read(Map<String, Object> params) throws Exception {
        // Obtaining the input stream sends the request, so the header fields are available for the
        // map built next.
        input = connection.getInputStream();
        params.put("response-header", responseHeader());
        return input;
    }

    private Map responseHeader() {
        Map m = new LinkedHashMap();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String k = entry.getKey();
            // The null key holds the HTTP status line; Content-Length and Date are skipped here
            // and re-added below as a long and a Date.
            if (k == null || "Content-Length".equalsIgnoreCase(k) || "Date".equalsIgnoreCase(k)) {
                continue;
            }
            List<String> v = entry.getValue();
            switch (v.size()) {
                case 0:
                    m.put(k, "");
                    break;
                case 1:
                    m.put(k, v.get(0));
                    break;
                default:
                    m.put(k, v);
            }
        }
        m.put("Content-Length", connection.getContentLengthLong());
        m.put("Date", new Date(connection.getDate()));
        return m;
    }

    @Override
    public OutputStream write(Map<String, Object> params) throws Exception {
        // Must be set before getOutputStream, which otherwise refuses to provide a request body
        // stream.
        connection.setDoOutput(true);
        output = connection.getOutputStream();
        return output;
    }

    @Override
    public void close() throws Exception {
        Util.safeClose(input);
        Util.safeClose(output);
    }

}
