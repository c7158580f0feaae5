/*
 * Holds one process-wide cluster id and derives keyspace names from it. init validates the id and
 * computes a lowercase suffix, which every keyspace getter appends to its fixed base name. Until
 * init runs, the id and the suffix are empty strings, so the getters return the bare base names.
 */
package shaded.com.k2view.fabric.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClusterUtil {
    private static final Pattern alfaNumericPattern = Pattern.compile("^[a-zA-Z0-9_]+$");

    private static String clusterId = "";
    private static String keyspaceSuffix = "";

    public static void init(String clusterID) {
        clusterId = clusterID;

        Matcher matcher = alfaNumericPattern.matcher(clusterId);
        // Only letters, digits and underscores are accepted, and at least one is required.
        // clusterId is already assigned when this throws, while keyspaceSuffix keeps its previous
        // value.
        if (!matcher.matches()) {
            throw new RuntimeException(String.format("cluster id '%s' can't contain special characters", clusterID));
        }

        // Example: "Prod_1" gives "_prod_1", so getAuthKeyspace returns its base name followed by
        // "_prod_1".
        keyspaceSuffix = Util.isEmpty(clusterID) ? "" : "_" + clusterId.toLowerCase();
    }

    public static String getClusterId() {
        return clusterId;
    }

    public static String getKeyspaceSuffix() {
        return keyspaceSuffix;
    }


    public static String getCdbmsKeyspace() {
        return "k2system" + keyspaceSuffix;
    }

    public static String getAuthKeyspace() {
        return "k2auth" + keyspaceSuffix;
    }

    public static String getBatchProcessKeyspace() {
        return "k2batchprocess" + keyspaceSuffix;
    }

    public static String getAuditKeyspace() {
        return "k2audit" + keyspaceSuffix;
    }

    @Deprecated
    public static String getMigrateKeyspace() {
        return "k2migrate" + keyspaceSuffix;
    }
}
