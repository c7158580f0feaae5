package shaded.com.k2view.fabric.jdbcex.tcp;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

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
     * The key is opened with the store's password. The JDK's key manager serves it from a store
     * that holds that alias alone.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        return Util.rte(() -> {
            KeyStore source = keyStoreWrapper.keyStore();
            char[] password = keyStoreWrapper.password();
            KeyStore aliasOnly = KeyStore.getInstance(KeyStore.getDefaultType());
            aliasOnly.load(null, null);
            aliasOnly.setKeyEntry(keyAlias, source.getKey(keyAlias, password), password, source.getCertificateChain(keyAlias));
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(aliasOnly, password);
            SSLContext sc = SSLContext.getInstance(SSLConnections.TLS);
            sc.init(keyManagers.getKeyManagers(), null, new SecureRandom());
            return sc.getSocketFactory();
        });
    }
}
