package shaded.com.k2view.fabric.common.ini;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

/**
 * This is a root of all settings hierarchy
 */
public class Settings {

    /**
     * This is called by Configurator when a Settings objects is loaded for the first time
     */
    protected void afterFirstLoad() {
    }

    /**
     * This is called by Configurator when a change is made to a Settings object, which happens when reloading the file
     *
     * @param updatedFields a set of all changed fields
     */
    protected void afterReload(Set<String> updatedFields) {
    }

    //====================================================================

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface section {
        // On a class, this names the ini section used instead of the lowercase simple class name.
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface defaultValue {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface hidden {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface update {
        boolean value();
    }

    /**
     * Protected, so only Settings subclasses can apply it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface encrypted {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface description {
        // An empty string unless given.
        String value() default "";
    }
}
