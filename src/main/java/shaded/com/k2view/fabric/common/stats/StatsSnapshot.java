/*
 * Renders every StatsNode as plain text, JMX lookup lines or HTML by walking the nodes with a
 * Traverse visitor. fetch copies the node list once and visits categories in StatsCategory order,
 * then each node of the category. For each node it visits the total leaf (key null) first, then
 * the key leaves sorted by key, and calls value once per StatsType the node's Stats lists. Write
 * adds an out sink, and each public method collects the out calls into a StringBuilder.
 */
package shaded.com.k2view.fabric.common.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StatsSnapshot {

    /**
     * Callbacks arrive in the order category, stats, key, value. Only value must be implemented,
     * so a lambda can serve, as in asJmx.
     */
    interface Traverse {
        default void category(StatsCategory category) {
        }

        default void stats(StatsCategory category, Stats stats, String entry) {
        }

        default void key(StatsCategory category, Stats stats, String entry, String key) {
        }

        void value(StatsCategory category, Stats stats, String entry, String key, StatsType type, long value);
    }

    public interface Write extends Traverse {
        void out(String s);
    }

    public static abstract class WriteTextLines implements Write {
        @Override
        public void value(StatsCategory category, Stats stats, String entry, String key, StatsType type, long value) {
            out(category.toString());
            out(" > ");
            out(entry);
            out(" > ");
            out(key == null ? "TOTAL" : key);
            out(" > ");
            out(type.toString());
            out("=");
            out(Long.toString(value));
            out("\n");
        }
    }

    public static abstract class WriteHTML implements Write {
        /**
         * Writes a div of the given class holding one escaped child div per cell. With no cells
         * the div is empty, as stats-root uses.
         */
        void line(String clazz, Object... cells) {
            out("<div class=\"");
            out(clazz);
            out("\">");
            for (Object cell : cells) {
                out("<div>");
                out(escape(cell.toString()));
                out("</div>");
            }
            out("</div>\n");
        }

        // cell text may come from user supplied stats names
        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }

        public void category(StatsCategory category) {
            line("category", category);
        }

        public void stats(StatsCategory category, Stats stats, String entry) {
            line("stats", entry, stats.info);
        }

        public void key(StatsCategory category, Stats stats, String entry, String key) {
            if (key == null) {
                line("stats-root");
            } else {
                line("stats-leaf", key);
            }
        }

        public void value(StatsCategory category, Stats stats, String entry, String key, StatsType type, long value) {
            // Each value row holds the type name, the formatted value and the type's description.
            line(key == null ? "stats-root-value" : "stats-leaf-value", type, encode(stats, type, value), type.info);
        }

        /**
         * The value types use the stat's own unit. since is shown as a duration, timestamp as a
         * date, and count as a plain number.
         */
        private Object encode(Stats stats, StatsType type, long value) {
            switch (type) {
                case average:
                case last:
                case total:
                case totalLast:
                    return stats.unit.toString(value);
                case since:
                    return Unit.duration.toString(value);
                case timestamp:
                    return Unit.time.toString(value);
                default:
                    return Long.toString(value);
            }
        }
    }

    public static String asString() {
        StringBuilder sb = new StringBuilder();
        fetch(new WriteTextLines() {
            @Override
            public void out(String s) {
                sb.append(s);
            }
        });
        return sb.toString();
    }

    public static String asJmx() {
        StringBuilder sb = new StringBuilder();
        // For entry e, key k and type count in category custom, this writes fabric/custom e k
        // count, jmx["shaded.com.k2view.fabric:type=stats,category=custom,stats=e,key=k","count"].
        // That matches the names JmxPublisher registers.
        fetch((category, stats, entry, key, type, value) -> {
            sb.append("fabric/").append(category).append(" ").append(entry);
            if (key != null) sb.append(" ").append(key);
            sb.append(" ").append(type);
            sb.append(", ");
            sb.append("jmx[\"shaded.com.k2view.fabric:type=stats,category=");
            sb.append(category).append(",stats=").append(JmxPublisher.sanitize(entry));
            if (key != null) sb.append(",key=").append(JmxPublisher.sanitize(key));
            sb.append("\",\"").append(type).append("\"]\n");
        });
        return sb.toString();
    }

    public static String asHtml() {
        StringBuilder sb = new StringBuilder();
        fetch(new WriteHTML() {
            @Override
            public void out(String s) {
                sb.append(s);
            }
        });
        return sb.toString();
    }

    private static void fetch(Traverse traverse) {
        List<StatsNode> nodes = StatsNode.nodes();
        for (StatsCategory category : StatsCategory.values()) {
            // Categories with no nodes are skipped, so no empty heading is written.
            List<StatsNode> categoryNodes = nodes.stream().filter(node -> node.stats.category == category).collect(Collectors.toList());
            if (!categoryNodes.isEmpty()) {
                traverse.category(category);
                fetch(categoryNodes, traverse);
            }
        }
    }

    private static void fetch(Collection<StatsNode> nodes, Traverse traverse) {
        for (StatsNode node : nodes) {
            traverse.stats(node.stats.category, node.stats, node.entry);
            fetch(node, traverse);
        }
    }

    private static void fetch(StatsNode node, Traverse traverse) {
        fetch(node, null, node.total, traverse);
        List<Map.Entry<String, StatsLeaf>> sort = new ArrayList<>(node.leaves.entrySet());
        // Map iteration order is unspecified, so key leaves are sorted to give a stable listing.
        // Nodes within a category are left in map order.
        sort.sort(Comparator.comparing(Map.Entry::getKey));
        for (Map.Entry<String, StatsLeaf> leaf : sort) {
            fetch(node, leaf.getKey(), leaf.getValue(), traverse);
        }
    }

    private static void fetch(StatsNode node, String key, StatsLeaf leaf, Traverse traverse) {
        traverse.key(node.stats.category, node.stats, node.entry, key);
        for (StatsType type : node.stats.types)
            if (type != StatsType.totalLast || key == null) {
                traverse.value(node.stats.category, node.stats, node.entry, key, type, leaf.value(type));
            }
    }
}
