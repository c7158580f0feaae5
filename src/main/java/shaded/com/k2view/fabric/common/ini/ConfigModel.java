/*
 * Holds an ini file in memory as ordered sections of typed lines (headers, values, commented
 * defaults, comments, blanks and unparsed text), plus an index from keys to lines. File text is
 * fed one line at a time through set(String), which parses it and appends it to the section opened
 * most recently. The other set calls place values into a named section and create that section if
 * it is missing. Each keyed line is indexed under "section.key" and under "*.key", so under the
 * wildcard the last write for a key wins. toString rebuilds the file text in section order, and
 * the snapshot methods expose the index without wildcard entries.
 */
package shaded.com.k2view.fabric.common.ini;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.encryption.Encryption;

/**
 * internal in-memory model of the ini file
 */
class ConfigModel {
    /**
     * One shared blank line whose key and value are null. It is both the lookup default and the
     * blank separator, so the same object can appear many times in a section's list.
     */
    private final Line EMPTY = new Empty();
    /**
     * Insertion order makes toString write sections in the order they were first seen or created.
     * The unnamed "" section is always first because the constructor puts it in.
     */
    private Map<String, Section> sections = new LinkedHashMap<>();
    /**
     * Maps "section.key" and "*.key" to the same Line object that sits in a section's list, so
     * changing that object in place changes both what lookups return and what the file contains.
     */
    private Map<String, Line> values = new HashMap<>();
    /**
     * Receives parsed lines. It starts as the unnamed section, which holds lines before the first
     * header, and moves every time newSection runs.
     */
    private Section activeSection = new Section("");

    ConfigModel() {
        sections.put("", activeSection);
    }

    //===== set =====================================================

    private String fullKey(String section, String key) {
        return section + "." + key;
    }

    String get(String key) {
        return get("", key);
    }

    String get(String section, String key) {
        // EMPTY is passed as the default, and its value() is null. Only Value overrides value(),
        // so a commented default also reads as null. For example, key "port" in section "db" is
        // looked up as "db.port".
        return Util.def(values.get(fullKey(section, key)), EMPTY).value();
    }

    boolean set(String section, String key, String value, boolean commented) {
        return set(section, key, value, commented, null, null, false);
    }

    /**
     * - if value exists and not commented, set it
     * - otherwise don't override and insert/update a 'commented default' line
     */
    boolean set(
            String section,
            String key,
            String value,
            boolean commented,
            String newFieldDescription,
            String newSectionDescription,
            boolean encrypted
    ) {
        Line l = values.get(fullKey(section, key));
        // Reached when the file already holds a real value and the caller offers only a commented
        // default.
        if (l != null && l.value() != null && commented) {
            //
            //  config.ini value exist, new value coming from java object setting
            //
            if (encrypted == l.encrypted()){
                //
                //  encryption status remain the same, do nothing
                //
                return false;
            }
            //
            // encryption status changed in java settings but not in config.ini
            //
            // will insert the ini value (untouched) with new encryption status to config.ini
            //
            value = l.value();
            // value() of an encrypted Value returns plaintext, so the file's value is re-inserted
            // as a real line and is encrypted again below when requested.
            commented = false;

        }
        //  encrypt value, unless commented (empty value)
        if (encrypted) {
            // A commented encrypted default gets an empty value, so the comment holds no secret.
            value = commented ? "" : Encryption.plainEncrypt(value);
        }
        Line line = commented
                ? new DefaultValueComment(section, key, value)
                : new Value(section, key, value);
        // A true result means the file text changed and should be written.
        return set(section, line, newFieldDescription, newSectionDescription);
    }

    private boolean set(String section, Line line, String newFieldDescription, String newSectionDescription) {
        // "*" names the wildcard index, not a real section, so writes to it are refused.
        if (Util.eq(section, "*")) {
            return false;
        }
        Section s = sections.get(Util.def(section, ""));
        if (s == null) {
            // Sections created here are decorated with blank lines and an optional description,
            // and they become the active section.
            s = newSection(new Section(section), true, newSectionDescription);
        }
        return set(s, line, newFieldDescription);
    }

