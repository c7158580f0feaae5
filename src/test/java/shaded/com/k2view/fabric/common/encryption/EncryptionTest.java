/*
 * Checks that a field marked encrypted loads its plain value while config.ini keeps only the
 * encrypted form. A plain value edited in by hand is taken on reload and encrypted in the file
 * again, even when it equals the current value. Configurator.start returns the reload action, and
 * stop in finally ends the configuration.
 */
package shaded.com.k2view.fabric.common.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shaded.com.k2view.fabric.common.ini.Configurator;
import shaded.com.k2view.fabric.common.ini.Settings;

class EncryptionTest {

    public static class Vault extends Settings {
        @encrypted
        private String PASSWORD = "none";
    }

    @Test
    void encryptedFieldKeepsNoPlainCopyInConfigIni(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("config.ini");
        Files.writeString(ini, "[vault]\nPASSWORD=first\n");
        Runnable reload = Configurator.start(ini.toString());
        try {
            Vault vault = Configurator.load(Vault.class);
            assertEquals("first", vault.PASSWORD);
            String text = Files.readString(ini);
            assertFalse(text.contains("first"), text);
            // The text after "PASSWORD=" is the value stored in the file, and isEncrypted confirms
            // it is not plain text.
            assertTrue(Encryption.isEncrypted(text.split("PASSWORD=")[1].trim()), text);

            // A plain value written by hand is taken, then encrypted in the file again.
            Files.writeString(ini, "[vault]\nPASSWORD=second\n");
            // The reload updates the same Vault instance loaded earlier rather than a new one.
            reload.run();
            assertEquals("second", vault.PASSWORD);
            assertFalse(Files.readString(ini).contains("second"));

            // The same value in plain text again is no change, yet it is encrypted again too.
            Files.writeString(ini, "[vault]\nPASSWORD=second\n");
            reload.run();
            assertEquals("second", vault.PASSWORD);
            assertFalse(Files.readString(ini).contains("second"));
        } finally {
            Configurator.stop();
        }
    }
}
