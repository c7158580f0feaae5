/*
 * Binds one Settings object's non-final, non-transient fields to a ConfigModel by reflection. The
 * constructor captures a default for each field, taken from a defaultValue annotation or else from
 * the field's initial value. setAll then loads every captured field from the model, falling back
 * to that default, and writes the default back into the model. set applies later changes to fields
 * that allow updates and then calls afterReload once with the changed names, while snapshot
 * exports current values with encrypted ones masked. All three go through ref(), so once a weakly
 * held Settings object is collected they change nothing and report the loss to the callback.
 */
package shaded.com.k2view.fabric.common.ini;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import shaded.com.k2view.fabric.common.Util;

    class SettingsHolder {

        private final Supplier<Settings> reference;
        /**
         * Maps field name to captured default, sorted by name. It holds only fields whose value
         * was non-null at construction, and its key set decides which fields setAll, set and
         * snapshot ever touch.
         */
        private final Map<String, Object> defaultValues;
        /**
         * ref() calls this with this holder each time it finds the Settings object gone.
         */
        private final Consumer<SettingsHolder> lostReference;
        /**
         * When non-null, this is used as the section of every field instead of annotations or the
         * class name.
         */
        private final String sectionOverride;

        SettingsHolder(Settings settings, Consumer<SettingsHolder> lostReference, String sectionOverride, boolean weakReference) {
            this.sectionOverride = sectionOverride;
            // A weak reference lets the Settings object be collected while this holder lives,
            // after which the supplier yields null; the other lambda keeps the object strongly
            // reachable.
            reference = weakReference ? (new WeakReference<>(settings))::get : ()->settings;
            // Sorting before collecting into a LinkedHashMap fixes iteration order by field name.
            // When a subclass and a superclass declare the same name, getFields lists the subclass
            // field first, the stable sort keeps it first, and the merge function keeps that first
            // entry.
            defaultValues = getFields(settings).stream()
                    .filter(SettingsHolder::isPropertyField)
                    .filter(f->Util.rte(()->f.get(settings)!=null))
                    .sorted(Comparator.comparing(Field::getName))
                    .collect(Collectors.toMap(Field::getName, f -> defaultValue(f, settings), (e1, e2) -> e1, LinkedHashMap::new));
            this.lostReference = lostReference;
        }

        /**
         * Collects declared fields from the runtime class up through its superclasses, stopping
         * before Settings itself or at the top of the hierarchy. It makes each field accessible so
         * private fields can be read and written.
         */
        private static List<Field> getFields(Settings settings) {
            Class cls = settings.getClass();
            List<Field> f = new ArrayList<>();
            while (cls != Settings.class && cls != null) {
                for (Field declared : cls.getDeclaredFields()) {
                    declared.setAccessible(true);
                    f.add(declared);
                }
                cls = cls.getSuperclass();
            }
            return f;
        }

        /**
         * Searches from the runtime class upward and returns the first match, so a subclass field
         * hides a superclass field with the same name. If no class matches, the exception from the
         * last lookup is thrown.
         */
        private static Field getField(Settings settings, String name) throws NoSuchFieldException {
            Class cls = settings.getClass();
            NoSuchFieldException e = null;
            while (cls != Settings.class && cls != null) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException ex) {
                    e = ex;
                    cls = cls.getSuperclass();
                }
            }
            throw e != null ? e : new NoSuchFieldException(name);
        }

        /**
         * An annotated default wins over the initial value, so the captured default may be a
         * String even for a numeric field; valueOf converts it later.
         */
        private Object defaultValue(Field f, Settings settings) {
            return Util.rte(() -> {
                Settings.defaultValue annotation = f.getAnnotation(Settings.defaultValue.class);
                return annotation == null ? f.get(settings) : annotation.value();
            });
        }

        /**
         * Only final or transient fields are excluded; static fields pass this test.
         */
        static boolean isPropertyField(Field f) {
            int modifiers = f.getModifiers();
            return !Modifier.isFinal(modifiers) && !Modifier.isTransient(modifiers);
        }

        /**
         * Returns true if any model.set call reported true. Writing applyFirstTime(...) before ||
         * change ensures every entry is processed, because putting change first would
         * short-circuit once it became true.
         */
        boolean setAll(ConfigModel model) {
            boolean change = false;
            Settings s = ref();
            if (s != null) {
                for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
                    change = applyFirstTime(s, entry.getKey(), entry.getValue(), model) || change;
                }
            }
            return change;
        }

        /**
         * Every call that finds the object gone invokes the callback again, so the callback may
         * see the same holder more than once.
         */
        Settings ref() {
            Settings s = reference.get();
            if (s == null) {
                lostReference.accept(this);
            }
            return s;
        }

        /**
         * Reads the model value for the field's section and key and assigns the field. It then
         * writes the captured default into the model with the field and class descriptions and the
         * encrypted flag, and returns the result of that write. A field marked hidden, on itself
         * or on its class, is not written when the model has no value for it.
         */
        private boolean applyFirstTime(Settings settings, String key, Object defaultValue, ConfigModel model) {
            try {
                Field f = getField(settings, key);
                String section = section(f, settings);
                String newValue = model.get(section, key);
                applyFirstTime(settings, key, newValue, defaultValue);
                boolean hidden = isAnnotation(f, Settings.hidden.class, settings) && newValue == null;
                return !hidden && model.set(section, key, String.valueOf(defaultValue), true, description(f), description(settings), f.isAnnotationPresent(Settings.encrypted.class));
            } catch (NoSuchFieldException e) {
                Configurator.log.error(e);
                return false;
            }
        }

        /**
         * Failures are logged, not thrown, so one bad value leaves that field unchanged and setAll
         * goes on; the logged value is masked when the field is encrypted.
         */
        private void applyFirstTime(Settings settings, String key, String newValue, Object defaultValue) {
            boolean encrypted = false;
            try {
                Field f = getField(settings, key);
                encrypted = f.isAnnotationPresent(Settings.encrypted.class);
                // The model value and the default are both passed to Util.def, and valueOf
                // converts the result to the field's declared type.
                f.set(settings, valueOf(f.getType(), Util.def(newValue, defaultValue)));
            } catch (Exception e) {
                Configurator.log.error(String.format("Configurator failed setting %s: %s", key, noenc(encrypted, newValue)), e);
            }
        }

        private String description(Settings settings) {
            Settings.description annotation = settings.getClass().getAnnotation(Settings.description.class);
            return annotation != null ? annotation.value() : null;
        }

        private String description(Field f) {
            Settings.description annotation = f.getAnnotation(Settings.description.class);
            return annotation != null ? annotation.value() : null;
        }

        /**
         * Example: with no override and no section annotation, the fields of a class named
         * DbSettings fall in section "dbsettings".
         */
        private String section(Field field, Settings settings) {
            if (sectionOverride != null)
                return sectionOverride;
            Settings.section section = annotation(field, Settings.section.class, settings);
            return section != null ? section.value() : settings.getClass().getSimpleName().toLowerCase();
        }

        /**
         * resolve up to 10 levels of nested dynamic references
         */
        private String tryEnv(String s) {
            // changed counts consecutive calls that altered the string. The loop ends when a call
            // returns an equal string or after the tenth change. Example: a value that resolves
            // once and then stays fixed takes two calls, with changed going 1 then 0.
            int changed = 0;
            do {
                String next = Util.dynamicString(s);
                changed = Util.eq(next, s) ? 0 : changed + 1;
                s = next;
            } while (changed < 10 && changed > 0);
            return s;
        }

        /**
         * Only String inputs are converted, after being trimmed and resolved; a non-String value,
         * such as a captured Integer initial value, is returned unchanged. Number parsing throws
         * on bad text, and the callers catch and log that.
         */
        private Object valueOf(Class type, Object v) {
            if (v instanceof String) {
                String value = (String) v;
                value = value.trim();
                value = tryEnv(value);
                if (Integer.class.isAssignableFrom(type) || type == int.class)
                    return Integer.valueOf(value);
                if (Long.class.isAssignableFrom(type) || type == long.class)
                    return Long.valueOf(value);
                // Any text other than a case-insensitive "true" gives false, so "yes" or "1" sets
                // the field to false.
                if (Boolean.class == type || boolean.class == type)
                    return "true".equalsIgnoreCase(value);
                if (Enum.class.isAssignableFrom(type))
                    return Util.parseEnum(type, value);
                // Fields of any other type receive the resolved string.
                return value;
            }
            return v;
        }

        /**
         * Returns true only when an encrypted field received a non-null new value that was written
         * back to the model. afterReload runs once after all changes, with the names of the fields
         * actually assigned, and a failure there is logged rather than thrown.
         */
        public boolean set(List<Configurator.Change> changes, ConfigModel model) {
            boolean needWrite = false;
            Settings s = ref();
            Set<String> fieldsChanged = new HashSet<>();
            if (s != null) {
                for (Configurator.Change change : changes) {
                    needWrite = setChange(s, change, model, fieldsChanged) || needWrite;
                }
                if (!fieldsChanged.isEmpty()) {
                    try {
                        s.afterReload(fieldsChanged);
                    } catch (Exception e) {
                        Configurator.log.error(e);
                    }
                }
            }
            return needWrite;
        }

        private boolean setChange(Settings settings, Configurator.Change change, ConfigModel model, Set<String> fieldsChanged) {
            boolean needWrite = false;
            boolean encrypted = false;
            try {
                // The key is split on dots: the first part is the section and the second the field
                // name, and any further parts are ignored. A key without a dot throws, and the
                // catch below handles it.
                String[] sectionKey = change.key.split("\\.");
                Object defaultVal = defaultValues.get(sectionKey[1]);
                // A field absent from defaultValues, including one that was null at construction,
                // is left alone and the change is not marked reported.
                if (defaultVal != null) {
                    Field f = getField(settings, sectionKey[1]);
                    String mySection = section(f, settings);
                    // A section of "*" matches changes for any section.
                    if (Util.eq("*", mySection) || Util.eq(sectionKey[0], mySection)) {
                        encrypted = f.isAnnotationPresent(Settings.encrypted.class);
                        if (encrypted) {
                            needWrite = encryptOnChange(change, sectionKey, model);
                        }
                        Object current = f.get(settings);
                        // A null new value resets the field to its captured default, converted like a
                        // value from the file when it comes from a defaultValue annotation.
                        Object newValue = valueOf(f.getType(), change.after == null ? defaultVal : change.after);
                        // A field refused by its update annotation is only logged, yet the change
                        // still counts as reported below.
                        if (isUpdate(f, settings)) {
                            fieldsChanged.add(f.getName());
                            f.set(settings, newValue);
                            Configurator.log.info(String.format("Configurator changed %s from %s to %s", change.key, noenc(encrypted, current), noenc(encrypted, newValue)));
                        } else {
                            Configurator.log.warn(String.format("Configurator will not update %s from %s to %s at runtime", change.key, noenc(encrypted, current), noenc(encrypted, newValue)));
                        }
                        change.reported = true;
                    }
                }
            } catch (Exception e) {
                Configurator.log.error(String.format("Configurator failed changing %s from %s to %s", change.key, noenc(encrypted, change.before), noenc(encrypted, Util.def(change.after, "[default value]"))), e);
            }
            return needWrite;
        }

        /**
         * Keeps encrypted values out of log text.
         */
        private Object noenc(boolean encrypted, Object current) {
            return encrypted ? "*** ENCRYPTED ***" : current;
        }

        /**
         * Writes the new value back under its section and key with the encrypted flag set and
         * signals that a write is needed; a null new value writes nothing.
         */
        private boolean encryptOnChange(Configurator.Change change, String[] sectionKey, ConfigModel model) {
            if (change.after != null) {
                model.set(sectionKey[0], sectionKey[1], change.after, false, null, null, true);
                return true;
            }
            return false;
        }

        /**
         * Without an update annotation on the field or its class, runtime changes are allowed.
         */
        private boolean isUpdate(Field f, Settings settings) {
            Settings.update annotation = annotation(f, Settings.update.class, settings);
            return annotation == null || annotation.value();
        }

        private <T extends Annotation> boolean isAnnotation(Field f, Class<T> annotation, Settings settings) {
            return annotation(f, annotation, settings) != null;
        }

        /**
         * An annotation on the field takes precedence over one of the same type on the Settings
         * class.
         */
        private <T extends Annotation> T annotation(Field f, Class<T> annotation, Settings settings) {
            T found = f.getAnnotation(annotation);
            return found != null ? found : settings.getClass().getAnnotation(annotation);
        }

        /**
         * Adds one entry per captured field, keyed section.field. Encrypted fields are masked, and
         * for a null current value "" is passed as the fallback to Util.def before toString.
         */
        void snapshot(Map<String, String> values) {
            Settings s = ref();
            if (s != null) {
                Util.rte(() -> {
                    for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
                        Field f = getField(s, entry.getKey());
                        String section = section(f, s);
                        String value = f.isAnnotationPresent(Settings.encrypted.class) ? "*****" : Util.def(f.get(s), "").toString();
                        values.put(section + "." + entry.getKey(), value);
                    }
                });
            }
        }
    }
