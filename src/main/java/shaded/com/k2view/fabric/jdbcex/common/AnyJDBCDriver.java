/*
 * Implements a generic JDBC Driver for URLs of the form jdbc:<name>:..., leaving the actual
 * connection to a ConnectionProvider. connect checks the prefix and expands a comma-separated host
 * list into one URI per host with multiHostURI. It then merges the caller's Properties with the
 * query parameters of the first URI and hands both to the provider. Subclasses fix the name and
 * provider in the constructor and use register and unregister to add or remove an instance in
 * DriverManager.
 */
package shaded.com.k2view.fabric.jdbcex.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import shaded.com.k2view.fabric.common.jdbc.JdbcUtil;

public class AnyJDBCDriver implements Driver {

    private final ConnectionProvider provider;
    /**
     * Holds "jdbc:<name>:", for example "jdbc:fabric:" for the name fabric; acceptsURL matches on
     * this prefix alone.
     */
    private final String urlPrefix;

    protected AnyJDBCDriver(String name, ConnectionProvider provider) {
        urlPrefix = "jdbc:" + name + ":";
        this.provider = provider;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a URL of another kind follows the JDBC Driver contract and lets
        // DriverManager try the next registered driver.
        if (!acceptsURL(url)) return null;
        return JdbcUtil.sqlException(() -> {
            URI[] uri = multiHostURI(url.substring("jdbc:".length()));
            Map<String, String> m = map(info);
            // Query parameters are added after the Properties, so a key present in both takes the
            // URL's value; only the first URI's query is read, and multiHostURI gives every host
            // the same query.
            m.putAll(queryToMap(uri[0].getQuery()));
            return provider.get(uri, m);
        });
    }

    private static Map<String, String> map(Properties properties) {
        // keys() lists only entries set directly on this Properties object, so values it inherits
        // from a defaults table are left out.
        List<Object> keys = Collections.list(properties.keys());
        return keys.stream().collect(Collectors.toMap(Object::toString, i -> s(properties.get(i))));
    }

    private static String s(Object o){
        return o == null ? null : o.toString();
    }

    private static Map<String, String> queryToMap(String query) {
        Map<String, String> queryPairs = new HashMap<>();
        try {
            // null query returns empty map
            if (query != null) {
                // For "a=1&b&=c&d=" the result is a→1, b→"", "=c"→"" and d→"": a pair without '='
                // or starting with it becomes an undecoded key with an empty value, and a repeated
                // key keeps its last value.
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    // find first '='
                    int idx = pair.indexOf('=');
                    // key=value
                    String key =
                            idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                    String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
                    queryPairs.put(key, value);
                }
            }
        } catch (UnsupportedEncodingException e) { /* NOP */ }
        return queryPairs;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(urlPrefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // No connection properties are advertised; settings reach the provider only through
        // Properties and the URL query.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Logger not supported");
    }


    // jdbc:prot://host1,host2:1234,host3/path?options

    private static final Pattern SP = Pattern.compile("\\A[a-zA-Z0-9]*://");
    /**
     * EP marks where the host list ends: the first '/', '?' or '&' after the scheme.
     */
    private static final Pattern EP = Pattern.compile("[/?&]");

    public static URI[] multiHostURI(String url) throws URISyntaxException {
        final int s = end(SP, url, 0);
        final int e = begin(EP, url, s, url.length());

        final String head = url.substring(0, s);
        final String tail = url.substring(e);
        final String[] list = url.substring(s, e).split(",");
        final String[][] hps = new String[list.length][];

        String port = "";
        for (int i = 0; i < list.length; i++) {
            hps[i] = list[i].split(":", 2);
            // This first pass only finds the first explicit port, which hosts listed before it
            // then use.
            if (port.length() == 0 && hps[i].length == 2) port = hps[i][1].trim();
        }

        URI[] uris = new URI[hps.length];
        for (int i = 0; i < hps.length; i++) {
            // An explicit port replaces the carried one and is reused by the hosts after it.
            if (hps[i].length == 2) port = hps[i][1].trim();
            uris[i] = new URI(head + hps[i][0].trim() + (port.length() > 0 ? (":" + port) : "") + tail);
        }
        return uris;
    }

    private static int end(Pattern pattern, String s, int def) {
        Matcher m = pattern.matcher(s);
        return m.find() ? m.toMatchResult().end() : def;
    }

    private static int begin(Pattern pattern, String s, int at, int def) {
        Matcher m = pattern.matcher(s);
        // find(at) resets the matcher and searches from index at, so the slashes in "://" before
        // the host list are skipped.
        return m.find(at) ? m.toMatchResult().start() : def;
    }

    protected static void register(Driver driver) throws SQLException {
        DriverManager.registerDriver(driver);
    }

    protected static void unregister(Driver driver) throws SQLException {
        DriverManager.deregisterDriver(driver);
    }

}
