package shaded.com.k2view.fabric.boot;

/**
 * A parameter a boot module accepts on its modules-file line, "name:key=value".
 */
class BootParam {
    final String name;
    final boolean mandatory;
    final String description;

    private BootParam(String name, boolean mandatory, String description) {
        this.name = name;
        this.mandatory = mandatory;
        this.description = description;
    }

    static BootParam p(String name, boolean mandatory, String description) {
        return new BootParam(name, mandatory, description);
    }
}
