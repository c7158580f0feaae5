/*
 * Drives ConfigInit with a temporary config.ini and checks how Settings annotations shape the
 * written file and later reloads. description adds a "##" line above a commented-out default,
 * hidden keeps a field out of the file, update(false) ignores edits, defaultValue replaces the
 * initializer, and encrypted values are rewritten encrypted. afterReload records which fields each
 * reload changed. Cleanup stops the module only if it started, stops Configurator, and clears the
 * test property.
 */
package shaded.com.k2view.fabric.common.ini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shaded.com.k2view.fabric.boot.ConfigInit;

class ConfigurationTest {

    @Settings.section("cfgtest")
    public static class TestSettings extends Settings {
        @Settings.description("A number")
        public int NUM = 1;
        @Settings.update(false)
        public int FIXED = 2;
        @Settings.hidden
        public int SECRET = 3;
        public String PATH = "${CFG_TEST_HOME}/x";
        @Settings.defaultValue("7")
        public int DEF = 0;
        @Settings.encrypted
        public String PASS = "p";
        /**
         * Set by afterReload to the names of the fields a reload changed; it stays null until the
         * first reload.
         */
        Set<String> reloaded;

        @Override
        protected void afterReload(Set<String> updatedFields) {
            reloaded = updatedFields;
        }
    }

    @TempDir
    Path dir;

    private final ConfigInit init = new ConfigInit();
    private boolean started;

    @AfterEach
    void stop() {
        if (started) {
            init.stop(null);
        }
        Configurator.stop();
        System.clearProperty("CFG_TEST_HOME");
    }

    @Test
    void configModuleWritesDefaultsAndReloadsChanges() throws Exception {
        Path ini = dir.resolve("config.ini");
        Files.writeString(ini, "[cfgtest]\nFIXED=20\n");
        // The "path" option names the ini file. started lets cleanup call stop only when start has
        // run.
        init.start(null, Map.of("path", ini.toString()));
        started = true;
        TestSettings s = Configurator.load(TestSettings.class);
        assertEquals(20, s.FIXED);
        String text = Files.readString(ini);
        // Keys not set in the file are written commented out with their defaults, so enabling one
        // means removing the "#".
        assertTrue(text.contains("## A number\n#NUM=1\n"), text);
        assertTrue(text.contains("FIXED=20") && !text.contains("SECRET"), text);

        Files.writeString(ini, text.replace("#NUM=1", "NUM=5").replace("FIXED=20", "FIXED=9")
                .replace("#DEF=7", "DEF=8").replace("#PASS=", "PASS=secret"));
        long end = System.currentTimeMillis() + 10000;
        // Reload happens in the background after the file changes, so the test polls for up to ten
        // seconds.
        while (s.NUM != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(5, s.NUM);
        // FIXED keeps 20 because update(false) blocks reload changes, so it is not in the changed
        // set. NUM, DEF and PASS are in it.
        assertEquals(20, s.FIXED);
        assertEquals("secret", s.PASS);
        assertEquals(Set.of("NUM", "DEF", "PASS"), s.reloaded);

        // a removed key goes back to its annotated default; a value the file repeats in plain
        // text is written back encrypted; the pause lets the reload write the file first
        Thread.sleep(100);
        // Dropping "DEF=8" returns DEF to its defaultValue of 7. The plain PASS, repeated twice
        // with the same value it already holds, does not count as a change, so only DEF is
        // reported.
        text = Files.readString(ini).replace("DEF=8", "").replaceAll("PASS=.*", "PASS=secret\nPASS=secret");
        Files.writeString(ini, text);
        end = System.currentTimeMillis() + 10000;
        // Waits both for DEF to reset and for the file to differ from what the test wrote, which
        // is the re-encryption rewrite.
        while ((s.DEF != 7 || Files.readString(ini).equals(text)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(7, s.DEF);
        assertEquals(Set.of("DEF"), s.reloaded);
        assertTrue(!Files.readString(ini).contains("PASS=secret"), Files.readString(ini));
    }

    @Test
    void loadBeforeStartResolvesVariables() {
        System.setProperty("CFG_TEST_HOME", "/home");
        // load works before any start and expands ${CFG_TEST_HOME} from system properties. Once
        // the property is unset it expands to empty text, giving "/x".
        assertEquals("/home/x", Configurator.load(TestSettings.class).PATH);
        System.clearProperty("CFG_TEST_HOME");
        assertEquals("/x", Configurator.load(TestSettings.class).PATH);
    }
}
