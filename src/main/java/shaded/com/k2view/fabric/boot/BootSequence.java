/*
 * Lists every boot module in the order BootContext starts it. Each constant holds the class name
 * loaded reflectively, whether it starts even when missing from the modules file, and the
 * parameters it accepts. Boot resolves names with byLowerCase and checks supplied keys with
 * validate.
 */
package shaded.com.k2view.fabric.boot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

enum BootSequence {

    /**
     * Declaration order is both the start order and the reverse of the stop order. Log comes first
     * so that later modules log through the provider it installs.
     */
    Log("shaded.com.k2view.fabric.boot.LogInit", true,
            BootParam.p("type", false, String.format("Configure logger binder type. Valid values: %s", Arrays.toString(LogInit.LogType.values())))),
    Config("shaded.com.k2view.fabric.boot.ConfigInit", true,
            BootParam.p("path", false, "path to config ini file. By default will look for config.ini in class path"),
            BootParam.p("jmx", false, "Expose values in JMX. Off by default.")),

    CassandraDriver("shaded.com.k2view.cdbms.boot.CassandraClusterStart", false),

    FabricClusterID("shaded.com.k2view.cdbms.cluster.FabricClusterIDInitializer", false),
    FabricSystemSchema("shaded.com.k2view.cdbms.boot.FabricSystemSchemaCreate", false, BootParam.p("skipSchemaCreate", false, "skip schema create, should be used only for upgrade. false by default")),
    Encryption("shaded.com.k2view.cdbms.boot.FabricEncryptionSystem", true),
    FabricCredentials("shaded.com.k2view.cdbms.boot.FabricCredentialsStart", false),

    FabricDB("shaded.com.k2view.fabric.fabricdb.FabricDBStart", true),
    InterfaceManager("shaded.com.k2view.cdbms.boot.InterfaceManagerStart", false),
    LUTypes("shaded.com.k2view.cdbms.boot.LUTypesStart", false),
    FabricProvider("shaded.com.k2view.fabric.session.FabricBoot", false),
    FabricCluster("shaded.com.k2view.cdbms.cluster.FabricClusterInitializer", false),
    CommonArea("shaded.com.k2view.cdbms.boot.CommonAreaStart", false, BootParam.p("cluster", false, "Sync across cluster (default is single node")),
    DbServe("shaded.com.k2view.fabric.jdbcex.JdbcServe", false, BootParam.p("connect", false, "Connections supplier")),
    Jobs("shaded.com.k2view.cdbms.jobs.JobsSystemStart", false),
    WebServer("shaded.com.k2view.cdbms.ws.WebServerStart", false),


    ClusterTimeCheck("shaded.com.k2view.cdbms.cluster.VerifyClusterTimeSync", false)

    ;

    final boolean mandatory;
    final BootParam[] params;
    final String clazz;
    /**
     * Filled on the first lookup from each constant's lower-cased toString. Callers must
     * lower-case the name before looking it up.
     */
    private static Map<String, BootSequence> lowerCase;

    BootSequence(String clazz, boolean mandatory, BootParam... params) {
        this.clazz = clazz;
        this.mandatory = mandatory;
        this.params = params;
    }

    public static BootSequence byLowerCase(String name) {
        if (lowerCase == null) {
            lowerCase = new HashMap<>();
            for (BootSequence sequence : BootSequence.values()) {
                lowerCase.put(sequence.toString().toLowerCase(), sequence);
            }
        }
        return lowerCase.get(name);
    }

    /**
     * Each declared param is removed from a copy of the supplied keys, and a missing mandatory one
     * throws. Keys left over are unknown and also throw. Example: Config with {path=x, foo=""}
     * fails with "Config unknown parameter [foo]".
     */
    public void validate(Map<String, String> suppliedParams) {
        Set<String> sp = new HashSet<>(suppliedParams.keySet());
        for (BootParam p : this.params) {
            if (!sp.remove(p.name) && p.mandatory) {
                throw new RuntimeException(this + " missing parameter " + p.name);
            }
        }
        if (!sp.isEmpty()) {
            throw new RuntimeException(this + " unknown parameter " + sp);
        }
    }

    /**
     * Boot uses this together with the mandatory flag to decide whether an omitted sequence is an
     * error and how help brackets it.
     */
    public boolean hasMandatoryParams() {
        for (BootParam param : params) {
            if (param.mandatory) {
                return true;
            }
        }
        return false;
    }
}
