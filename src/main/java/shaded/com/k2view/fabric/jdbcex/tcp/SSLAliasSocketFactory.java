package shaded.com.k2view.fabric.jdbcex.tcp;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.encryption.StoreWrapper;

/**
 * Server side TLS with the key and certificate chain stored under one alias of a key store.
 */
public class SSLAliasSocketFactory {
    private final String keyAlias;
    private final StoreWrapper.KeyStoreWrapper keyStoreWrapper;

    public SSLAliasSocketFactory(String keyAlias, StoreWrapper.KeyStoreWrapper keyStoreWrapper) {
        this.keyAlias = keyAlias;
        this.keyStoreWrapper = keyStoreWrapper;
    }

    /**
     * The key is opened with the store's password.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        return Util.rte(() -> {
            PrivateKey key = (PrivateKey) keyStoreWrapper.keyStore().getKey(keyAlias, keyStoreWrapper.password());
            Certificate[] chain = keyStoreWrapper.keyStore().getCertificateChain(keyAlias);
            X509Certificate[] x509Chain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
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
                    return new String[]{keyAlias};
                }

                @Override
                public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
                    return keyAlias;
                }

                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    return x509Chain;
                }

                @Override
                public PrivateKey getPrivateKey(String alias) {
                    return key;
                }
            };
            SSLContext sc = SSLContext.getInstance(SSLConnections.TLS);
            sc.init(new KeyManager[]{keyManager}, null, new SecureRandom());
            return sc.getSocketFactory();
        });
    }
}