    boolean set(String text) {
        Line line = parseLine(text);
        if (line instanceof Section) {
            //
            // adding a new section
            //
            if (sections.get(line.key()) != null) {
                return false; //section exists, not touching.
            }
            newSection((Section) line, false, null);
            return true;
        }
        // Values, comments, blanks and garbage go into whichever section was opened last, so lines
        // must be fed in file order.
        return set(activeSection, line, null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The unnamed section prints as null, which addLine skips, so lines before the first
        // header are written without a header.
        for (Section section : sections.values()) {
            addLine(section, sb);
            for (Line line : section.lines) {
                addLine(line, sb);
            }
        }
        return sb.toString();
    }

    private static void addLine(Object l, StringBuilder sb) {
        String s = l.toString();
        if (s != null) {
            sb.append(s).append(System.lineSeparator());
        }
    }

    private Section newSection(Section section, boolean decorate, String description) {
        // Decoration applies only to sections created by code. A blank line closes the previous
        // section if that section has lines, the description comment follows the header, and then
        // another blank line follows.
        if (decorate && !activeSection.lines.isEmpty()) {
            activeSection.lines.add(EMPTY);
        }
        activeSection = section;
        sections.put(section.key(), section);
        if (description != null) {
            activeSection.lines.add(new Comment(description));
        }
        if (decorate) {
            activeSection.lines.add(EMPTY);
        }
        return section;
    }

    private boolean set(Section section, Line line, String newFieldDescription) {
        String key = line.key();

        if (key != null) {
            String fullKey = fullKey(section.key(), key);
            Line v = values.get(fullKey);
            // A commented default never replaces a real value. It can still replace another
            // commented default, whose value() is null.
            if (v != null && v.value() != null && line instanceof DefaultValueComment) {
                return false; //value exists, not touching, no reason to insert duplicate/commented lines.
            }
            // False means the file content is unchanged, and the index keeps the line that is in
            // the section. True tells callers the file must be rewritten.
            if (v != null && same(v, line)) {
                return false;
            } else {
                values.put(fullKey, line);
                // The wildcard entry lets a key be found without knowing its section. Whichever
                // section was written last owns the "*.key" entry.
                values.put(fullKey("*", key), line); // also indexed under the wildcard section
                // indexOf relies on Line.equals, which compares only keys, so an existing line
                // with the same key is replaced in its current position. For example, "#port=80"
                // becomes "port=8080" in the same spot.
                int i = section.lines.indexOf(line);
                if (i >= 0) {
                    section.lines.set(i, line);
                } else {
                    // A description is added, preceded by a blank line, only when the key is new
                    // to the section.
                    if (newFieldDescription != null) {
                        section.lines.add(EMPTY);
                        section.lines.add(new Comment(newFieldDescription));
                    }
                    section.lines.add(line);
                }
            }
        } else {
            // Keyless lines (blanks, comments, garbage) are always appended and are never indexed.
            section.lines.add(line);
        }
        return true;
    }

    private boolean same(Line l1, Line l2) {
        // Line.equals compares only keys, so the value, raw value, section and encryption checks
        // are what detect a changed line.
        return Util.eq(l1.value(), l2.value())
                && Util.eq(l1.rawValue(), l2.rawValue())
                && Util.eq(l1, l2)
                && Util.eq(l1.section, l2.section)
                && l1.encrypted() == l2.encrypted();
    }

    private Line parseLine(String line) {
        line = line.trim();
        if ("".equals(line)) {
            return EMPTY;
        }
        // For example, "[ db ]" gives section "db".
        if (line.startsWith("[") && line.endsWith("]")) {
            return new Section(line.substring(1, line.length() - 1).trim());
        }
        if (line.startsWith("#")) {
            // "#port=80" becomes a commented default. "# note" has no '=' after the '#', so it
            // stays a Comment and is kept verbatim.
            Line parsed = tryValue(line.substring(1));
            if (parsed == null) {
                return new Comment(line);
            }
            return new DefaultValueComment(parsed.section, parsed.key(), parsed.value());
        }
        // Text that is not blank, a header, a comment or key=value is kept as Garbage and written
        // back unchanged.
        return Util.def(tryValue(line), new Garbage(line));
    }

    private Line tryValue(String line) {
        int i = line.indexOf('=');
        // i > 0 demands at least one character before '='. The key must also be a Java identifier,
        // so "db.port=1" or "my-key=1" becomes Garbage. The text after the first '=' is kept
        // untrimmed: "a = b" gives key "a" and value " b".
        if (i > 0) {
            String key = line.substring(0, i).trim();
            if (SourceVersion.isIdentifier(key)) {
                // The section is taken from activeSection at parse time, which is why parsing
                // follows file order.
                return new Value(activeSection.key(), key, line.substring(i + 1));
            }
        }
        return null;
    }

    /**
     * a get-compliant snapshot of the current values (for internal tracking)
     */
    Map<String, String> snapshot() {
        // Drops commented defaults (null value) and wildcard entries. Values come out as
        // plaintext, because value() decrypts.
        return values
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().value() != null && !entry.getKey().startsWith("*"))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().value()));
    }

    /**
     * user facing snapshot of current values (for jmx display)
     */
    Map<String, String> niceSnapshot() {
        return values
                .entrySet()
                .stream()
                .filter(entry -> !entry.getKey().startsWith("*"))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> niceValue(entry.getValue())));
    }

    private String niceValue(Line value) {
        // Encrypted values are masked. Commented defaults show their raw value after "# ", so
        // "#port=80" shows as "# 80".
        return value.encrypted()
                ? "*****"
                : Util.def(value.value(), "# " + value.rawValue());
    }

    void assureEncrypted(String k) {
        // An unknown key reaches EMPTY, whose encrypt does nothing. Otherwise the shared line
        // object is changed in place, so toString shows the change.
        values.getOrDefault(k, EMPTY).encrypt();
    }

    boolean isEncrypted(String k) {
        return values.getOrDefault(k, EMPTY).encrypted();
    }

    boolean isSectionExists(String section){
        return sections.containsKey(section);
    }

    // structural model for the ini file

    class Line {
        /**
         * Value lines take the key of the active section at parse time. Headers, blanks, comments
         * and garbage get "".
         */
        final String section;

        Line() {
            this.section = "";
        }


        Line(String section) {
            this.section = section;
        }

        String key() {
            return null;
        }

        String value() {
            return null;
        }

        String rawValue() {
            return value();
        }

        boolean encrypted() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Line)) return false;
            Line line = (Line) o;
            // Equality uses only the key. All keyless lines are therefore equal to one another,
            // but set only searches by index for keyed lines.
            return Objects.equals(key(), line.key());
        }

        @Override
        public int hashCode() {
            return Objects.hash(key());
        }

        /**
         * Does nothing for lines that have no value to protect.
         */
        void encrypt() {
        }
    }

    class Empty extends Line {
        Empty() {
            super();
        }

        public String toString() {
            return "";
        }
    }

    class Comment extends Line {
        String line;

        Comment(String line) {
            super();
            this.line = line;
        }

        public String toString() {
            // Text that starts with "#" was read from the file and is written verbatim.
            // Descriptions get "## " on each line, so "a\nb" becomes "## a" and "## b". When read
            // back, such lines parse as plain Comments again.
            return line.startsWith("#") ? line : format(line);
        }

        private String format(String line) {
            StringBuilder sb = new StringBuilder();
            for (String l : line.split("\n")) {
                if (sb.length() != 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append("## ").append(l);
            }
            return sb.toString();
        }
    }

    class Garbage extends Line {
        String line;

        Garbage(String line) {
            super();
            this.line = line;
        }

        public String toString() {
            return line;
        }
    }

    class DefaultValueComment extends Line {
        final String key;
        String value;

        DefaultValueComment(String section, String key, String value) {
            super(section);
            this.key = key;
            this.value = value;
        }

        public String toString() {
            // Written with no space after '#', which is the form parseLine reads back as a
            // commented default.
            return "#" + key + "=" + value;
        }

        String rawValue() {
            return value;
        }

        public String key() {
            return key;
        }

        void encrypt() {
            // A commented default cannot hold an encrypted value, so its text is blanked.
            value = "";
        }
    }

    class Value extends Line {
        final String key;
        String value;
        boolean encrypted;

        Value(String section, String key, String value) {
            super(section);
            this.key = key;
            // The encryption status is detected from the stored text. The text is kept as given,
            // and value() decrypts it on each call.
            encrypted = Encryption.isEncrypted(value);
            this.value = value;
        }

        public String key() {
            return key;
        }

        String value() {
            return encrypted ? Encryption.decrypt(value) : value;
        }

        boolean encrypted() {
            return encrypted;
        }

        @Override
        void encrypt() {
            if (!encrypted) {
                encrypted = true;
                // The plaintext is replaced in place, so toString writes the encrypted form from
                // now on, while value() still returns plaintext.
                value = Encryption.plainEncrypt(value);
            }
        }

        public String toString() {
            // Writes the stored text, which may be encrypted, and never the decrypted value.
            return key + "=" + value;
        }
    }

    class Section extends Line implements Iterable<Line> {
        String name;
        List<Line> lines = new ArrayList<>();

        Section(String name) {
            super();
            this.name = name;
        }

        public String toString() {
            return name.isEmpty() ? null : "[" + name + "]";
        }

        public Iterator<Line> iterator() {
            return lines.iterator();
        }

        public String key() {
            return name;
        }

        public void add(Line line) {
            lines.add(line);
        }
    }
}
