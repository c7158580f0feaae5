package shaded.com.k2view.fabric.common.encryption;

import java.security.KeyStore;

/**
 * Holders of loaded stores together with what is needed to read them.
 */
public class StoreWrapper {
    private StoreWrapper() {
    }

    /**
     * A loaded key store and its password, which also opens its keys.
     */
    public static class KeyStoreWrapper {
        private final KeyStore keyStore;
        private final char[] password;

        public KeyStoreWrapper(KeyStore keyStore, char[] password) {
            this.keyStore = keyStore;
            this.password = password;
        }

        public KeyStore keyStore() {
            return keyStore;
        }

        public char[] password() {
            return password;
        }
    }
}
