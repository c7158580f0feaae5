/*
 * Reads the modules file, parses each non-comment line into a boot sequence and its key=value
 * arguments, and hands the result to a BootContext. The context starts the modules, then this
 * class blocks until they are told to stop, and finally exits the JVM with exitCode. Any exception
 * during parsing or startup is printed together with the generated help text.
 */
package shaded.com.k2view.fabric.boot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import shaded.com.k2view.fabric.common.Time;
import shaded.com.k2view.fabric.common.Util;

class Boot {

    private static final String PARAMS_DELIMITER = ":";
    private static final String ARGS_DELIMITER = ",";


    /**
     * Stays 27 unless BootContext.start reports success. A "help" argument, a missing modules
     * file, a parse error or a failed start therefore all exit with 27.
     */
    private static int exitCode = 27;

    /**
     * Each entry is split at its first colon only, and the name is matched case-insensitively. The
     * sequences set starts with every constant, and removal detects a name given twice. Example:
     * "config:path=/x/c.ini,jmx=true" maps Config to {path=/x/c.ini, jmx=true}.
     */
    private static Map<BootSequence, Map<String, String>> parse(String[] params) {
        Map<BootSequence, Map<String, String>> modules = new EnumMap<>(BootSequence.class);
        Set<BootSequence> sequences = new HashSet<>(Arrays.asList(BootSequence.values()));
        for (String param : params) {
            String[] nameAndArgs = param.split(PARAMS_DELIMITER, 2);
            BootSequence seq = BootSequence.byLowerCase(nameAndArgs[0].toLowerCase());
            if (seq == null) {
                throw new RuntimeException("Unknown parameter " + nameAndArgs[0]);
            }
            if (!sequences.remove(seq)) {
                throw new RuntimeException(seq + " parameter supplied more than once");
            }
            Map<String, String> seqParams = parse(nameAndArgs.length == 2 ? nameAndArgs[1] : null);
            seq.validate(seqParams);
            modules.put(seq, seqParams);
        }
        // Omitted sequences fail only when both the sequence and at least one of its params are
        // mandatory. Other mandatory sequences are still started later by BootContext, with an
        // empty map.
        for (BootSequence seq : sequences) {
            if (seq.mandatory && seq.hasMandatoryParams()) {
                throw new RuntimeException("Missing init params for mandatory module " + seq);
            }
        }

        return modules;
    }

    /**
     * Pairs are split on commas and then at the first '='. A key without '=' maps to "", and a
     * repeated key keeps its last value. Example: "jmx,path=a=b" gives {jmx="", path="a=b"}; null
     * gives an empty map.
     */
    private static Map<String, String> parse(String kvs) {
        Map<String, String> map = new LinkedHashMap<>();
        if (kvs != null) {
            for (String kv : kvs.split(ARGS_DELIMITER)) {
                String[] kvPair = kv.split("=", 2);
                map.put(kvPair[0], kvPair.length > 1 ? Util.dynamicString(kvPair[1]) : "");
            }
        }

        return map;
    }

    /**
     * When "help" appears, only the help text is printed and no module starts. Exception messages
     * go to stdout followed by the help text.
     */
    private static void start(String[] params) {
        try {
            if (Arrays.<String>asList(params).contains("help")) {
                out(help());
                return;
            }
            Map<BootSequence, Map<String, String>> modules = parse(getModules());
            BootContext context = new BootContext();
            BootState bootState = new BootState().start();
            if (context.start(modules, bootState)) {
                exitCode = 0;
                context.waitForStop(bootState);
            }
        } catch (Exception e) {
            error(e.getMessage() + "\n");
            out(help());
        }
    }

    private static String[] getModules() throws IOException {
        Path modFilePath = Paths.get(getModulesPath());
        if (!modFilePath.toFile().exists()) {
            throw new FileNotFoundException("modules file {" + modFilePath + "} not found. use -DMODULES_FILE_PATH to set a full path to a modules file");
        }

        // Lines are trimmed before the '#' test, so indented comment lines and blank lines are
        // skipped too.
        return Files.readAllLines(modFilePath).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .toArray(String[]::new);
    }

    /**
     * The MODULES_FILE_PATH system property is passed first, with the "modules" file in the config
     * directory as the fallback.
     */
    private static String getModulesPath() {
        return Util.def(System.getProperty("MODULES_FILE_PATH"), Util.configDir().resolve("modules").toString());
    }

    private static void out(String s) {
        System.out.println(s);
    }

    private static void error(String s) {
        System.out.println(s);
    }

    public static void main(String[] params) {
        Time.now();
        start(params);
        System.exit(exitCode);
    }

    /**
     * The listing leaves out mandatory sequences that take no parameters, since there is nothing
     * the user could supply for them.
     */
    private static String help() {
        StringBuilder sb = new StringBuilder();
        sb.append("Fabric Boot Help:\n\n");
        for (BootSequence sequence : BootSequence.values()) {
            if (!sequence.mandatory || sequence.params.length > 0) {
                sb.append(help(sequence));
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Angle brackets mark a required item and square brackets an optional one, and setLength drops
     * the trailing comma. Example: an optional sequence Foo with one optional param x renders as
     * "[Foo:[x=X]]", followed by a line "x - description".
     */
    private static String help(BootSequence sequence) {
        StringBuilder sb = new StringBuilder();
        boolean mandatory = sequence.mandatory && sequence.hasMandatoryParams();
        sb.append(mandatory ? "<" : "[");
        sb.append(sequence);
        if (sequence.params.length > 0) {
            sb.append(PARAMS_DELIMITER);
            for (BootParam param : sequence.params) {
                sb.append(param.mandatory ? "<" : "[")
                        .append(param.name)
                        .append("=")
                        .append(param.name.toUpperCase())
                        .append(param.mandatory ? ">" : "]");
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);
        }
        sb.append(mandatory ? ">" : "]");
        sb.append("\n");
        for (BootParam param : sequence.params) {
            sb.append(param.name).append(" - ").append(param.description).append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }
}
