/*
 * Builds a self-signed RSA certificate and key in memory, installs them as the server key through
 * the SSL generator and starts a secure driver server. A plain socket first reads the server's
 * six-byte greeting, then the same socket is upgraded to TLS by a client that trusts only that
 * certificate, and the certificate the server presented is compared with it. The finally block
 * puts back the semi-secure generator so later code in the same JVM does not keep using this key.
 */
package shaded.com.k2view.fabric.jdbcex.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import shaded.com.k2view.fabric.common.encryption.StoreWrapper;
import shaded.com.k2view.fabric.jdbcex.JdbcEx;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

class SSLConnectionsTest {

    @Test
    void secureDriverServesKeyStoreCertificate() throws Exception {
        char[] password = "changeit".toCharArray();
        CertAndKeyGen keyGen = new CertAndKeyGen("RSA", "SHA256WithRSA");
        keyGen.generate(2048);
        // The certificate is valid for one day, 24 * 60 * 60 seconds, which is ample for the test.
        X509Certificate cert = keyGen.getSelfCertificate(new X500Name("CN=localhost"), 24 * 60 * 60);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, password);
        keyStore.setKeyEntry("server", keyGen.getPrivateKey(), password, new Certificate[]{cert});
        StoreWrapper.KeyStoreWrapper wrapper = new StoreWrapper.KeyStoreWrapper(keyStore, password);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // The trust store holds only the generated certificate, so the handshake succeeds only if
        // the server presents that one.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance(SSLConnections.TLS);
        client.init(null, tmf.getTrustManagers(), null);

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The generator is set before the server is created below.
        SSLConnections.defaultSSLGenerator("server", wrapper);
        // The server closes first, so the session it ends is not logged as an error.
        try (Socket socket = new Socket();
             JdbcEx server = JdbcEx.driver(port, true, (uris, properties) -> null)) {
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            // The greeting comes in clear text before any TLS, so it is read from the raw socket.
            byte[] hello = new byte[6];
            new DataInputStream(socket.getInputStream()).readFully(hello);
            assertArrayEquals(new byte[]{'F', 'b', 'r', 'c', 5, 1}, hello);

            // The last argument makes closing the SSL socket also close the plain socket under it.
            SSLSocket ssl = (SSLSocket) client.getSocketFactory().createSocket(socket, "localhost", port, true);
            ssl.startHandshake();
            assertEquals(cert, ssl.getSession().getPeerCertificates()[0]);
        } finally {
            SSLConnections.semiSecureSSLGenerator();
        }
    }
}
