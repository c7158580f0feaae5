/*
 * Binds an ini file to Settings objects. The file is loaded into a ConfigModel, values are pushed
 * into hooked objects through SettingsHolder, and the model is written back when hooking or
 * reloading changes it. One static instance is made by start, and the Runnable that start returns
 * reloads the file. A reload diffs the old and new snapshots into Change records, lets each holder
 * apply them, and logs any change no holder reported. Holders are keyed by class and section, or
 * by a sequence number for weak hooks. Without an instance, load builds the object directly and
 * only expands its String property fields.
 */
package shaded.com.k2view.fabric.common.ini;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;

@SuppressWarnings({"UnusedDeclaration", "unchecked", "WeakerAccess"})
public class Configurator {
    // Set by start and cleared by stop. The static hook, load and isSectionExists entry points all
    // go through it.
    private static Configurator instance = null;

    static final Log log = Log.a(Configurator.class);

    private ConfigModel model = new ConfigModel();

    // Each holder is given settingsHolders.values()::remove as its removal callback.
    private final Map<String, SettingsHolder> settingsHolders = new HashMap<>();

    private final File file;
    // Gives weak hooks the keys "0", "1" and so on, so several weak hooks of one class can
    // coexist. Strong hooks of the same class and section share a single key.
    private long seqKey = 0;

    Configurator(File file) throws IOException {
        this(file, false);
    }

    Configurator(File file, boolean jmx) throws IOException {
        this.file = file;
        // Loading comes before JMX registration, so the first snapshot already holds the file's
        // data.
        load();
        if (jmx) {
            // "file" shows the model's view, with encrypted values masked and commented defaults
            // included. "memory" merges what each hooked holder reports.
            JmxPublisher.register("file", this::fileSnapshot);
            JmxPublisher.register("memory", this::settingSnapshot);
        }
    }

    private synchronized Map<String, String> settingSnapshot() {
        Map<String, String> ss = new HashMap<>();
        // Iterates over a copy, so the holder map can change while snapshots run.
        for (SettingsHolder sh : new ArrayList<>(settingsHolders.values())) {
            sh.snapshot(ss);
        }
        return ss;
    }

    private synchronized Map<String, String> fileSnapshot() {
        return model.niceSnapshot();
    }

    static class Change {
        final String key;
        final String before;
        final String after;
        /**
         * After every holder has run, reload logs each change whose flag is still false.
         */
        boolean reported = false;

        Change(String key, String before, String after) {
            this.key = key;
            this.before = before;
            this.after = after;
        }

        public String toString() {
            return String.format("Change{key='%s', before='%s', after='%s'}", key, before, after);
        }
    }

    // needWrite is a one-element out-parameter. The old model is swapped out before load, because
    // load writes into the current model, and it is kept only so compare can check which keys were
    // encrypted before.
    List<Change> loadAndDelta(boolean[] needWrite) throws IOException {
        Map<String, String> start = model.snapshot();
        ConfigModel previousModel = model;
        model = new ConfigModel();
        load();
        return compare(start, model.snapshot(), previousModel, needWrite);
    }

    synchronized void reload() {
        Util.rte(() -> {
            boolean[] needWrite = {false};
            List<Change> changes = loadAndDelta(needWrite);
            for (SettingsHolder sh : new ArrayList<>(settingsHolders.values())) {
                // The holder is called before the || test, so every holder applies the changes
                // even after a write is already needed.
                needWrite[0] = sh.set(changes, model) || needWrite[0];
            }
            for (Change change : changes) {
                if (!change.reported) {
                    log.info("Change in {} has no active subscribers", change.key);
                }
            }
            if (needWrite[0]) {
                save();
            }
        });
    }

    private List<Change> compare(Map<String, String> start, Map<String, String> end, ConfigModel previousModel, boolean[] needSave) {
        List<Change> changes = new ArrayList<>();
        end.forEach((k, nv) -> {
            // Removing from start leaves only the keys that vanished. For example, start
            // {db.port=80} and end {db.port=81, db.host=x} give the changes port 80→81 and host
            // null→x.
            String ov = start.remove(k);
            if (!Util.eq(ov, nv)) {
                changes.add(new Change(k, ov, nv));
            } else {
                // There is no change, check if is have to be re encrypted
                // from scenario 'not encrypted' --> 'encrypted'
                if (previousModel.isEncrypted(k)) {
                    model.assureEncrypted(k);
                    needSave[0] = true;
                }
            }
        });
        start.forEach((k, ov) -> {
            changes.add(new Change(k, ov, null));
        });
        return changes;
    }

    private synchronized void load() throws IOException {
        // A missing file leaves the model empty. A later save creates the file.
        if (file.exists()) {
            // A run of blank lines is replayed only when a non-blank line follows, so blank lines
            // at the end of the file are dropped.
            int[] emptyLines = {0};
            try (Stream<String> stream = Files.lines(Paths.get(file.getAbsolutePath()))) {
                stream.forEach(line -> {
                    line = line.trim();
                    if (line.isEmpty()) {
                        emptyLines[0]++;
                    } else {
                        for (int i = 0; i < emptyLines[0]; i++) {
                            model.set("");
                        }
                        emptyLines[0] = 0;
                        model.set(line);
                    }
                });
            }
        }
    }

