/*
 * Wraps plain TCP sockets in TLS for both ends of a connection through one generator held in the
 * nested Factory class, which the static wrapServer, wrapClient and connect methods all delegate
 * to. The generator starts as a SemiSecureSSLGenerator, which builds a self-signed certificate in
 * memory for servers and, on clients, accepts a server chain only when every certificate's issuer
 * name equals its fixed name. defaultSSLGenerator swaps in a generator backed by a key store alias
 * or the JVM defaults. SSLConnectionsFactory builds each SSLSocketFactory on first use and caches
 * it per generator instance, so swapping the generator also drops the cached factories.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.encryption.StoreWrapper;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public interface SSLConnections {
    /**
     * Protocol name passed to SSLContext.getInstance by the semi-secure generator;
     * DefaultSSLGenerator does not pass it.
     */
    String TLS = "TLSv1.2";

    /**
     * Reads Factory.factory at call time, so a generator installed later applies to every socket
     * wrapped after the swap.
     */
    static Socket wrapServer(Socket socket) throws IOException {
        return Factory.factory.wrap(socket);
    }

    static Socket wrapClient(Socket socket, String host, int port) throws IOException {
        return Factory.factory.wrap(socket, host, port);
    }

    /**
     * Opens a plain TCP connection and then layers client-mode TLS over it, passing the same host
     * and port on to the TLS layer.
     */
    static Socket connect(String host, int port) throws IOException {
        return wrapClient(new Socket(host, port), host, port);
    }

    /**
     * Holder for the single generator shared by the static methods; the two static setters below
     * replace it.
     */
    class Factory {
        static SSLConnections factory = new SemiSecureSSLGenerator();
    }

    /**
     * Replacing the generator also drops the old one's cached socket factories, since they live in
     * its instance fields.
     */
    static void semiSecureSSLGenerator() {
        Factory.factory = new SemiSecureSSLGenerator();
    }

    /**
     * A null keyAlias makes the server side fall back to the JVM default SSLSocketFactory.
     */
    static void defaultSSLGenerator(String keyAlias, StoreWrapper.KeyStoreWrapper ksWrapper) {
        Factory.factory = new DefaultSSLGenerator(keyAlias, ksWrapper);
    }

    Socket wrap(Socket socket) throws IOException;

    Socket wrap(Socket socket, String host, int port) throws IOException;

    /**
     * Builds each socket factory on first use and caches it; the lock is the class object, so all
     * generator instances share one lock and only the first wrap on each side pays the build cost.
     */
    abstract class SSLConnectionsFactory implements SSLConnections {

        private SSLSocketFactory serverSocketFactory = null;
        private SSLSocketFactory clientSocketFactory = null;

        @Override
        public Socket wrap(Socket socket) throws IOException {
            try {
                synchronized (SSLConnectionsFactory.class) {
                    if (serverSocketFactory == null) {
                        serverSocketFactory = serverSocketFactory();
                    }
                }
                // The null argument means no bytes were read before the handshake; this overload
                // creates a server-mode socket, and true makes closing it also close the plain
                // socket.
                return serverSocketFactory.createSocket(socket, null, true);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public Socket wrap(Socket socket, String host, int port) throws IOException {
            try {
                synchronized (SSLConnectionsFactory.class) {
                    if (clientSocketFactory == null) {
                        clientSocketFactory = clientSocketFactory();
                    }
                }
                // Client mode; host and port go to the TLS session, and true again ties closing to
                // the underlying socket.
                return clientSocketFactory.createSocket(socket, host, port, true);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        protected abstract SSLSocketFactory serverSocketFactory() throws Exception;

        protected abstract SSLSocketFactory clientSocketFactory() throws Exception;
    }

    class SemiSecureSSLGenerator extends SSLConnectionsFactory {

        private static final String CERT_VALUES = "CN=ExampleVendor, OU=ExampleVendor, O=ExampleVendor, C=US";
        private static final int CERT_KEY_SIZE = 1024;
        private static final String CERT_KEY_TYPE = "RSA";
        private static final String CERT_SIG_ALG = "SHA1WithRSA";
        private static final long VALIDITY_DAYS = 365L * 10L; // 10 years
        private static final String SERVER_ALIAS = "ExampleVendor";

        @Override
        protected SSLSocketFactory serverSocketFactory() throws Exception {
            Log.a(SSLConnections.class).info("Creating a tcp ssl server without keystore");
            CertAndKeyGen keyGen = new CertAndKeyGen(CERT_KEY_TYPE, CERT_SIG_ALG, null);
            // A fresh key pair and certificate are made each time this runs, which the cache in
            // wrap limits to once per generator instance.
            keyGen.generate(CERT_KEY_SIZE);
            X509Certificate certificate =
                    keyGen.getSelfCertificate(new X500Name(CERT_VALUES), 60 * 60 * 24 * VALIDITY_DAYS);
            // Key manager that serves the one generated key for any server alias request; its
            // client-side methods return nothing, which fits a context used only for server
            // sockets.
            KeyManager keyManager = new X509KeyManager() {

                @Override
                public String[] getClientAliases(String keyType, Principal[] principals) {
                    return new String[0];
                }

                @Override
                public String chooseClientAlias(String[] keyType, Principal[] principals, Socket socket) {
                    return null;
                }

                @Override
                public String[] getServerAliases(String keyType, Principal[] principals) {
                    return new String[0];
                }

                @Override
                public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
                    // Any alias works because getCertificateChain and getPrivateKey ignore their
                    // alias argument.
                    return SERVER_ALIAS;
                }

                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    return new X509Certificate[]{certificate};
                }

                @Override
                public PrivateKey getPrivateKey(String alias) {
                    return keyGen.getPrivateKey();
                }
            };
            SSLContext sc = SSLContext.getInstance(TLS);
            // Null trust managers make the context use the platform default trust managers for any
            // peer certificates.
            sc.init(new KeyManager[]{keyManager}, null, new SecureRandom());
            return sc.getSocketFactory();
        }

        @Override
        protected SSLSocketFactory clientSocketFactory() throws Exception {
            // Checks only issuer names: a server chain passes when each certificate's issuer DN
            // string equals CERT_VALUES, as the self-signed certificate from serverSocketFactory
            // does.
            TrustManager trustManager = new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
                        throws CertificateException {
                    // This context only builds client sockets, so a request to check a client
                    // certificate is rejected.
                    throw new CertificateException("Unexpected call to method");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
                        throws CertificateException {

                    for (X509Certificate certificate : x509Certificates) {
                        // The comparison is an exact string match, so the DN formatting, including
                        // spaces after commas, must match CERT_VALUES character for character.
                        String dn = certificate.getIssuerDN().toString();
                        if (!CERT_VALUES.equals(dn)) {
                            throw new CertificateException("Unexpected: " + dn);
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };

            SSLContext sslContext = SSLContext.getInstance(TLS);
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            return sslContext.getSocketFactory();
        }
    }

    /**
     * The server uses the named key from the wrapped key store through SSLAliasSocketFactory,
     * while clients always use the JVM default factory and so trust whatever the default trust
     * store trusts.
     */
    class DefaultSSLGenerator extends SSLConnectionsFactory {

        private final String keyAlias;
        private final StoreWrapper.KeyStoreWrapper keyStoreWrapper;

        DefaultSSLGenerator(String keyAlias, StoreWrapper.KeyStoreWrapper ksWrapper) {
            this.keyAlias = keyAlias;
            this.keyStoreWrapper = ksWrapper;
        }

        @Override
        protected SSLSocketFactory serverSocketFactory() {
            if (keyAlias == null) {
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            return new SSLAliasSocketFactory(keyAlias, keyStoreWrapper).getSSLSocketFactory();
        }

        @Override
        protected SSLSocketFactory clientSocketFactory() {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }
}