    // Static, so only the first write failure of the process is logged.
    private static boolean warnOnce = true;

    private synchronized void save() {
        try {
            // Written in UTF-8, the charset that load() reads it with.
            Files.write(Paths.get(file.getAbsolutePath()), model.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            if (warnOnce) {
                log.warn("Cannot write to config.ini file", e);
                warnOnce = false;
            }
        }
    }

    //===== hookups =================================================

    public static void hook(Settings settings) {
        // Hooks by weak reference, so every call gets a fresh sequence key and its own holder.
        Objects.requireNonNull(instance, "Configurator not initialized").hookObject(settings, null, true);
    }

    synchronized void hookObject(Settings settings) {
        hookObject(settings, null, true);
    }

    // create and hook an object, only one instance of this class is allowed to be hooked up with the configuration file
    synchronized <T extends Settings> T createAndHookObject(Class<T> settingsClass, String sectionOverride) {
        // Returns the object already hooked for this class and section unless no holder exists or
        // its ref() yields null.
        SettingsHolder sh = settingsHolders.get(holderKey(settingsClass, sectionOverride, false));
        T t = null;
        if (sh != null) {
            t = (T) sh.ref();
        }
        if (t == null) {
            t = Util.rte(() -> {
                // The declared no-argument constructor is made accessible, so it need not be
                // public. The justEnv path in load uses getConstructor, which does need a public
                // one.
                Constructor<T> ctor = settingsClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            });
            hookObject(t, sectionOverride, false);
        }
        return t;
    }

    synchronized void hookObject(Settings settings, String sectionOverride, boolean weakReference) {
        SettingsHolder sh = new SettingsHolder(
                settings,
                settingsHolders.values()::remove,
                sectionOverride,
                weakReference);
        settingsHolders.put(
                holderKey(settings.getClass(), sectionOverride, weakReference),
                sh);
        // setAll copies values into the object and may add lines for fields the file lacks.
        // afterFirstLoad runs only after the values are set.
        if (sh.setAll(model)) {
            save();
        }
        settings.afterFirstLoad();
    }

    private String holderKey(Class<? extends Settings> cls, String sectionOverride, boolean weakReference) {
        if (weakReference) {
            // Post-increment, so the first weak hook gets "0".
            return seqKey++ + "";
        }
        String section = Util.def(sectionOverride, section(cls));
        // For example, com.x.DbSettings without @section gives "com.x.DbSettings|dbsettings".
        return cls.getCanonicalName() + "|" + section;
    }

    private String section(Class<? extends Settings> cls) {
        Settings.section sa = cls.getAnnotation(Settings.section.class);
        return sa != null ? sa.value() : cls.getSimpleName().toLowerCase();
    }

    int cleanup() {
        // ref() is called on each holder only for its side effects. The size is read afterwards.
        new ArrayList<>(settingsHolders.values()).forEach(SettingsHolder::ref);
        return settingsHolders.size();
    }

    int hooked() {
        return settingsHolders.size();
    }

    public static <T extends Settings> T load(Class<T> settingsClass) {
        return load(settingsClass, null);
    }

    public static <T extends Settings> T load(Class<T> settingsClass, String sectionOverride) {
        return instance == null
                ? Util.rte(() -> justEnv(settingsClass.getConstructor().newInstance()))
                : instance.createAndHookObject(settingsClass, sectionOverride);
    }

    // for the case when configurator is not used.
    private static <T extends Settings> T justEnv(T bean) throws IllegalAccessException {
        for (Field f : bean.getClass().getFields()) {
            if (SettingsHolder.isPropertyField(f) && f.getType() == String.class) {
                String s = (String) f.get(bean);
                if (s != null) {
                    // Each non-null public String property is replaced by what Util.dynamicString
                    // returns for it.
                    f.set(bean, Util.dynamicString(s));
                }
            }
        }
        return bean;
    }

    public String toString() {
        return model.toString();
    }

    //===== main ====================================================
    public static Runnable start(String path) throws IOException {
        return start(path, false);
    }

    public static Runnable start(String path, boolean jmx) throws IOException {
        // A second start returns a no-op and ignores the new path.
        if (instance != null) {
            return () -> {
            };
        }
        File f = new File(path);
        if (!f.exists()) {
            log.info("Creating new configuration file at " + f.getAbsolutePath());
        }
        instance = new Configurator(f, jmx);
        return instance::reload;
    }

    public static void stop() {
        // Clears only the static reference. Later load calls fall back to justEnv, and hook and
        // isSectionExists fail fast.
        instance = null;
    }

    public static boolean isSectionExists(String sectionName) {
        return Objects.requireNonNull(instance, "Configurator not initialized").model.isSectionExists(sectionName);
    }
}
